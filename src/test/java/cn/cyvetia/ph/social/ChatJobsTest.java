/*
 * Exercises chat end to end: the app talks to a locally started chat server, while a second
 * account, Peer, is a plain websocket client on that server that sends messages and receives what
 * the app sends. Tests seed friendships and groups straight into the server store and usually open
 * a chat from the inbox. They check sending of text, photos, pictures, files, voice clips and
 * places, reconnecting after silence or a network drop, the unread counts kept by DataRepository,
 * and the queue of unsent messages kept by ImMessageManager. Peer.next runs the app's loop while
 * it waits, so the app keeps working while the test blocks on a frame. Microphone replaces
 * MediaRecorder's stop so each recording holds known bytes.
 */
package cn.cyvetia.ph.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ListView;

import cn.cyvetia.api.ChatConnection;
import cn.cyvetia.api.DataRepository;
import cn.cyvetia.api.ImMessageManager;
import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.api.TestMedia;
import cn.cyvetia.chat.aidl.AuthorizeListener;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.entities.ImMessageEntity;
import cn.cyvetia.entities.MessageEntity;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.ph.AddressJobsTest;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.trends.TrendJobsTest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.mivolia.mediapicker.activities.MediaPickerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import okhttp3.Cookie;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;
import standin.host.MediaProvider;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatJobsTest {

    /** From the inbox the user opens a chat, pulls its history page by page, and sends text with emoji, a photo taken with the camera, a picture, a file, a voice clip and the place; the friend receives them and the reply shows. */
    @Test
    @Config(shadows = {AddressJobsTest.Places.class, Microphone.class})
    public void chatWithAFriend() throws Exception {
        Main server = Main.start();
        UserEntity me = TestAccounts.signIn(server, "13900001601");
        Peer friend = Peer.signUp(server, "13900001602");
        befriend(server, me.getId(), friend.id);
        TestMedia.install();
        // A 40 by 30 blue PNG is registered as media item 1; it is the picture later chosen from
        // the picker, and its length is compared with the download.
        String photo = TestMedia.png(new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png"), 40, 30,
                Color.BLUE);
        MediaProvider.add(1, photo);
        // Ten earlier messages fill more than the first page, so the oldest is not shown until
        // earlier history is pulled in.
        for (int i = 1; i <= 10; i++) {
            friend.send(1, me.getId(), 1, "old " + i);
        }
        openChat(friend, 1, me.getId());
        assertTrue(!AppHost.visibleTexts().contains("old 1"));
        ListView history = (ListView) AppHost.top().findViewById(R.id.chat_activity_dropdownlistview);
        // The list is scrolled to its top first, so the drag below starts where pulling loads the
        // earlier page.
        history.setSelection(0);
        AppHost.run(200);
        // A press at y 20, a move to 200 and a release at 400 form one downward drag at the top of
        // the list.
        history.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 20, 0));
        history.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        history.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("old 1"), 10000));
        EditText edit = (EditText) AppHost.top().findViewById(R.id.chat_activity_edit_msg);
        edit.setText("hi ");
        // The cursor is placed after "hi ", so the emoji is inserted at the end of the text.
        edit.setSelection(3);
        AppHost.tap(AppHost.top().findViewById(R.id.chat_activity_button_mood));
        AppHost.run(300);
        GridView emotes = (GridView) AppHost.top().findViewById(R.id.chart_face_gridview_grid);
        AppHost.tap(emotes.getChildAt(0));
        AppHost.tap(AppHost.top().findViewById(R.id.chat_activity_button_send));
        // Frame type 8 carries chat messages; the first emoji is sent as the code "#{emotion_01}#"
        // after the typed text.
        assertEquals("hi #{emotion_01}#", Store.s(friend.next(8).getAsJsonObject("data"), "content"));
        friend.send(1, me.getId(), 1, "ok");
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("ok"), 10000));

        // 拍摄: the camera, another app, writes its picture where the intent's output names; the crop screen cuts it
        Activity chat = AppHost.top();
        AppHost.tap(chat.findViewById(R.id.chat_activity_button_transfer));
        AppHost.tap(chat.findViewById(R.id.chat_activity_linear_camera));
        // AppHost.outside collects intents aimed at other apps; the camera intent is the first.
        assertTrue(AppHost.until(() -> AppHost.outside.size() == 1, 10000));
        Intent camera = AppHost.outside.get(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes an 80 by 60 green PNG where the intent's output names, as the camera app would.
        TestMedia.png(new File(MediaProvider.path(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))), 80, 60, Color.GREEN);
        // The OK result makes the chat start a crop intent, which becomes the second outside
        // intent.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertTrue(AppHost.until(() -> AppHost.outside.size() == 2, 10000));
        Intent crop = AppHost.outside.get(1);
        // The 40 by 30 red PNG written to the crop output is the file the chat uploads, so its
        // length is the one compared below.
        String shot = TestMedia.png(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40, 30,
                Color.RED);
        shadowOf(chat).receiveResult(crop, Activity.RESULT_OK, new Intent());
        JsonObject taken = friend.attachment();
        // last holds the data of the frame that attachment took; both the camera photo and the
        // picked picture arrive as msg_type 2.
        assertEquals(2, Store.n(friend.last, "msg_type"));
        assertEquals(new File(shot).length(), get(new OkHttpClient(), Store.s(taken, "url")).length);

        AppHost.tap(chat.findViewById(R.id.chat_activity_linear_image));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof MediaPickerActivity, 15000));
        GridView grid = (GridView) AppHost.top().findViewById(R.id.mediapicker_activity_grid);
        assertTrue(AppHost.until(() -> grid.getChildCount() > 0, 10000));
        // Tapping the first grid item is the only step before the picture is sent.
        AppHost.tap(grid.getChildAt(0));
        JsonObject image = friend.attachment();
        assertEquals(2, Store.n(friend.last, "msg_type"));
        assertEquals(new File(photo).length(), get(new OkHttpClient(), Store.s(image, "url")).length);

        Application app = RuntimeEnvironment.getApplication();
        // Storage permission lets the chat list files, and location permission is needed for the
        // place sent at the end.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        // A file holding "minutes" is written at the root of external storage, where the file
        // dialog lists it.
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("minutes".getBytes("UTF-8"));
        }
        AppHost.tap(AppHost.top().findViewById(R.id.chat_activity_linear_file));
        AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
        // The file is picked by its name's index among the dialog's items, so the order of other
        // entries does not matter.
        TrendJobsTest.pickInDialog(Arrays.asList(shadowOf(files).getItems()).indexOf("notes.txt"));
        JsonObject file = friend.attachment();
        assertEquals("notes.txt", Store.s(file, "name"));
        assertEquals("minutes", new String(get(new OkHttpClient(), Store.s(file, "url")), "UTF-8"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The action button switches input to voice, showing the view that is held to record.
        AppHost.tap(AppHost.top().findViewById(R.id.chat_activity_button_action));
        View hold = AppHost.top().findViewById(R.id.chat_activity_text_voice);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 20, 0));
        // Holding for 2.5 s before release records a clip; Microphone writes "voice" to it on
        // stop, so that is what downloads.
        AppHost.run(2500);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, 50, 20, 0));
        JsonObject voice = friend.attachment();
        assertEquals(3, Store.n(friend.last, "msg_type"));
        assertEquals("voice", new String(get(new OkHttpClient(), Store.s(voice, "url")), "UTF-8"));

        // The place name "Lake Road" is expected from the AddressJobsTest.Places shadow registered
        // on this test.
        locateAt(31.23, 121.47);
        AppHost.tap(AppHost.top().findViewById(R.id.chat_activity_button_transfer));
        AppHost.tap(AppHost.top().findViewById(R.id.chat_activity_linear_position));
        JsonObject place = friend.attachment();
        assertEquals("Lake Road", Store.s(place, "name"));
        // The place's url starts with geo: followed by the latitude and longitude of the fix.
        assertTrue(Store.s(place, "url").startsWith("geo:31.23,121.47"));
    }

    /** The chat service the screens reach through ChatServiceManager's binder logs in with the session cookie, and after two minutes without a frame, or when the network comes back, it connects and logs in again. */
    @Test
    public void chatConnectionLogsInAgainAfterSilenceAndWhenTheNetworkComesBack() throws Exception {
        Main server = Main.start();
        UserEntity me = TestAccounts.signIn(server, "13900001641");
        Peer friend = Peer.signUp(server, "13900001642");
        befriend(server, me.getId(), friend.id);
        AppHost.launch();
        // After launch, the test waits until the chat service reports a live connection.
        assertTrue(AppHost.until(ChatJobsTest::isConnected, 10000));
        final BlockingQueue<Integer> logins = new LinkedBlockingQueue<Integer>();
        // Only onAuthorizeFailed records anything: each status it reports goes into logins, and
        // the test waits for a 1 after the forced silence.
        ChatServiceManager.getInstance().getChatService().registerStatusListener(new AuthorizeListener.AuthorizeListenerStub() {
            @Override
            public void onAuthorized() {
            }

            @Override
            public void onAuthorizeFailed(int status) {
                logins.add(status);
            }

            @Override
            public void onAuthorizeTimeout() {
            }
        });
        AppHost.run(1000);
        // A second of running and then a clear drop any status from the first login, so only
        // statuses after the silence count.
        logins.clear();
        // no frame came for over two minutes; the heartbeat check runs 10 s later
        Field last = ChatConnection.class.getDeclaredField("lastActivityTime");
        last.setAccessible(true);
        ((AtomicLong) last.get(ChatConnection.getInstance())).set(System.currentTimeMillis() - 121000);
        // Moving the clock 11 s lets the heartbeat check come due and see the stale time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        assertTrue(AppHost.until(() -> logins.contains(1), 10000));
        AppHost.run(1000);
        assertTrue(isConnected());
        // A conversation key is my id, the im type and the other id joined by underscores, so user
        // 5 chatting with user 7 gives "5_1_7".
        String chat = me.getId() + "_1_" + friend.id;
        friend.send(1, me.getId(), 1, "still here");
        // A message counted after the login again shows the new connection delivers.
        assertTrue(AppHost.until(() -> unread(chat) == 1, 10000));

        // the network drops: the chat disconnects; it comes back: the chat connects and logs in again
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online NetworkInfo is kept so it can be restored after the drop.
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION tells the app the
        // network is gone.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHost.until(() -> !isConnected(), 10000));
        friend.send(1, me.getId(), 1, "while you were away");
        AppHost.run(1000);
        // While offline, the friend's message does not reach the app, so the count stays at 1.
        assertEquals(1, unread(chat));
        shadowOf(net).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once the network is back, the app reconnects and the waiting message arrives, making the
        // count 2.
        assertTrue(AppHost.until(() -> unread(chat) == 2, 15000));
        assertTrue(isConnected());
    }

    /** Messages that came while the user was away, a live one and a friend request notice are stored as conversations with their unread counts. */
    @Test
    public void incomingMessagesAndNoticesAreCounted() throws Exception {
        Main server = Main.start();
        UserEntity me = TestAccounts.signIn(server, "13900001651");
        Peer friend = Peer.signUp(server, "13900001652");
        Peer stranger = Peer.signUp(server, "13900001653");
        befriend(server, me.getId(), friend.id);
        // Both messages are sent before the app is launched, so the count of 2 comes from messages
        // delivered after it logs in.
        friend.send(1, me.getId(), 1, "one");
        friend.send(1, me.getId(), 1, "two");
        AppHost.launch();
        String chat = me.getId() + "_1_" + friend.id;
        assertTrue(AppHost.until(() -> unread(chat) == 2, 10000));
        friend.send(1, me.getId(), 1, "three");
        assertTrue(AppHost.until(() -> unread(chat) == 3, 10000));
        assertEquals("three", DataRepository.getInstance().getMessage(chat).getLast_message());
        // A stranger's friend request is counted in a conversation whose other id is -3, under im
        // type 1.
        stranger.api("apply_friend?apply_type=1&target_id=" + me.getId());
        assertTrue(AppHost.until(() -> unread(me.getId() + "_1_-3") == 1, 10000));
        // The friend owns the group, and both the friend and this user are its members.
        String group = group(server, "Runners", friend.id, friend.id, me.getId());
        friend.send(2, group, 1, "run at six");
        String groupChat = me.getId() + "_2_" + group;
        assertTrue(AppHost.until(() -> unread(groupChat) == 1, 10000));
        MessageEntity stored = DataRepository.getInstance().getMessage(groupChat);
        assertEquals("Runners", stored.getNickname());
        // A group's last message is prefixed with the sender's nickname from the store and a
        // full-width colon.
        assertEquals(Store.s(server.store.get("users", friend.id), "nickname") + "：run at six", stored.getLast_message());
        // The total unread count is 3 from the friend, 1 from the request and 1 from the group: 5.
        assertEquals(5, DataRepository.getInstance().getUnreadCount(me.getId()));
    }

    /** A message written to a group offline stays queued as failed; sent again, the server's ack takes it out of the queue and the friend gets it. */
    @Test
    public void aQueuedMessageIsSentAgainUntilAcknowledged() throws Exception {
        Main server = Main.start();
        UserEntity me = TestAccounts.signIn(server, "13900001661");
        Peer friend = Peer.signUp(server, "13900001662");
        // No friendship is seeded; group membership alone lets the two exchange group messages.
        String group = group(server, "Climbers", friend.id, friend.id, me.getId());
        openChat(friend, 2, group);
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        // The network is cleared before sending, so "later" is kept in the unsent queue, queried
        // here by im type 2.
        shadowOf(net).setActiveNetworkInfo(null);
        say("later");
        List<ImMessageEntity> queued = ImMessageManager.getInstance().queryUnsentMessages(2, me.getId(), group);
        assertEquals(1, queued.size());

        shadowOf(net).setActiveNetworkInfo(online);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ListView list = (ListView) AppHost.top().findViewById(R.id.chat_activity_dropdownlistview);
        // The failed message's status view is tagged with the message's tag plus "_status";
        // tapping it asks whether to send it again.
        AppHost.tap(list.findViewWithTag(queued.get(0).getTag() + "_status"));
        TrendJobsTest.pressInDialog(DialogInterface.BUTTON_POSITIVE);
        JsonObject got = friend.next(8).getAsJsonObject("data");
        assertEquals("later", Store.s(got, "content"));
        assertEquals(group, Store.s(got, "receive_id"));
        // Only the server's ack removes the message from the unsent queue, so the queue is polled
        // until it is empty.
        assertTrue(AppHost.until(() -> ImMessageManager.getInstance().queryUnsentMessages(2, me.getId(), group).isEmpty(), 10000));
    }

    /** A place sent offline stays queued; the chat opened again lists it as failed, and sent again the friend gets it. */
    @Test
    @Config(shadows = AddressJobsTest.Places.class)
    public void aQueuedPlaceIsListedAgainAndSent() throws Exception {
        Main server = Main.start();
        UserEntity me = TestAccounts.signIn(server, "13900001681");
        Peer friend = Peer.signUp(server, "13900001682");
        befriend(server, me.getId(), friend.id);
        openChat(friend, 1, me.getId());
        locateAt(31.23, 121.47);
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        AppHost.tap(AppHost.top().findViewById(R.id.chat_activity_button_transfer));
        AppHost.tap(AppHost.top().findViewById(R.id.chat_activity_linear_position));
        // The place sent offline lands in the unsent queue for this friend.
        assertTrue(AppHost.until(() -> ImMessageManager.getInstance().queryUnsentMessages(1, me.getId(), friend.id).size() == 1, 10000));
        shadowOf(net).setActiveNetworkInfo(online);
        assertTrue(AppHost.until(ChatJobsTest::isConnected, 10000));

        // the inbox drops a conversation once it is opened; the friend's next message brings it back
        AppHost.top().finish();
        // The friend's message brings the conversation back into the inbox, whose first row is
        // then tapped.
        friend.send(1, me.getId(), 1, "back");
        assertTrue(AppHost.until(() -> AppHost.top() instanceof MessageActivity && AppHost.visibleTexts().contains("back"), 10000));
        AppHost.tap(((ListView) AppHost.top().findViewById(R.id.message_activity_message_list)).getChildAt(0));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof ChatActivity && AppHost.visibleTexts().contains("back"), 10000));
        // The still-unsent place's tag locates its status view in the reopened chat.
        String tag = ImMessageManager.getInstance().queryUnsentMessages(1, me.getId(), friend.id).get(0).getTag();
        ListView list = (ListView) AppHost.top().findViewById(R.id.chat_activity_dropdownlistview);
        // The reopened chat must list the queued place with its failed status view before it can
        // be sent again.
        assertTrue(AppHost.until(() -> list.findViewWithTag(tag + "_status") != null, 10000));
        AppHost.tap(list.findViewWithTag(tag + "_status"));
        TrendJobsTest.pressInDialog(DialogInterface.BUTTON_POSITIVE);
        // Sent again, the place reaches the friend with the name from the location shadow.
        assertEquals("Lake Road", Store.s(friend.attachment(), "name"));
    }

    /** A message to someone who is no longer a friend is refused by the chat server: the app says so and keeps it unsent. */
    @Test
    public void aMessageToAFormerFriendIsRefused() throws Exception {
        Main server = Main.start();
        UserEntity me = TestAccounts.signIn(server, "13900001671");
        Peer friend = Peer.signUp(server, "13900001672");
        befriend(server, me.getId(), friend.id);
        openChat(friend, 1, me.getId());
        // The friend removes the friendship through the api before the app sends, so the chat
        // server refuses the message.
        friend.api("delete_friend?id=" + me.getId());
        say("are you there?");
        String refused = RuntimeEnvironment.getApplication().getString(R.string.message_not_friend_error);
        assertTrue(AppHost.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The refused message stays in the unsent queue.
        assertEquals(1, ImMessageManager.getInstance().queryUnsentMessages(1, me.getId(), friend.id).size());
    }

    /** The microphone: a recording holds the word "voice". */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * After the shadow's own stop, writes "voice" to the output path; any write error is
         * rethrown unchecked so the test fails.
         */
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("voice".getBytes("UTF-8"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static byte[] get(OkHttpClient http, String url) throws Exception {
        // Returns the body bytes of a plain GET, used to compare uploaded files with what was
        // sent.
        return http.newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    /** The friend writes first, to the user (im type 1) or the group (2); the user opens the chat from the inbox and sees it. */
    static void openChat(Peer friend, int imType, String to) throws Exception {
        // The friend's "hello" is sent before launch, so the inbox holds exactly one conversation
        // to open.
        friend.send(imType, to, 1, "hello");
        AppHost.launch();
        openInbox();
        assertTrue(AppHost.until(() -> AppHost.top() instanceof MessageActivity
                && ((ListView) AppHost.top().findViewById(R.id.message_activity_message_list)).getCount() == 1, 10000));
        ListView inbox = (ListView) AppHost.top().findViewById(R.id.message_activity_message_list);
        AppHost.tap(inbox.getChildAt(0));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof ChatActivity && AppHost.visibleTexts().contains("hello"), 10000));
    }

    /** The device's GPS has a fix at the place. */
    static void locateAt(double latitude, double longitude) {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before a location is simulated, so the app can get the fix
        // from it.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf(gps).simulateLocation(here);
    }

    static void say(String text) throws Exception {
        ((EditText) AppHost.top().findViewById(R.id.chat_activity_edit_msg)).setText(text);
        AppHost.tap(AppHost.top().findViewById(R.id.chat_activity_button_send));
        // A short run lets the app process the send before the caller checks the result.
        AppHost.run(200);
    }

    static int unread(String conversation) {
        MessageEntity m = DataRepository.getInstance().getMessage(conversation);
        // 0 when no conversation is stored yet, so callers can poll before the first message
        // arrives.
        return m == null ? 0 : m.getCounts();
    }

    static void befriend(Main server, String a, String b) {
        // Stores one friends row in each direction, so each user has the other as a friend.
        for (String[] pair : new String[][] {{a, b}, {b, a}}) {
            JsonObject f = new JsonObject();
            f.addProperty("user_id", pair[0]);
            f.addProperty("friend_id", pair[1]);
            server.store.add("friends", f);
        }
    }

    /** A group of the owner with the members (the owner among them); returns its id. */
    static String group(Main server, String name, String owner, String... members) {
        JsonObject g = new JsonObject();
        g.addProperty("nickname", name);
        g.addProperty("user_id", owner);
        g.addProperty("logo_url", "");
        // The group's id comes from the stored group row; each listed member gets a members row,
        // the owner included when passed.
        String id = Store.s(server.store.add("groups", g), "id");
        for (String user : members) {
            JsonObject m = new JsonObject();
            m.addProperty("group_id", id);
            m.addProperty("user_id", user);
            server.store.add("members", m);
        }
        return id;
    }

    static void openInbox() throws Exception {
        AppCompatActivity main = (AppCompatActivity) AppHost.top();
        // Waits until the chat service is bound and connected before going to the inbox.
        AppHost.until(() -> ChatServiceManager.getInstance().getChatService() != null
                && isConnected(), 10000);
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_find));
        // A short run lets the find tab show before its message entry is tapped.
        AppHost.run(500);
        AppHost.tap(main.findViewById(R.id.find_fragment_message));
    }

    static boolean isConnected() {
        try {
            // Any exception, such as a call on a chat service not yet bound, counts as not
            // connected.
            return ChatServiceManager.getInstance().getChatService().isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /** The other user of a chat: an account of its own with a plain websocket client on the chat server. */
    static class Peer extends WebSocketClient {
        /**
         * Every text frame is parsed and queued here by onMessage on the websocket thread, and
         * drained by next on the test thread.
         */
        final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<JsonObject>();
        String id;
        String cookie;
        OkHttpClient http;
        /** The data of the last frame taken. */
        JsonObject last;

        Peer(URI uri) {
            super(uri, new Draft_17(), new HashMap<String, String>(), 0);
        }

        static Peer signUp(Main server, final String phone) throws Exception {
            // The jar collects the cookies set during sign-up; the last one becomes the session
            // cookie string, name=value.
            final List<Cookie> jar = new ArrayList<Cookie>();
            OkHttpClient http = TestAccounts.client(jar);
            JsonObject user = new JsonParser().parse(TestAccounts.signUp(http, server, phone, "secret")).getAsJsonObject();
            Peer peer = new Peer(new URI(server.chatUrl));
            peer.apiUrl = server.apiUrl;
            peer.http = http;
            peer.id = Store.s(user, "id");
            peer.cookie = jar.get(jar.size() - 1).name() + "=" + jar.get(jar.size() - 1).value();
            SSLContext tls = SSLContext.getInstance("TLS");
            // Init with nulls uses the default key and trust managers for the chat server's TLS
            // connection.
            tls.init(null, null, null);
            peer.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(tls));
            assertTrue(peer.connectBlocking());
            JsonObject login = new JsonObject();
            // A type 4 frame carries the session cookie; sign-up waits for a type 5 reply and
            // requires its status to be 1.
            login.addProperty("type", 4);
            login.addProperty("data", peer.cookie);
            peer.send(login.toString());
            assertEquals(1, Store.n(peer.next(5), "status"));
            return peer;
        }

        private static String get(OkHttpClient http, String url) throws Exception {
            return new String(ChatJobsTest.get(http, url), "UTF-8");
        }

        String apiUrl;

        /** Calls the api as this user. */
        String api(String call) throws Exception {
            // Calls go under apiUrl plus "/api/", for example "delete_friend?id=…" to end a
            // friendship.
            return get(http, apiUrl + "/api/" + call);
        }

        /** The content of the next chat message that reaches this user, read as the JSON of a picture, clip, file or place. */
        JsonObject attachment() throws Exception {
            // Takes the next type 8 frame and parses its data's content as JSON.
            return new JsonParser().parse(Store.s(next(8).getAsJsonObject("data"), "content")).getAsJsonObject();
        }

        /** Sends a chat message as this user. */
        void send(int imType, String to, int msgType, String content) {
            JsonObject data = new JsonObject();
            data.addProperty("send_id", id);
            data.addProperty("receive_id", to);
            data.addProperty("im_type", imType);
            data.addProperty("msg_type", msgType);
            data.addProperty("content", content);
            // A fresh tag from nanoTime gives each message its own tag.
            data.addProperty("tag", String.valueOf(System.nanoTime()));
            JsonObject frame = new JsonObject();
            frame.addProperty("type", 8);
            // The message data is nested as a JSON string, not an object.
            frame.addProperty("data", data.toString());
            send(frame.toString());
        }

        /** The next frame of the type that reaches this user, skipping others; waits up to 10 s while the app runs. */
        JsonObject next(int type) throws Exception {
            // Polls in 50 ms steps for up to 10 s; frames of other types are taken and dropped.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                JsonObject f = frames.poll(50, TimeUnit.MILLISECONDS);
                if (f != null && Store.n(f, "type") == type) {
                    // last is the data object when the frame has one, otherwise the whole frame.
                    last = f.has("data") && f.get("data").isJsonObject() ? f.getAsJsonObject("data") : f;
                    return f;
                }
                // While nothing arrives and an activity is up, the app's loop runs 50 ms so the
                // app can send what the test waits for.
                if (f == null && AppHost.top() != null) {
                    AppHost.run(50);
                }
            }
            throw new AssertionError("no frame of type " + type);
        }

        @Override
        public void onMessage(String text) {
            // The blocking queue passes each parsed frame from the websocket thread to the thread
            // that calls next.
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
