/*
 * Keeps one TLS WebSocket to the chat server, sends JSON frames built from connectParams, and
 * turns incoming frames into listener callbacks and stored conversation rows. Frames arrive on the
 * socket library's thread in SocketListener.onMessage. Ping, session, QR-login and ack frames are
 * handled there, while frame types 7, 8 and 10 are passed to MessageHandler on the main looper as
 * what codes 3, 4 and 6. MessageHandler updates DataRepository rows and notifies MessageListeners.
 * The heartbeat, login, chat and status senders call connect() when no socket is held and send
 * only once the connection is open, so the first call after a drop starts a connection and sends
 * nothing. onOpen starts the heartbeatTask loop and logs in again, while onClose and onError stop
 * the loop and clear the socket.
 */
package cn.cyvetia.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;

import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.entities.MessageEntity;
import cn.cyvetia.chat.aidl.AuthorizeListener;
import cn.cyvetia.chat.aidl.ChatListener;
import cn.cyvetia.chat.aidl.MessageAckListener;
import cn.cyvetia.chat.aidl.MessageListener;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.Toaster;

import com.mivolia.base.util.NetworkUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

/**
 * Singleton that owns the one chat socket, a main-looper handler and four listener lists. Outgoing
 * frames carry a numeric "type": 2 heartbeat, 4 login, 6 logout, 8 chat and 13 status. Incoming
 * types are dispatched in SocketListener.onMessage.
 */
