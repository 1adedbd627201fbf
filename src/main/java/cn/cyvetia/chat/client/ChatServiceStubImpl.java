package cn.cyvetia.chat.client;

import cn.cyvetia.api.ChatConnection;
import cn.cyvetia.chat.aidl.AuthorizeListener;
import cn.cyvetia.chat.aidl.ChatListener;
import cn.cyvetia.chat.aidl.ChatService;
import cn.cyvetia.chat.aidl.MessageAckListener;
import cn.cyvetia.chat.aidl.MessageListener;

/**
 * Binder stub that forwards every call to the single ChatConnection instance, so all clients share
 * one connection.
 */
public class ChatServiceStubImpl extends ChatService.ChatServiceStub {

    @Override
    public void connect() {
        ChatConnection.getInstance().connect();
    }

    @Override
    public void disconnect() {
        ChatConnection.getInstance().disconnect();
    }

    /**
     * Logged in is reported as whether a socket exists, not as a server-confirmed login.
     */
    @Override
    public boolean isLoggedIn() {
        return ChatConnection.getInstance().hasSocket();
    }

    @Override
    public boolean isConnected() {
        return ChatConnection.getInstance().isConnected();
    }

    /**
     * ping sends a login packet through sendLogin.
     */
    @Override
    public void ping() {
        ChatConnection.getInstance().sendLogin();
    }

    @Override
    public void logout() {
        ChatConnection.getInstance().sendLogout();
    }

    /**
     * login forwards the account to sendChatMessage, and register forwards the key to
     * sendStatusMessage. Their results are returned unchanged.
     */
    @Override
    public boolean login(String account) {
        return ChatConnection.getInstance().sendChatMessage(account);
    }

    @Override
    public boolean register(String key) {
        return ChatConnection.getInstance().sendStatusMessage(key);
    }

    @Override
    public void sendMessage(int msgType, String message) {
        // Only stores the type and text through setImContext. Nothing here waits for a send.
        ChatConnection.getInstance().setImContext(msgType, message);
    }

    @Override
    public void registerStatusListener(AuthorizeListener listener) {
        // Status listeners go to the session listener list.
        ChatConnection.getInstance().addSessionListener(listener);
    }

    @Override
    public void unregisterStatusListener(AuthorizeListener listener) {
        ChatConnection.getInstance().removeSessionListener(listener);
    }

    @Override
    public void registerChatListener(ChatListener listener) {
        ChatConnection.getInstance().addChatListener(listener);
    }

    @Override
    public void unregisterChatListener(ChatListener listener) {
        ChatConnection.getInstance().removeChatListener(listener);
    }

    @Override
    public void registerMessageAckListener(MessageAckListener listener) {
        // Ack listeners go to the data list, and message listeners go to the notify list.
        ChatConnection.getInstance().addDataListener(listener);
    }

    @Override
    public void unregisterMessageAckListener(MessageAckListener listener) {
        ChatConnection.getInstance().removeDataListener(listener);
    }

    @Override
    public void registerMessageListener(MessageListener listener) {
        ChatConnection.getInstance().addNotifyListener(listener);
    }

    @Override
    public void unregisterMessageListener(MessageListener listener) {
        ChatConnection.getInstance().removeNotifyListener(listener);
    }
}
