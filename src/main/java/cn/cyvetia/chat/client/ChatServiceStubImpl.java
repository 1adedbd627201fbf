/*
 * Serves the chat service interface by forwarding each call to the ChatConnection singleton, so
 * every binder instance drives the same connection. Each register and unregister method maps to an
 * add and remove pair on that connection, one pair per listener kind, and results from the
 * connection are returned as they are.
 */
package cn.cyvetia.chat.client;

import cn.cyvetia.api.ChatConnection;
import cn.cyvetia.chat.aidl.AuthorizeListener;
import cn.cyvetia.chat.aidl.ChatListener;
import cn.cyvetia.chat.aidl.ChatService;
import cn.cyvetia.chat.aidl.MessageAckListener;
import cn.cyvetia.chat.aidl.MessageListener;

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
     * Logged-in state is taken from whether the connection holds a socket, not from a separate
     * login flag.
     */
    @Override
    public boolean isLoggedIn() {
        return ChatConnection.getInstance().hasSocket();
    }

    @Override
    public boolean isConnected() {
        return ChatConnection.getInstance().isConnected();
    }

    @Override
    public void sendLogin() {
        ChatConnection.getInstance().sendLogin();
    }

    @Override
    public void logout() {
        ChatConnection.getInstance().sendLogout();
    }

    /**
     * Both forward to the connection and return its results unchanged.
     */
    @Override
    public boolean sendChatMessage(String data) {
        return ChatConnection.getInstance().sendChatMessage(data);
    }

    @Override
    public boolean sendStatusMessage(String data) {
        return ChatConnection.getInstance().sendStatusMessage(data);
    }

    @Override
    public void setImContext(int imType, String imId) {
        // Only stores the type and id. Nothing here waits for a send.
        ChatConnection.getInstance().setImContext(imType, imId);
    }

    /**
     * Authorization listeners are stored as the connection's session listeners, and unregister
     * removes them from that same list.
     */
    @Override
    public void registerStatusListener(AuthorizeListener listener) {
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

    /**
     * Message acknowledgement listeners go to the connection's data listeners, and message
     * listeners below go to its notify listeners.
     */
    @Override
    public void registerMessageAckListener(MessageAckListener listener) {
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
