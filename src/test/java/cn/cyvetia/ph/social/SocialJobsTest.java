/*
 * Tests of the friend, inbox, notification, search and nearby screens. Each test starts a server,
 * seeds rows in its store and drives the app through AppHost. signIn makes the account the tests
 * treat as the app's own user. other signs up a separate account with its own OkHttpClient and
 * cookie list, so that account can call HTTP endpoints through call or talk over a websocket
 * through chat and say. befriend, notification and position write rows straight into the store
 * instead of going through the app. Waits poll with AppHost.until on the top activity or on the
 * visible texts, with timeouts in milliseconds.
 */
package cn.cyvetia.ph.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.trends.TrendJobsTest;
import cn.cyvetia.ph.users.MeJobsTest;
import cn.cyvetia.ph.users.UserSpaceActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.net.URI;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import in.srain.cube.views.ptr.PtrFrameLayout;

import okhttp3.Cookie;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SocialJobsTest {
    /** The friend list shows a friend; tapping the row opens the chat, the avatar opens the space. */
    @Test
    public void friendListOpensChatAndSpace() throws Exception {
        Main server = Main.start();
        UserEntity me = signIn(server, "13900150001", "u15a");
        Other friend = other(server, "13900150002", "u15b");
        // Friendship is stored in both directions before launch, so the friend list already holds
        // the friend.
        befriend(server, me.getId(), friend.id);
        AppHost.launch();
        openMessages();
        // The friend list is opened from the inbox's options menu.
        shadowOf(AppHost.top()).clickMenuItem(R.id.menu_message_activity_friend);
        AppHost.shown(FriendActivity.class, 10000);
        ListView list = (ListView) AppHost.top().findViewById(R.id.common_list_activity_list);
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("u15b"), 10000));

        // The only friend is child 0; tapping the row, not the avatar, opens the chat.
        AppHost.tap(list.getChildAt(0));
        AppHost.shown(ChatActivity.class, 10000);
        assertEquals(friend.id, AppHost.top().getIntent().getStringExtra("receive_id"));
        AppHost.top().finish();
        // Finishing the chat returns to the same FriendActivity, so the list reference taken
        // earlier is still valid.
        AppHost.shown(FriendActivity.class, 10000);
        // The avatar image inside the row opens the friend's space instead of the chat.
        AppHost.tap(list.getChildAt(0).findViewById(R.id.im_user_friend_list_item_image));
        AppHost.shown(UserSpaceActivity.class, 10000);
        assertEquals(friend.id, AppHost.top().getIntent().getStringExtra("id"));
    }

    /** Find a user by name, send a friend request with a message; in a friend's space, delete the friend. */
    @Test
    public void findUserRequestFriendshipAndDeleteAFriend() throws Exception {
        long t0 = System.currentTimeMillis();
        Main server = Main.start();
        UserEntity me = signIn(server, "13900150011", "u15c");
        Other wanted = other(server, "13900150012", "wanted15");
        Other old = other(server, "13900150013", "old15");
        befriend(server, me.getId(), old.id);
        AppHost.launch();
        openMessages();
        AppHost.tap(AppHost.top().findViewById(R.id.message_activity_empty_button));
        AppHost.shown(FriendAddActivity.class, 10000);
        Activity add = AppHost.top();
        // the screen's first list loads before the search, which a refresh still winding down would ignore
        assertTrue(TrendJobsTest.settled(add.findViewById(R.id.friend_add_activity_list_container)));
        ((EditText) add.findViewById(R.id.friend_add_activity_text)).setText("wanted");
        AppHost.tap(add.findViewById(R.id.friend_add_activity_search));
        ListView list = (ListView) add.findViewById(R.id.friend_add_activity_list);
        // The search must narrow the list to the matching user and leave out the existing friend.
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("wanted15")
                && !AppHost.visibleTexts().contains("old15"), 10000));

        AppHost.tap(list.getChildAt(0));
        AppHost.shown(UserSpaceActivity.class, 10000);
        View button = AppHost.top().findViewById(R.id.user_space_activity_add_friend);
        // The button is tapped only once it is enabled.
        assertTrue(AppHost.until(() -> button.isEnabled(), 10000));
        AppHost.tap(button);
        // The request message goes into the first EditText of the dialog that just opened.
        MeJobsTest.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class)
                .setText("hello from u15c");
        TrendJobsTest.pressInDialog(DialogInterface.BUTTON_POSITIVE);
        // The request is written asynchronously, so the test polls for a row whose apply_id is the
        // requester's id.
        assertTrue(AppHost.until(() -> server.store.first("applys", "apply_id", me.getId()) != null, 10000));
        JsonObject apply = server.store.first("applys", "apply_id", me.getId());
        // user_id holds the user the request was sent to.
        assertEquals(wanted.id, Store.s(apply, "user_id"));
        assertEquals("hello from u15c", Store.s(apply, "apply_desc"));

        AppHost.top().finish();
        // Closing the space returns to the same add screen, so `add` and `list` still refer to
        // live views.
        assertTrue(AppHost.until(() -> AppHost.top() == add, 10000));
        // Settles again before the second search for the same reason as the first.
        assertTrue(TrendJobsTest.settled(add.findViewById(R.id.friend_add_activity_list_container)));
        ((EditText) add.findViewById(R.id.friend_add_activity_text)).setText("old15");
        AppHost.tap(add.findViewById(R.id.friend_add_activity_search));
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("old15")
                && !AppHost.visibleTexts().contains("wanted15"), 10000));
        AppHost.tap(list.getChildAt(0));
        AppHost.shown(UserSpaceActivity.class, 10000);
        assertEquals(old.id, AppHost.top().getIntent().getStringExtra("id"));
        TextView friendButton = (TextView) AppHost.top().findViewById(R.id.user_space_activity_add_friend);
        // The button's label differs from the add label only once the space has loaded the
        // friendship. Deleting needs that state.
        assertTrue(AppHost.until(() -> !AppHost.top().getString(R.string.friend_add_label)
                .equals(friendButton.getText().toString()) && friendButton.isEnabled(), 10000));
        AppHost.tap(friendButton);
        TrendJobsTest.pressInDialog(DialogInterface.BUTTON_POSITIVE);
        // The friendship is gone from the store, and the button then goes back to the add label.
        assertTrue(AppHost.until(() -> !server.store.friends(me.getId(), old.id), 10000));
        assertTrue(AppHost.until(() -> AppHost.top().getString(R.string.friend_add_label)
                .equals(friendButton.getText().toString()), 10000));
    }

    /** A friend request and a group-join request are accepted; both sides then see the friendship or membership. */
    @Test
    public void acceptFriendAndGroupApplications() throws Exception {
        Main server = Main.start();
        UserEntity me = signIn(server, "13900150021", "u15d");
        Other asker = other(server, "13900150022", "asker15");
        Other joiner = other(server, "13900150023", "joiner15");
        JsonObject group = new JsonObject();
        group.addProperty("user_id", me.getId());
        group.addProperty("nickname", "club15");
        server.store.add("groups", group);
        String groupId = Store.s(group, "id");
        // The asker sends a request to the app's user through HTTP, with the asker's own cookies.
        call(asker.http, server.apiUrl + "/api/apply_friend?apply_type=1&target_id=" + me.getId() + "&apply_desc=hi15");
        // The joiner's request also carries the id of the group the app's user owns.
        call(joiner.http, server.apiUrl + "/api/apply_friend?apply_type=2&group_id=" + groupId + "&target_id="
                + me.getId() + "&apply_desc=let15");
        AppHost.launch();
        openMessages();
        // The inbox line joins the joiner's nickname and the group name. Waiting for it means the
        // requests have loaded.
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("joiner15 申请加入群 club15"), 10000));
        ListView inbox = (ListView) AppHost.top().findViewById(R.id.message_activity_message_list);
        AppHost.tap(inbox.getChildAt(0));
        AppHost.shown(FriendApplyActivity.class, 10000);
        ListView list = (ListView) AppHost.top().findViewById(R.id.common_list_activity_list);
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().containsAll(java.util.Arrays.asList("hi15", "let15")), 10000));
        // Both requests are in the list, so the action of row 0 and of row 1 are each tapped once.
        for (int i = 0; i < 2; i++) {
            AppHost.tap(list.getChildAt(i).findViewById(R.id.im_apply_friend_list_item_action));
        }
        // Accepting is checked in the store: the friendship for the asker and the membership for
        // the joiner.
        assertTrue(AppHost.until(() -> server.store.friends(me.getId(), asker.id) && server.store.member(groupId, joiner.id), 10000));
        // The id is quoted so that it cannot match part of a longer id.
        assertTrue(call(asker.http, server.apiUrl + "/api/user_friends").contains("\"" + me.getId() + "\""));
        assertTrue(call(joiner.http, server.apiUrl + "/api/user_groups").contains("club15"));

        AppHost.top().finish();
        AppHost.shown(MessageActivity.class, 10000);
        shadowOf(AppHost.top()).clickMenuItem(R.id.menu_message_activity_friend);
        // After accepting, the asker must appear in the app user's friend list.
        assertTrue(AppHost.until(() -> AppHost.top() instanceof FriendActivity && AppHost.visibleTexts().contains("asker15"), 10000));
    }

    /** The notifications list shows the server's notifications; tapping one opens what it points to. */
    @Test
    public void notificationOpensWhatItPointsTo() throws Exception {
        Main server = Main.start();
        // With this action type and page, the tap is expected to open WebActivity with the full
        // mobile URL.
        notification(server, signIn(server, "13900150031", "u15e"), "news15", "read the page15", 2, "/page15");
        tapNotification("read the page15");
        AppHost.shown(cn.cyvetia.ph.WebActivity.class, 10000);
        assertEquals(server.mobileUrl + "/page15", AppHost.top().getIntent().getStringExtra("url"));
    }

    /** Without the stock browser, tapping a notification that links to a page opens it in the browser the device has. */
    @Test
    public void notificationLinkOpensInAnyBrowser() throws Exception {
        Main server = Main.start();
        // With this action type, the tap is expected to leave the app as a view intent.
        notification(server, signIn(server, "13900150035", "u15k"), "link15", "open the link15", 1, "/page16");
        Application app = RuntimeEnvironment.getApplication();
        // With activity checks on, Robolectric fails a start for any intent that no activity
        // resolves. So the test needs the browser registered below.
        shadowOf(app).checkActivities(true);
        // A browser activity is registered with a VIEW filter for http and https, so the link
        // resolves only to it.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        tapNotification("open the link15");
        assertTrue(AppHost.until(() -> !AppHost.outside.isEmpty(), 10000));
        Intent view = AppHost.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.mobileUrl + "/page16", view.getDataString());
        // The recorded intent must resolve to the registered browser.
        assertEquals(browser.getClassName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
    }

    /** A search word that is no valid name is refused with a message, and the list keeps what it showed. */
    @Test
    public void invalidSearchWordIsRefused() throws Exception {
        Main server = Main.start();
        signIn(server, "13900150041", "u15f");
        other(server, "13900150042", "someone15");
        AppHost.launch();
        openMessages();
        AppHost.tap(AppHost.top().findViewById(R.id.message_activity_empty_button));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof FriendAddActivity
                && AppHost.visibleTexts().contains("someone15"), 10000));
        Activity add = AppHost.top();
        ((EditText) add.findViewById(R.id.friend_add_activity_text)).setText("x");
        AppHost.tap(add.findViewById(R.id.friend_add_activity_search));
        AppHost.run(500);
        // The refusal shows the nickname error string as a toast.
        assertEquals(add.getString(R.string.register_nickname_error), ShadowToast.getTextOfLatestToast());
        // The list still shows the user loaded before the refused search.
        assertTrue(AppHost.visibleTexts().contains("someone15"));
    }

    /**
     * A friend's messages make a conversation in the inbox with its last message and unread count,
     * live; the find tab's badge follows; tapping the conversation opens the chat and deletes it from the list.
     */
    @Test
    public void inboxKeepsConversationsLive() throws Exception {
        Main server = Main.start();
        UserEntity me = signIn(server, "13900150051", "u15g");
        Other friend = other(server, "13900150052", "talker15");
        befriend(server, me.getId(), friend.id);
        Activity main = AppHost.launch().get();
        // Polls up to 100 times, 100 ms each, for the app's chat connection, so messages sent
        // below arrive while it is connected.
        for (int i = 0; i < 100 && !ChatServiceManager.getInstance().getChatService().isConnected(); i++) {
            AppHost.run(100);
        }
        openMessages();
        Activity inbox = AppHost.top();
        // The queue is shared with the socket's callbacks. chat and say read each reply from it in
        // order.
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocketClient socket = chat(server, friend, frames);
        say(socket, frames, me.getId(), "hello15");
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().containsAll(java.util.Arrays.asList("talker15", "hello15")), 10000));
        ListView list = (ListView) inbox.findViewById(R.id.message_activity_message_list);
        // The first row is the friend's conversation; its unread count starts at 1.
        TextView count = (TextView) list.getChildAt(0).findViewById(R.id.message_list_item_counts);
        assertEquals("1", count.getText().toString());
        say(socket, frames, me.getId(), "again15");
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("again15") && "2".equals(((TextView) list.getChildAt(0)
                .findViewById(R.id.message_list_item_counts)).getText().toString()), 10000));

        // Closing the inbox returns to main. There the badge must show both unread messages.
        inbox.finish();
        TextView badge = (TextView) main.findViewById(R.id.find_fragment_message_counts);
        assertTrue(AppHost.until(() -> AppHost.top() == main && badge.isShown() && "2".equals(badge.getText().toString()), 10000));
        say(socket, frames, me.getId(), "third15");
        // A message that arrives while main is on top raises the badge to 3.
        assertTrue(AppHost.until(() -> "3".equals(badge.getText().toString()), 10000));

        AppHost.tap(main.findViewById(R.id.find_fragment_message));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof MessageActivity && AppHost.visibleTexts().contains("third15"), 10000));
        ListView again = (ListView) AppHost.top().findViewById(R.id.message_activity_message_list);
        AppHost.tap(again.getChildAt(0));
        AppHost.shown(ChatActivity.class, 10000);
        assertEquals(friend.id, AppHost.top().getIntent().getStringExtra("receive_id"));
        AppHost.top().finish();
        // Once the conversation has been opened, it must be gone from the inbox.
        assertTrue(AppHost.until(() -> AppHost.top() instanceof MessageActivity && !AppHost.visibleTexts().contains("talker15"), 10000));
        AppHost.top().finish();
        // With no conversation left, the badge is hidden.
        assertTrue(AppHost.until(() -> AppHost.top() == main && !badge.isShown(), 10000));
        socket.close();
    }

    /** Nearby people from the location fix and the stored positions, narrowed by the chosen radius. */
    @Test
    public void nearbyPeopleWithinTheChosenRadius() throws Exception {
        Main server = Main.start();
        signIn(server, "13900150061", "u15h");
        // The fix is at latitude 39.90 on the same meridian. About 111 km per degree puts near15
        // about 1.1 km away and far15 about 5.6 km away.
        position(server, other(server, "13900150062", "near15").id, 39.91);
        position(server, other(server, "13900150063", "far15").id, 39.95);
        Application app = RuntimeEnvironment.getApplication();
        // Permission, an enabled GPS provider and a simulated fix are set before launch, so the
        // app finds a location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.90);
        fix.setLongitude(116.40);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        Activity main = AppHost.launch().get();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_find));
        // Gives the find tab 300 ms to show before its entry is tapped.
        AppHost.run(300);
        AppHost.tap(main.findViewById(R.id.find_fragment_nearby_people));
        AppHost.shown(NearPeopleActivity.class, 10000);
        // The list takes a new radius once its pull header has closed after the first load, as a person sees it.
        final View content = ((PtrFrameLayout) AppHost.top().findViewById(R.id.common_list_activity_list_container))
                .getContentView();
        assertTrue(AppHost.until(() -> content.getTop() == 0
                && AppHost.visibleTexts().containsAll(java.util.Arrays.asList("near15", "far15")), 10000));

        shadowOf(AppHost.top()).clickMenuItem(R.id.menu_filter);
        AppHost.run(300);
        // Label 1 of the distance array is looked up in the filter dialog. From the distances
        // above, it must lie between about 1.1 km and 5.6 km.
        View three = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                AppHost.top().getResources().getStringArray(R.array.distance_label)[1]);
        // The label's parent, its row, is tapped rather than the label itself.
        AppHost.tap((View) three.getParent());
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("near15") && !AppHost.visibleTexts().contains("far15"), 10000));
    }

    // ---- helpers

    /** A notification for the user whose action (action_type) points at the page of the server's mobile site. */
    static void notification(Main server, UserEntity me, String name, String content, int actionType, String page) {
        // The row belongs to the given user, and its action1 holds the full URL of the page on the
        // mobile site.
        JsonObject row = new JsonObject();
        row.addProperty("user_id", me.getId());
        row.addProperty("name", name);
        row.addProperty("content", content);
        row.addProperty("time1", Store.now());
        row.addProperty("content_type", 1);
        row.addProperty("action_type", actionType);
        row.addProperty("action1", "{\"url\":\"" + server.mobileUrl + page + "\"}");
        server.store.add("notifys", row);
    }

    /** Starts the app, opens the notifications from the inbox's menu and taps the first once it shows this content. */
    static void tapNotification(String content) throws Exception {
        AppHost.launch();
        openMessages();
        shadowOf(AppHost.top()).clickMenuItem(R.id.menu_message_activity_notify);
        AppHost.shown(NotifyActivity.class, 10000);
        // Callers seed one notification, so the first child is the one to tap.
        ListView list = (ListView) AppHost.top().findViewById(R.id.common_no_line_list_activity_list);
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains(content), 10000));
        AppHost.tap(list.getChildAt(0));
    }

    /** A stored position for the user, at the given latitude on the fix's meridian. */
    static void position(Main server, String user, double latitude) {
        // Latitude is the only varying value; the longitude equals the fix's, so distance depends
        // on latitude alone.
        JsonObject gps = new JsonObject();
        gps.addProperty("user_id", user);
        gps.addProperty("fit_item", 0);
        gps.addProperty("longitude", 116.40);
        gps.addProperty("latitude", latitude);
        gps.addProperty("address", "street15");
        gps.addProperty("update_time", Store.now());
        server.store.add("gps", gps);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text; it returns null
     * if none matches. For a view that is not a ViewGroup, the loop ends at once.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The other user's chat socket, logged in with its session; the frames it receives go to the queue. */
    static WebSocketClient chat(Main server, Other other, final BlockingQueue<String> frames) throws Exception {
        // onOpen puts the marker "open" in the queue, so the connect below can be awaited with a
        // poll.
        WebSocketClient socket = new WebSocketClient(new URI(server.chatUrl)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                frames.add("open");
            }

            @Override
            public void onMessage(String text) {
                frames.add(text);
            }

            // Close and error add nothing to the queue. A waiting poll then returns null after 10
            // s, and the test fails.
            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        // A TLS context initialised with the default key managers, trust managers and random is
        // used for the socket.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, null, null);
        socket.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(tls));
        socket.connect();
        // Waits up to 10 s for the open marker before the login is sent.
        assertEquals("open", frames.poll(10, TimeUnit.SECONDS));
        // The cookies become one header-style string, name=value pairs each followed by "; ".
        StringBuilder cookie = new StringBuilder();
        for (Cookie c : other.cookies) {
            cookie.append(c.name()).append('=').append(c.value()).append("; ");
        }
        JsonObject login = new JsonObject();
        // The login frame carries that cookie string. The next frame must contain "type":5 before
        // the socket is returned.
        login.addProperty("type", 4);
        login.addProperty("data", cookie.toString());
        socket.send(login.toString());
        assertTrue(frames.poll(10, TimeUnit.SECONDS).contains("\"type\":5"));
        return socket;
    }

    /** Sends a text message to the user and waits for the server's answer. */
    static void say(WebSocketClient socket, BlockingQueue<String> frames, String to, String text) throws Exception {
        // The message is serialised as a string and placed in the frame's data field. The tag
        // repeats the text.
        JsonObject message = new JsonObject();
        message.addProperty("im_type", 1);
        message.addProperty("msg_type", 1);
        message.addProperty("receive_id", to);
        message.addProperty("content", text);
        message.addProperty("tag", text);
        JsonObject frame = new JsonObject();
        frame.addProperty("type", 8);
        frame.addProperty("data", message.toString());
        socket.send(frame.toString());
        // The next frame must contain "status":1. Any other frame arriving first fails the test.
        assertTrue(frames.poll(10, TimeUnit.SECONDS).contains("\"status\":1"));
    }

    /** Signs the app's user in (TestAccounts.signIn) with this name as username and nickname, which the tests look for. */
    static UserEntity signIn(Main server, String phone, String name) throws Exception {
        UserEntity user = TestAccounts.signIn(server, phone);
        // The user row is found by phone number, and both username and nickname are set so that
        // tests can look for the name.
        server.store.first("users", "_phone", phone).addProperty("username", name);
        server.store.first("users", "_phone", phone).addProperty("nickname", name);
        return user;
    }

    static void befriend(Main server, String a, String b) {
        // Two rows are written, one for each direction of the friendship.
        for (String[] pair : new String[][] {{a, b}, {b, a}}) {
            JsonObject f = new JsonObject();
            f.addProperty("user_id", pair[0]);
            f.addProperty("friend_id", pair[1]);
            f.addProperty("time1", Store.now());
            server.store.add("friends", f);
        }
    }

    /** From the find tab, the messages entry opens the inbox. */
    static void openMessages() throws Exception {
        // The main activity is captured before the taps, since the find tab and its message entry
        // belong to it.
        Activity main = AppHost.top();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_find));
        // Gives the find tab 300 ms to show before its entry is tapped.
        AppHost.run(300);
        AppHost.tap(main.findViewById(R.id.find_fragment_message));
        AppHost.shown(MessageActivity.class, 10000);
    }

    /** A second user, signed up on the stand-in with its own cookies, as another phone would be. */
    static final class Other {
        /**
         * Client built over the cookie list below, used for this user's HTTP calls.
         */
        final OkHttpClient http;
        final String id;
        /**
         * The list passed to TestAccounts.client. chat reads it for the socket login.
         */
        final List<Cookie> cookies;

        Other(OkHttpClient http, String id, List<Cookie> cookies) {
            this.http = http;
            this.id = id;
            this.cookies = cookies;
        }
    }

    /**
     * Signs up with a fixed password, takes the id from the parsed response and sets username and
     * nickname on the stored row.
     */
    static Other other(Main server, String phone, String name) throws Exception {
        final List<Cookie> jar = new ArrayList<>();
        OkHttpClient http = TestAccounts.client(jar);
        JsonObject user = new JsonParser().parse(TestAccounts.signUp(http, server, phone, "secret15")).getAsJsonObject();
        server.store.first("users", "_phone", phone).addProperty("username", name);
        server.store.first("users", "_phone", phone).addProperty("nickname", name);
        return new Other(http, Store.s(user, "id"), jar);
    }

    static String call(OkHttpClient http, String url) throws Exception {
        // Blocking call that returns the body as a string; the status code is not checked.
        return http.newCall(new Request.Builder().url(url).build()).execute().body().string();
    }
}