public class ChatConnection {
    /**
     * Created lazily by getInstance under the class lock and then kept for the life of the
     * process.
     */
    private static ChatConnection instance = null;
    /**
     * The current client, or null when none is held. The send methods read null as "call
     * connect()". It is written under this object's lock by connect, disconnect and onClose.
     */
    private org.java_websocket.client.WebSocketClient socket = null;
    /**
     * Comes from StoragePaths. It is used only to load string resources for nicknames and toasts.
     */
    private Context mContext = null;
    /**
     * Bound to the main looper, so heartbeatTask, every toast and the what-3/4/6 conversation
     * updates run on the main thread, one at a time.
     */
    private MessageHandler handler = null;
    /**
     * The base of every outgoing frame. Each send builds a new JSONObject from this map and adds
     * type and, where needed, data. For example, a chat frame becomes
     * {"version":"1.0.0","type":8,"data":"..."}.
     */
    private Map<String, String> connectParams = null;
    /**
     * imType and imId hold the conversation that is open now, as set by setImContext. They are
     * volatile because MessageHandler reads them on the main thread to decide whether an incoming
     * chat goes straight to ChatListeners instead of being counted as unread.
     */
    private volatile int imType = 0;
    private volatile String imId = null;
    // 重连接次数
    private AtomicInteger reconnectAttempts = new AtomicInteger(0);
    // 心跳时间检查
    private AtomicLong lastActivityTime = new AtomicLong(0);
    /**
     * Once onOpen posts it, this task checks about every 10 s whether any frame has arrived in the
     * last 120 s, using lastActivityTime, which onOpen and onMessage update. A gap of exactly
     * 120000 ms still reschedules; 120001 ms triggers a reconnect. The reconnect branch does not
     * reschedule, so the loop stays stopped until the new socket's onOpen posts the task again.
     */
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - lastActivityTime.get() > 120 * 1000) {
                // disconnect runs first so the field is empty and the old client is closing before
                // connect stores a new client.
                ChatConnection.getInstance().disconnect();
                ChatConnection.getInstance().connect();
            } else {
                handler.postDelayed(heartbeatTask, 10 * 1000);
            }
        }
    };
    // 注册的Socket事件监听器列表
    private RemoteCallbackList<AuthorizeListener> sessionListeners = null;
    /**
     * The chat and message lists are broadcast only from MessageHandler on the main looper. The
     * ack and session lists are broadcast from the socket's thread. Each broadcast must be wrapped
     * in beginBroadcast and finishBroadcast.
     */
    private RemoteCallbackList<ChatListener> chatListeners = null;
    private RemoteCallbackList<MessageAckListener> ackListeners = null;
    private RemoteCallbackList<MessageListener> messageListeners = null;

    private ChatConnection() {
        this.mContext = StoragePaths.getContext();
        this.handler = new MessageHandler(Looper.getMainLooper());
        this.sessionListeners = new RemoteCallbackList<AuthorizeListener>();
        this.chatListeners = new RemoteCallbackList<ChatListener>();
        this.ackListeners = new RemoteCallbackList<MessageAckListener>();
        this.messageListeners = new RemoteCallbackList<MessageListener>();

        this.connectParams = new HashMap<String, String>();
        // Because every frame is built from connectParams, this version key goes out with each
        // heartbeat, login, logout, chat and status frame.
        this.connectParams.put("version", "1.0.0");
    }

    /**
     * Synchronized on the class, so concurrent first calls still produce a single instance.
     */
    public static synchronized ChatConnection getInstance() {
        if (instance == null) {
            instance = new ChatConnection();
        }
        return instance;
    }

    /**
     * Builds a client for ApiUrls.chatBaseUrl() with Draft_17 and no extra headers, gives it a TLS
     * socket factory, and starts it. The result arrives later through onOpen, onError or onClose.
     * Any exception is swallowed. If it is thrown after the new client has been assigned, the
     * field keeps that unopened client.
     */
    public synchronized void connect() {
        try {
            this.socket = new SocketListener(new URI(ApiUrls.chatBaseUrl()), new org.java_websocket.drafts.Draft_17(), new HashMap<String, String>());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make SSLContext use the platform's default key managers, trust
            // managers and random source.
            sslContext.init(null, null, null);
            this.socket.setWebSocketFactory(new org.java_websocket.client.DefaultSSLWebSocketClientFactory(sslContext));
            // The library's connect() starts its own thread and returns at once, so the socket is
            // not yet open when this method ends.
            this.socket.connect();
        } catch (Exception ignore) {
        }
    }

    /**
     * Clearing the field is what makes the next send call connect() again. The socket is closed
     * after the lock is let go: the socket's reading thread holds the socket's own lock when it
     * reports an error, and onError comes back here for this lock.
     */
    public void disconnect() {
        org.java_websocket.client.WebSocketClient closing;
        synchronized (this) {
            closing = this.socket;
            this.socket = null;
        }
        if (closing != null) {
            closing.close();
        }
    }

    /**
     * This is true from connect until disconnect or onClose, even before the handshake finishes.
     * The senders use it to choose between connecting and sending, while isConnected decides
     * whether a frame is actually written.
     */
    public synchronized boolean hasSocket() {
        return (this.socket != null);
    }

    /**
     * Both the underlying connection and its open state are checked, so a client that is still
     * handshaking or already closing reports false.
     */
    public synchronized boolean isConnected() {
        if (this.socket != null) {
            WebSocket connection = this.socket.getConnection();
            if (connection != null && connection.isOpen()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Not synchronized; the volatile fields make the new pair visible to MessageHandler. imId is
     * compared with equalsIgnoreCase, so a null imId never matches an incoming chat.
     */
    public void setImContext(int imType, String imId) {
        this.imType = imType;
        this.imId = imId;
    }

    /**
     * Called on the socket thread when the server sends a ping (type 1). The reply is
     * {"version":"1.0.0","type":2}, and any send failure is ignored.
     */
    private synchronized void sendHeartbeat() {
        if (!hasSocket()) {
            connect();
        } else if (isConnected()) {
            JSONObject message = new JSONObject(connectParams);
            try {
                message.put("type", 2);
                socket.send(message.toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * The cached user is cleared first, whether or not the frame is sent. The data is
     * CookieStore's session cookie string, which may be empty. When no socket is held, only
     * connect() runs; the new socket's onOpen then calls this method again if UserApi reports the
     * cookie.
     */
    public synchronized void sendLogin() {
        UserApi.getInstance().setUser(null);
        if (!hasSocket()) {
            connect();
        } else if (isConnected()) {
            JSONObject message = new JSONObject(connectParams);
            try {
                message.put("type", 4);
                message.put("data", CookieStore.getInstance().getSessionCookieString());
                socket.send(message.toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Unlike the other senders, this one never connects. It sends whenever a socket is held,
     * without checking isConnected, and ignores any exception from send.
     */
    public synchronized void sendLogout() {
        UserApi.getInstance().setUser(null);
        if (hasSocket()) {
            JSONObject message = new JSONObject(connectParams);
            try {
                message.put("type", 6);
                socket.send(message.toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true only when send returned without an exception. It returns false when it had to
     * connect, when the socket is not open yet, or when sending failed, so the caller must retry
     * later. The data string is stored as a JSON string value, so an object passed as text arrives
     * escaped inside "data".
     */
    public synchronized boolean sendChatMessage(String data) {
        boolean success = false;
        if (!hasSocket()) {
            connect();
        } else if (isConnected()) {
            JSONObject message = new JSONObject(connectParams);
            try {
                message.put("type", 8);
                message.put("data", data);
                socket.send(message.toString());
                success = true;
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Same contract as sendChatMessage, with frame type 13.
     */
    public synchronized boolean sendStatusMessage(String data) {
        boolean success = false;
        if (!hasSocket()) {
            connect();
        } else if (isConnected()) {
            JSONObject message = new JSONObject(connectParams);
            try {
                message.put("type", 13);
                message.put("data", data);
                socket.send(message.toString());
                success = true;
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Called on the main looper after each conversation save. An exception from one listener, such
     * as a dead remote process, is swallowed so the remaining listeners are still called.
     */
    private void broadcastNotifyChanged() {
        int notifyCount = messageListeners.beginBroadcast();
        for (int i = 0; i < notifyCount; i++) {
            MessageListener listener = messageListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.onNewMessage();
                } catch (Exception e) {
                }
            }
        }
        messageListeners.finishBroadcast();
    }

    /**
     * Calls onAuthorized on every registered session listener. It is used for server frame type 3
     * and for QR-login status -1, and runs on the socket thread.
     */
    private void broadcastLogout() {
        int sessionCount = sessionListeners.beginBroadcast();
        for (int i = 0; i < sessionCount; i++) {
            AuthorizeListener listener = sessionListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.onAuthorized();
                } catch (Exception e) {
                }
            }
        }
        sessionListeners.finishBroadcast();
    }

    /**
     * Each add/remove pair below maps to one list: session to AuthorizeListener, chat to
     * ChatListener, Data to MessageAckListener, and Notify to MessageListener. RemoteCallbackList
     * keeps a single entry for a listener registered twice.
     */
    public void addSessionListener(AuthorizeListener listener) {
        this.sessionListeners.register(listener);
    }

    public void removeSessionListener(AuthorizeListener listener) {
        this.sessionListeners.unregister(listener);
    }

    public void addChatListener(ChatListener listener) {
        this.chatListeners.register(listener);
    }

    public void removeChatListener(ChatListener listener) {
        this.chatListeners.unregister(listener);
    }

    public void addDataListener(MessageAckListener listener) {
        this.ackListeners.register(listener);
    }

    public void removeDataListener(MessageAckListener listener) {
        this.ackListeners.unregister(listener);
    }

    public void addNotifyListener(MessageListener listener) {
        this.messageListeners.register(listener);
    }

    public void removeNotifyListener(MessageListener listener) {
        this.messageListeners.unregister(listener);
    }

    /**
     * Runs on the main looper and receives the frames that onMessage forwards. Each of the three
     * cases loads or creates a MessageEntity keyed by the current user's id, updates its preview,
     * time and unread count, saves it, and then notifies MessageListeners.
     */
    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Read before the switch for every message, because each conversation id starts with
            // the current user's id.
            final String currentUserId = UserApi.getInstance().getUser().getId();
            super.handleMessage(msg);
            switch (msg.what) {
                // 提示消息
                case 3: {
                    // Pushed notice: the peer id is the notice's "type" field, and im_type
                    // defaults to 1. For example, user "42" and {"type":"-5"} give the id
                    // "42_1_-5" and, with no nickname in the frame, the propagate_assistant_label
                    // string.
                    JSONObject message = (JSONObject) msg.obj;
                    try {
                        int targetImType = 1;
                        if (message.has("im_type")) {
                            targetImType = message.getInt("im_type");
                        }
                        String correspondId = message.getString("type");
                        String messageId = currentUserId + "_" + targetImType + "_" + correspondId;
                        MessageEntity conversation = DataRepository.getInstance().getMessage(messageId);
                        if (conversation == null) {
                            conversation = new MessageEntity();
                            conversation.setId(messageId);
                            conversation.setBelong_id(currentUserId);
                            conversation.setIm_id(correspondId);
                            conversation.setIm_type(targetImType);
                        }

                        // A nickname in the frame wins. Otherwise ids -3, -5 and -4 get fixed
                        // resource labels, and any other id keeps whatever nickname the entity
                        // already has.
                        if (message.has("nickname")) {
                            conversation.setNickname(message.getString("nickname"));
                        } else if ("-3".equalsIgnoreCase(correspondId)) // 添加好友申请
                        {
                            conversation.setNickname(mContext.getString(R.string.im_user_apply_nickname));
                        } else if ("-5".equalsIgnoreCase(correspondId)) // 系统消息
                        {
                            conversation.setNickname(mContext.getString(R.string.propagate_assistant_label));
                        } else if ("-4".equalsIgnoreCase(correspondId)) // 通知
                        {
                            conversation.setNickname(mContext.getString(R.string.notify_label));
                        }

                        // A logo in the frame wins. Otherwise id -3 gets one drawable and every
                        // other id gets a second one, replacing any stored logo.
                        if (message.has("logo_url")) {
                            conversation.setLogo_url(message.getString("logo_url"));
                        } else if ("-3".equalsIgnoreCase(correspondId)) // 添加好友申请
                        {
                            conversation.setLogo_url("drawable://2130903044");
                        } else {
                            conversation.setLogo_url("drawable://2130903146");
                        }

                        // optString returns "" for a missing key, so a notice without content
                        // blanks the preview. Each notice adds exactly 1 to the unread count.
                        conversation.setLast_message(message.optString("content"));
                        conversation.setLast_time(message.optString("last_time"));
                        conversation.setCounts(conversation.getCounts() + 1);
                        DataRepository.getInstance().saveMessage(conversation);

                        // Listeners are notified only after the save. Any JSON exception earlier
                        // skips both the save and the notification.
                        broadcastNotifyChanged();
                    } catch (Exception e) {
                    }
                    break;
                }
                // 聊天消息
                case 4: {
                    JSONObject message = (JSONObject) msg.obj;
                    try {
                        boolean delivered = false;
                        // For im_type 1 the conversation is keyed by the sender; for any other
                        // im_type it is keyed by receive_id.
                        int targetImType = message.getInt("im_type");
                        String targetId;
                        if (targetImType == 1) {
                            targetId = message.getString("send_id");
                        } else {
                            targetId = message.getString("receive_id");
                        }
                        // 当前正在查看该会话时直接交给聊天监听器
                        if (targetImType == imType && targetId.equalsIgnoreCase(imId)) {
                            final String json = message.toString();
                            int respondCount = chatListeners.beginBroadcast();
                            // delivered becomes true whenever at least one chat listener is
                            // registered, even if every call throws. In that case the chat is
                            // neither stored nor counted as unread. For example, with imType 1 and
                            // imId "7", a frame with im_type 1 and send_id "7" only reaches the
                            // listeners.
                            delivered = respondCount > 0;
                            for (int i = 0; i < respondCount; i++) {
                                final ChatListener l = chatListeners.getBroadcastItem(i);
                                if (l != null) {
                                    try {
                                        l.onMessage(json);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            chatListeners.finishBroadcast();
                        }

                        if (!delivered) {
                            // Uses the same user_imType_peer format as notices, so a notice and a
                            // chat with the same type and peer update one row.
                            String messageId = currentUserId + "_" + targetImType + "_" + targetId;
                            MessageEntity conversation = DataRepository.getInstance().getMessage(messageId);
                            if (conversation == null) {
                                conversation = new MessageEntity();
                                conversation.setId(messageId);
                                conversation.setBelong_id(currentUserId);
                                conversation.setIm_id(targetId);
                                conversation.setIm_type(message.getInt("im_type"));
                            }
                            // msg_type 2, 3, 5 and 6 store the placeholders for image, voice, file
                            // and location. Every other type stores content, and a missing content
                            // throws, which drops the whole update.
                            switch (message.getInt("msg_type")) {
                                case 2:
                                    conversation.setLast_message("[图片]");
                                    break;
                                case 3:
                                    conversation.setLast_message("[语音]");
                                    break;
                                case 5:
                                    conversation.setLast_message("[文件]");
                                    break;
                                case 6:
                                    conversation.setLast_message("[位置]");
                                    break;
                                default:
                                    conversation.setLast_message(message.getString("content"));
                                    break;
                            }
                            if (targetImType == 1) {
                                conversation.setNickname(message.getString("send_nickname"));
                                conversation.setLogo_url(message.getString("send_logo"));
                            } else {
                                conversation.setNickname(message.getString("receive_nickname"));
                                conversation.setLogo_url(message.getString("receive_logo"));
                                // For non-1 types, the name and logo are the receiver's, and the
                                // preview is prefixed with the sender's nickname and a full-width
                                // colon, for example "Ann：[图片]".
                                conversation.setLast_message(message.getString("send_nickname") + "："
                                        + conversation.getLast_message());
                            }
                            conversation.setLast_time(message.getString("send_time"));
                            // Each stored chat adds 1 to the unread count, followed by the same
                            // save-then-notify order as for notices.
                            conversation.setCounts(conversation.getCounts() + 1);
                            DataRepository.getInstance().saveMessage(conversation);

                            broadcastNotifyChanged();
                        }
                    } catch (Exception e) {
                    }
                    break;
                }
                // 更新最后一条消息、聊天对象、未读计数
                case 6: {
                    JSONObject message = (JSONObject) msg.obj;
                    try {
                        // Unlike the other two cases, the key is the user id plus the frame's own
                        // "id" field, not a key built from im_type and im_id.
                        String messageId = currentUserId + "_" + message.getString("id");
                        String correspondId = message.getString("im_id");
                        MessageEntity conversation = DataRepository.getInstance().getMessage(messageId);
                        if (conversation == null) {
                            conversation = new MessageEntity();
                            conversation.setId(messageId);
                            conversation.setBelong_id(currentUserId);
                            conversation.setIm_id(correspondId);
                            conversation.setIm_type(message.getInt("im_type"));
                        }

                        if (message.has("nickname")) {
                            conversation.setNickname(message.getString("nickname"));
                        } else if ("-3".equalsIgnoreCase(correspondId)) // 添加好友申请
                        {
                            conversation.setNickname(mContext.getString(R.string.im_user_apply_nickname));
                        } else if ("-5".equalsIgnoreCase(correspondId)) // 系统消息
                        {
                            conversation.setNickname(mContext.getString(R.string.propagate_assistant_label));
                        } else if ("-4".equalsIgnoreCase(correspondId)) // 通知
                        {
                            conversation.setNickname(mContext.getString(R.string.notify_label));
                        }

                        if (message.has("logo_url")) {
                            conversation.setLogo_url(message.getString("logo_url"));
                        } else if ("-3".equalsIgnoreCase(correspondId)) // 添加好友申请
                        {
                            conversation.setLogo_url("drawable://2130903044");
                        } else {
                            conversation.setLogo_url("drawable://2130903146");
                        }

                        conversation.setLast_message(message.optString("last_message"));
                        conversation.setLast_time(message.optString("last_time"));
                        int counts = conversation.getCounts();
                        // The frame's counts is added to the stored count, not assigned, and is 0
                        // when absent. For example, stored 2 plus counts 3 saves 5.
                        conversation.setCounts(message.optInt("counts") + counts);
                        DataRepository.getInstance().saveMessage(conversation);

                        broadcastNotifyChanged();
                    } catch (Exception e) {
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Its callbacks run on the library's threads, not the main looper. That is why UI work and
     * conversation updates are posted to the handler.
     */
    private class SocketListener extends org.java_websocket.client.WebSocketClient {
        public SocketListener(URI serverURI, org.java_websocket.drafts.Draft draft, Map<String, String> httpHeaders) {
            super(serverURI, draft, httpHeaders, 0);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Stops the heartbeat loop and drops the reference, so the next send reconnects. The
            // close of a socket that a reconnect has already replaced leaves the new one alone.
            synchronized (ChatConnection.this) {
                if (ChatConnection.this.socket != null && ChatConnection.this.socket != this) {
                    return;
                }
                handler.removeCallbacks(heartbeatTask);
                ChatConnection.this.socket = null;
            }
        }

        @Override
        public void onError(Exception ex) {
            // Stops pending heartbeat checks, then lets disconnect clear the field and close the
            // current client. The next heartbeat, login, chat or status call then reconnects.
            handler.removeCallbacks(heartbeatTask);
            ChatConnection.this.disconnect();
        }

        @Override
        public void onMessage(String msg) {
            // Set before parsing, so any received frame counts as activity for heartbeatTask, even
            // one that is not valid JSON and is then ignored by the outer catch.
            lastActivityTime.set(System.currentTimeMillis());
            try {
                JSONObject data = new JSONObject(msg);
                // optInt gives 0 for a missing or non-numeric type, which falls through to the
                // default branch and is ignored.
                switch (data.optInt("type")) {
                    case 1: // 1:ping
                        sendHeartbeat(); // 心跳保持
                        break;
                    case 3: // 未登录，清空用户
                        // Type 3 clears the cached user, shows the login prompt on the main
                        // thread, and calls broadcastLogout directly on this thread.
                        UserApi.getInstance().setUser(null);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toaster.showWarning(mContext.getString(R.string.prompt_login));
                            }
                        });
                        broadcastLogout();
                        break;
                    case 5: { // cookie登录
                        // With status 0, a login retry is scheduled 5 s later, and only if fewer
                        // than three retries have run. The counter grows only when the delayed
                        // task finds the network up, so several status-0 frames within 5 s all see
                        // the old count. Once it reaches 3, a status-0 frame returns without
                        // notifying anyone.
                        int state = data.optInt("status");
                        switch (state) {
                            case 0: // 尝试重新登录
                                if (reconnectAttempts.get() < 3) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (NetworkUtil.isNetworkAvailable(mContext)) {
                                                reconnectAttempts.getAndIncrement();
                                                ChatConnection.getInstance().sendLogin();
                                            }
                                        }
                                    }, 5 * 1000);
                                    // This break leaves only the inner switch, so session
                                    // listeners still receive onAuthorizeFailed(0) for each
                                    // scheduled retry.
                                    break;
                                }
                                // 重试次数已用完，不通知监听器
                                return;
                            case 1:
                                // A successful status resets the retry budget to three. Listeners
                                // still receive onAuthorizeFailed with state 1, as does every
                                // status that reaches the broadcast below.
                                reconnectAttempts.set(0);
                                break;
                            default:
                                break;
                        }
                        int sessionCount = sessionListeners.beginBroadcast();
                        for (int i = 0; i < sessionCount; i++) {
                            final AuthorizeListener l = sessionListeners.getBroadcastItem(i);
                            if (l != null) {
                                try {
                                    l.onAuthorizeFailed(state);
                                } catch (Exception ex) {
                                }
                            }
                        }
                        sessionListeners.finishBroadcast();
                        break;
                    }
                    case 6: // 超时等离线
                        // Type 6 clears the cached user and calls onAuthorizeTimeout on each
                        // session listener, without a toast.
                        UserApi.getInstance().setUser(null);
                        int sessionCount = sessionListeners.beginBroadcast();
                        for (int i = 0; i < sessionCount; i++) {
                            final AuthorizeListener l = sessionListeners.getBroadcastItem(i);
                            if (l != null) {
                                try {
                                    l.onAuthorizeTimeout();
                                } catch (Exception ex) {
                                }
                            }
                        }
                        sessionListeners.finishBroadcast();
                        break;
                    case 7: // 离线消息（推送消息）
                        // Types 7, 8 and 10 forward only the inner data object to the main looper.
                        // A missing or non-object data value is dropped silently.
                        JSONObject notice = data.optJSONObject("data");
                        if (notice != null) {
                            Message noticeMessage = handler.obtainMessage(3);
                            noticeMessage.obj = notice;
                            noticeMessage.sendToTarget();
                        }
                        break;
                    case 8:
                        JSONObject message = data.optJSONObject("data");
                        if (message != null) {
                            Message chatMessage = handler.obtainMessage(4);
                            chatMessage.obj = message;
                            chatMessage.sendToTarget();
                        }
                        break;
                    case 9:
                        // Ack listeners are called on this thread with status, which is 0 when
                        // absent, and with data as JSON text, or null when data is not an object.
                        int status = data.optInt("status");
                        JSONObject notify = data.optJSONObject("data");
                        int count = ackListeners.beginBroadcast();
                        String json = (notify != null) ? notify.toString() : null;
                        for (int i = 0; i < count; i++) {
                            MessageAckListener callback = ackListeners.getBroadcastItem(i);
                            if (callback != null) {
                                try {
                                    callback.onMessageAck(status, json);
                                } catch (Exception e) {
                                }
                            }
                        }
                        ackListeners.finishBroadcast();
                        break;
                    case 10: // 更新最后一条消息、聊天对象、未读计数
                        // message is the local declared under case 8. All switch cases share one
                        // scope, so here it is assigned rather than redeclared.
                        message = data.optJSONObject("data");
                        if (message != null) {
                            Message messageNotice = handler.obtainMessage(6);
                            messageNotice.obj = message;
                            messageNotice.sendToTarget();
                        }
                        break;
                    case 14:
                        // QR-login result: 1 shows success; -1 clears the cookies, warns and calls
                        // broadcastLogout; 2 reports a timeout; any other value, including a
                        // missing status read as 0, shows the general failure message.
                        int result = data.optInt("status");
                        switch (result) {
                            case 1:
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toaster.showSuccess(mContext.getString(R.string.qrcode_login_success));
                                    }
                                });
                                break;
                            case -1:
                                CookieStore.getInstance().clear();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toaster.showWarning(mContext.getString(R.string.qrcode_login_authorize_failure));
                                    }
                                });
                                broadcastLogout();
                                break;
                            case 2:
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toaster.showWarning(mContext.getString(R.string.qrcode_timeout_failure));
                                    }
                                });
                                break;
                            default:
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toaster.showWarning(mContext.getString(R.string.qrcode_login_failure));
                                    }
                                });
                                break;
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onOpen(org.java_websocket.handshake.ServerHandshake handshakedata) {
            // Updated before the first check, because with the initial value of 0 the very first
            // check would find a gap over 120 s and reconnect at once. post rather than
            // postDelayed runs that first check immediately.
            lastActivityTime.set(System.currentTimeMillis());
            handler.post(heartbeatTask);
            // 重连接
            if (UserApi.getInstance().hasFunFitnessCookie()) {
                // Re-sends the login over the new socket only when UserApi reports the session
                // cookie, so after a reconnect the server sees the session again.
                sendLogin();
            }
        }
    }
}
