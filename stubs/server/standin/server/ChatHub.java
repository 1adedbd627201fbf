/*
 * Stand-in for the app's chat server (ApiUrls.chatBaseUrl()): a websocket served over TLS, as the app's
 * ChatConnection always wraps its socket in TLS. Frames are JSON {"type": n, ...}. From the app: 2 pong, 4 login
 * with the api_funfitness session cookie, 6 logout, 8 a chat message, 13 the key of a web login's QR code (rows of
 * "qrcodes": key, time1, made by the web login page). To the app: 1 ping every 30 s, 3 not logged in,
 * 5 login result, 6 kicked (an older socket of a user who logs in again), 7 a notice (friend requests "-3",
 * notifications "-4", propagate records "-5"), 8 a chat message, 9 the ack of a sent message, 10 a conversation
 * summary with the unread count of what arrived while the user was offline, 14 the QR login's status (1 the web
 * login is done as this user, 2 the code is older than 2 minutes, 0 no such code, -1 the socket's user is gone or
 * never logged in).
 */
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.SSLSocketChannel2;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import static standin.server.Store.n;
import static standin.server.Store.s;

class ChatHub extends WebSocketServer {
    private static final String[] PREVIEWS = {"", "", "[图片]", "[语音]", "", "[文件]", "[位置]"};
    private final Store st;
    private final Map<WebSocket, String> users = new HashMap<>();
    private final Map<String, WebSocket> sockets = new HashMap<>();

