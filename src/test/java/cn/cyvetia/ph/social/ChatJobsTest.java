package cn.cyvetia.ph.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;

import cn.cyvetia.api.CookieStore;
import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.ph.R;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.host.AppHost;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatJobsTest {

    /** Job 21: from the inbox the user opens a chat, sees its history and sends text with emoji; the friend receives it and the reply shows. */
    @Test
    public void chatWithAFriend() throws Exception {
        Main server = Main.start();
        UserEntity me = signIn(server, "13900001601");
        Peer friend = Peer.signUp(server, "13900001602");
        befriend(server, me.getId(), friend.id);
        friend.send(1, me.getId(), 1, "hello");
        AppHost.launch();
        openInbox();
        assertTrue(AppHost.until(() -> AppHost.top() instanceof MessageActivity
                && ((ListView) AppHost.top().findViewById(R.id.message_activity_message_list)).getCount() == 1, 10000));
        ListView inbox = (ListView) AppHost.top().findViewById(R.id.message_activity_message_list);
        inbox.performItemClick(inbox.getChildAt(0), 0, 0);
        assertTrue(AppHost.until(() -> AppHost.top() instanceof ChatActivity && AppHost.visibleTexts().contains("hello"), 10000));
        ((EditText) AppHost.top().findViewById(R.id.chat_activity_edit_msg)).setText("hi \uD83D\uDE00");
        AppHost.top().findViewById(R.id.chat_activity_button_send).performClick();
        JsonObject got = friend.next(8);
        assertEquals("hi \uD83D\uDE00", Store.s(got.getAsJsonObject("data"), "content"));
        friend.send(1, me.getId(), 1, "ok");
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("ok"), 10000));
    }

    static UserEntity signIn(Main server, String phone) throws Exception {
        UserEntity user = new Gson().fromJson(TestAccounts.signUp(server, phone, "secret"), UserEntity.class);
        server.store.first("users", "_phone", phone).addProperty("username", "u" + phone);
        UserApi.getInstance().saveUser(user);
        return user;
    }

    static void befriend(Main server, String a, String b) {
        for (String[] pair : new String[][] {{a, b}, {b, a}}) {
            JsonObject f = new JsonObject();
            f.addProperty("user_id", pair[0]);
            f.addProperty("friend_id", pair[1]);
            server.store.add("friends", f);
        }
    }

    static void openInbox() throws Exception {
        AppCompatActivity main = (AppCompatActivity) AppHost.top();
        AppHost.until(() -> ChatServiceManager.getInstance().getChatService() != null
                && isConnected(), 10000);
        main.findViewById(R.id.main_activity_tabbar_find).requestFocus();
        AppHost.run(500);
        main.findViewById(R.id.find_fragment_message).performClick();
    }

    static boolean isConnected() {
        try {
            return ChatServiceManager.getInstance().getChatService().isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /** The other user of a chat: an account of its own with a plain websocket client on the chat server. */
    static class Peer extends WebSocketClient {
        final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<JsonObject>();
        String id;
        String cookie;

        Peer(URI uri) {
            super(uri, new Draft_17(), new HashMap<String, String>(), 0);
        }

        static Peer signUp(Main server, final String phone) throws Exception {
            final List<Cookie> jar = new ArrayList<Cookie>();
            OkHttpClient http = new OkHttpClient.Builder().cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    jar.addAll(cookies);
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    return jar;
                }
            }).build();
            get(http, server.apiUrl + "/api/smscode?phone=" + phone);
            String code = Store.s(server.store.first("smscodes", "phone", phone), "code");
            JsonObject user = new JsonParser().parse(get(http, server.apiUrl + "/api/register?phone=" + phone
                    + "&code=" + code + "&password=secret")).getAsJsonObject();
            Peer peer = new Peer(new URI(server.chatUrl));
            peer.id = Store.s(user, "id");
            peer.cookie = jar.get(jar.size() - 1).name() + "=" + jar.get(jar.size() - 1).value();
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, null, null);
            peer.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(tls));
            assertTrue(peer.connectBlocking());
            JsonObject login = new JsonObject();
            login.addProperty("type", 4);
            login.addProperty("data", peer.cookie);
            peer.send(login.toString());
            assertEquals(1, Store.n(peer.next(5), "status"));
            return peer;
        }

        private static String get(OkHttpClient http, String url) throws Exception {
            return http.newCall(new Request.Builder().url(url).build()).execute().body().string();
        }

        /** Sends a chat message as this user. */
        void send(int imType, String to, int msgType, String content) {
            JsonObject data = new JsonObject();
            data.addProperty("send_id", id);
            data.addProperty("receive_id", to);
            data.addProperty("im_type", imType);
            data.addProperty("msg_type", msgType);
            data.addProperty("content", content);
            data.addProperty("tag", String.valueOf(System.nanoTime()));
            JsonObject frame = new JsonObject();
            frame.addProperty("type", 8);
            frame.addProperty("data", data.toString());
            send(frame.toString());
        }

        /** The next frame of the type that reaches this user, skipping others; waits up to 10 s while the app runs. */
        JsonObject next(int type) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                JsonObject f = frames.poll(50, TimeUnit.MILLISECONDS);
                if (f != null && Store.n(f, "type") == type) {
                    return f;
                }
                if (f == null && AppHost.top() != null) {
                    AppHost.run(50);
                }
            }
            throw new AssertionError("no frame of type " + type);
        }

        @Override
        public void onMessage(String text) {
            frames.add(new JsonParser().parse(text).getAsJsonObject());
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