    ChatHub(Store st, int port, SSLContext tls) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.st = st;
        // TLS 1.2 only: the TLS channel of Java-WebSocket 1.3.0 (the app's client too) stalls now and then after a
        // TLS 1.3 handshake.
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls) {
            @Override
            public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) throws IOException {
                SSLEngine engine = sslcontext.createSSLEngine();
                engine.setUseClientMode(false);
                engine.setEnabledProtocols(new String[] {"TLSv1.2"});
                return new SSLSocketChannel2(channel, engine, exec, key);
            }
        });
        ScheduledExecutorService ping = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-chat-ping");
            t.setDaemon(true);
            return t;
        });
        ping.scheduleAtFixedRate(() -> {
            List<WebSocket> all;
            synchronized (connections()) {
                all = new ArrayList<>(connections());
            }
            for (WebSocket conn : all) {
                send(conn, frame(1));
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (st) {
            String user = users.remove(conn);
            if (user != null && sockets.get(user) == conn) {
                sockets.remove(user);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("[standin] chat: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject in;
        try {
            in = new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        synchronized (st) {
            switch ((int) n(in, "type")) {
                case 4:
                    login(conn, s(in, "data"));
                    break;
                case 6:
                    onClose(conn, 1000, "logout", true);
                    break;
                case 8:
                    chat(conn, s(in, "data"));
                    break;
                case 13:
                    qrLogin(conn, s(in, "data"));
                    break;
                default:
                    break;
            }
        }
    }

    private void qrLogin(WebSocket conn, String key) {
        String user = users.get(conn);
        JsonObject code = st.first("qrcodes", "key", key);
        int status = user == null || st.get("users", user) == null ? -1 : code == null ? 0
                : System.currentTimeMillis() - Store.millis(s(code, "time1")) > 120000 ? 2 : 1;
        if (status == 1) {
            code.addProperty("user_id", user);
        }
        JsonObject answer = frame(14);
        answer.addProperty("status", status);
        send(conn, answer);
    }

    private void login(WebSocket conn, String cookie) {
        String user = st.sessionUser(cookie);
        if (user == null) {
            send(conn, frame(3));
            return;
        }
        String previous = users.get(conn);
        if (previous != null && !previous.equals(user)) {
            sockets.remove(previous);
        }
        WebSocket old = sockets.put(user, conn);
        if (old != null && old != conn) {
            users.remove(old);
            send(old, frame(6));
            old.close();
        }
        users.put(conn, user);
        JsonObject ok = frame(5);
        ok.addProperty("status", 1);
        send(conn, ok);
        Map<String, JsonObject> summaries = new LinkedHashMap<>();
        for (JsonObject pending : st.where("undelivered", "user_id", user)) {
            st.remove("undelivered", pending);
            if (pending.has("notice")) {
                send(conn, data(7, pending.getAsJsonObject("notice")));
                continue;
            }
            JsonObject m = message(st.get("messages", s(pending, "msg_id")));
            boolean group = n(m, "im_type") == 2;
            String peer = s(m, group ? "receive_id" : "send_id");
            JsonObject sum = summaries.computeIfAbsent(n(m, "im_type") + "_" + peer, id -> new JsonObject());
            sum.addProperty("id", n(m, "im_type") + "_" + peer);
            sum.addProperty("im_id", peer);
            sum.addProperty("im_type", n(m, "im_type"));
            sum.addProperty("nickname", s(m, group ? "receive_nickname" : "send_nickname"));
            sum.addProperty("logo_url", s(m, group ? "receive_logo" : "send_logo"));
            sum.addProperty("last_message", (group ? s(m, "send_nickname") + "：" : "") + preview(m));
            sum.addProperty("last_time", s(m, "send_time"));
            sum.addProperty("counts", n(sum, "counts") + 1);
        }
        for (JsonObject sum : summaries.values()) {
            send(conn, data(10, sum));
        }
    }

    private void chat(WebSocket conn, String data) {
        String me = users.get(conn);
        if (me == null) {
            send(conn, frame(3));
            return;
        }
        JsonObject in = new JsonParser().parse(data).getAsJsonObject();
        long imType = n(in, "im_type");
        String receiver = s(in, "receive_id");
        int status = 1;
        if (imType == 2 ? !st.member(receiver, me) : !st.friends(me, receiver)) {
            status = imType == 2 ? 4 : 3;
        }
        JsonObject ack = new JsonObject();
        ack.addProperty("tag", s(in, "tag"));
        if (status == 1) {
            JsonObject m = new JsonObject();
            m.addProperty("im_type", imType);
            m.addProperty("msg_type", n(in, "msg_type"));
            m.addProperty("send_id", me);
            m.addProperty("receive_id", receiver);
            m.addProperty("content", s(in, "content"));
            m.addProperty("send_time", Store.now());
            st.add("messages", m);
            ack.addProperty("id", s(m, "id"));
            List<String> to = new ArrayList<>();
            if (imType == 2) {
                for (JsonObject member : st.where("members", "group_id", receiver)) {
                    if (!me.equals(s(member, "user_id"))) {
                        to.add(s(member, "user_id"));
                    }
                }
            } else {
                to.add(receiver);
            }
            for (String user : to) {
                JsonObject pending = new JsonObject();
                pending.addProperty("msg_id", s(m, "id"));
                deliver(user, data(8, message(m)), pending);
            }
        }
        JsonObject out = data(9, ack);
        out.addProperty("status", status);
        send(conn, out);
    }

    /** Drops the user's sessions and tells the user's logged-in socket that it is no longer logged in (3). */
    void endSessions(String user) {
        synchronized (st) {
            st.sessions.values().removeIf(user::equals);
            WebSocket ws = sockets.remove(user);
            if (ws != null) {
                users.remove(ws);
                send(ws, frame(3));
            }
        }
    }

    /** A notice to the user now, or at the user's next login. */
    void notice(String user, String type, String content) {
        synchronized (st) {
            JsonObject notice = new JsonObject();
            notice.addProperty("type", type);
            notice.addProperty("im_type", 1);
            notice.addProperty("content", content);
            notice.addProperty("last_message", content);
            notice.addProperty("last_time", Store.now());
            JsonObject pending = new JsonObject();
            pending.add("notice", notice);
            deliver(user, data(7, notice), pending);
        }
    }

    /** Sends the frame to the user's open socket, or keeps the pending row for the user's next login. */
    private void deliver(String user, JsonObject frame, JsonObject pending) {
        WebSocket ws = sockets.get(user);
        if (ws != null && ws.isOpen()) {
            send(ws, frame);
        } else {
            pending.addProperty("user_id", user);
            st.add("undelivered", pending);
        }
    }

    /** A stored message with the names and logos of its sender and receiver (a user, or the group). */
    JsonObject message(JsonObject m) {
        JsonObject out = Api.pub(m);
        JsonObject sender = st.get("users", s(m, "send_id"));
        JsonObject receiver = st.get(n(m, "im_type") == 2 ? "groups" : "users", s(m, "receive_id"));
        out.addProperty("send_nickname", s(sender, "nickname"));
        out.addProperty("send_logo", s(sender, "logo_url"));
        out.addProperty("receive_nickname", s(receiver, "nickname"));
        out.addProperty("receive_logo", s(receiver, "logo_url"));
        return out;
    }

    private static String preview(JsonObject m) {
        int type = (int) n(m, "msg_type");
        return type > 1 && type < PREVIEWS.length && !PREVIEWS[type].isEmpty() ? PREVIEWS[type] : s(m, "content");
    }

    private static JsonObject frame(int type) {
        JsonObject f = new JsonObject();
        f.addProperty("version", "1.0.0");
        f.addProperty("type", type);
        return f;
    }

    private static JsonObject data(int type, JsonObject data) {
        JsonObject f = frame(type);
        f.add("data", data);
        return f;
    }

    private static void send(WebSocket conn, JsonObject frame) {
        try {
            conn.send(frame.toString());
        } catch (RuntimeException e) {
            // the socket closed meanwhile; the app reconnects and logs in again
        }
    }
}
