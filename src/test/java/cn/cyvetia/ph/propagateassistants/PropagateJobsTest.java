package cn.cyvetia.ph.propagateassistants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.ph.R;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

import standin.host.AppHost;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PropagateJobsTest {

    /** Signs up and saves a user with a username, and gives them coins; returns their store row. */
    private static JsonObject user(Main server, String phone, long coin) throws Exception {
        UserEntity user = new Gson().fromJson(TestAccounts.signUp(server, phone, "secret12"), UserEntity.class);
        JsonObject row = server.store.first("users", "_phone", phone);
        row.addProperty("username", "u" + phone);
        row.addProperty("coin", coin);
        UserApi.getInstance().saveUser(user);
        return row;
    }

    /** A task of another user's, paying the given coins for each share. */
    private static JsonObject task(Main server, String name, long coin, long limit) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("url", "http://example.com/" + name);
        p.addProperty("image_url", "");
        p.addProperty("desc1", "desc");
        p.addProperty("content", "content of " + name);
        p.addProperty("coin", coin);
        p.addProperty("limit1", limit);
        p.addProperty("interval1", 60);
        p.addProperty("closed", 0);
        p.addProperty("paused", 0);
        p.addProperty("create_type", 2);
        p.addProperty("act_id", "1");
        p.addProperty("belong_id", "1");
        p.addProperty("time1", Store.now());
        return server.store.add("propagates", p);
    }

    /** Opens the find tab's propagate assistants screen from the app's start. */
    private static PropagateAssistantActivity openAssistants() throws Exception {
        Activity main = AppHost.launch().get();
        assertTrue(main.findViewById(R.id.main_activity_tabbar_find).requestFocus());
        AppHost.run(500);
        main.findViewById(R.id.find_fragment_propagate_assistant).performClick();
        assertTrue(AppHost.until(() -> AppHost.top() instanceof PropagateAssistantActivity, 5000));
        return (PropagateAssistantActivity) AppHost.top();
    }


    /** A share record of the task by the user. */
    private static void record(Main server, JsonObject task, String userId, String desc) {
        JsonObject rec = new JsonObject();
        rec.addProperty("propagate_id", Store.s(task, "id"));
        rec.addProperty("user_id", userId);
        rec.addProperty("coin", Store.n(task, "coin"));
        rec.addProperty("desc1", desc);
        rec.addProperty("time1", Store.now());
        server.store.add("records", rec);
    }

    /** Opens the screen the assistants screen's menu item leads to. */
    private static Activity openFromMenu(int item, Class<? extends Activity> screen) throws Exception {
        PropagateAssistantActivity list = openAssistants();
        assertTrue(shadowOf(list).clickMenuItem(item));
        assertTrue(AppHost.until(() -> screen.isInstance(AppHost.top()), 5000));
        return AppHost.top();
    }

    /** The first row of the list the screen shows, once it is laid out. */
    private static android.view.View firstRow(Activity activity, int listId) throws Exception {
        ListView list = (ListView) activity.findViewById(listId);
        assertTrue(AppHost.until(() -> list.getChildCount() > 0, 5000));
        return list.getChildAt(0);
    }

    /** Goes back from the top screen and waits for the one below to show. */
    private static void back(Activity below) throws Exception {
        AppHost.top().onBackPressed();
        assertTrue(AppHost.until(() -> AppHost.top() == below, 5000));
    }

    private static void clickRow(Activity activity, int listId, int position) throws Exception {
        ListView list = (ListView) activity.findViewById(listId);
        assertTrue(AppHost.until(() -> list.getAdapter().getCount() > position, 5000));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Job 47: browse the tasks, open one and share it: the share is recorded and its coins credited once. */
    @Test
    public void shareATaskRecordsItAndCreditsItsCoinsOnce() throws Exception {
        Main server = Main.start();
        JsonObject me = user(server, "13900004701", 5);
        JsonObject p = task(server, "spread47", 3, 10);
        PropagateAssistantActivity list = openAssistants();
        clickRow(list, R.id.common_no_line_list_activity_list, 0);
        assertTrue(AppHost.until(() -> AppHost.top() instanceof PropagateAssistantItemActivity, 5000));
        Activity item = AppHost.top();
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("spread47"), 5000));
        item.findViewById(R.id.propagate_assistant_item_activity_listview_header_propagate).performClick();
        AppHost.run(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(200);
        AlertDialog platforms = (AlertDialog) ShadowDialog.getLatestDialog();
        platforms.getListView().performItemClick(null, 1, 1);
        assertTrue(AppHost.until(() -> server.store.count("records", "propagate_id", Store.s(p, "id")) > 0, 5000));
        AppHost.run(500);
        assertEquals(1, server.store.count("records", "propagate_id", Store.s(p, "id")));
        assertEquals(8, Store.n(me, "coin"));
    }

    /** Job 49: my tasks: the members and records of one, then closing it, which returns the unearned coins. */
    @Test
    public void myTaskShowsItsMembersAndRecordsAndCloses() throws Exception {
        Main server = Main.start();
        JsonObject me = user(server, "13900004901", 0);
        JsonObject p = task(server, "mine49", 2, 5);
        p.addProperty("act_id", Store.s(me, "id"));
        p.addProperty("belong_id", Store.s(me, "id"));
        record(server, p, "1", "shared49");
        Activity mine = openFromMenu(R.id.menu_propagate_assistant_mine, MyPropagateAssistantActivity.class);
        android.view.View row = firstRow(mine, R.id.common_no_line_list_activity_list);
        row.findViewById(R.id.my_propagate_assistant_list_item_handler).performClick();
        row.findViewById(R.id.my_propagate_assistant_list_item_handler_panel_user_button).performClick();
        assertTrue(AppHost.until(() -> AppHost.top() instanceof PropagateAssistantMemberActivity
                && AppHost.visibleTexts().contains("教练小林"), 5000));
        back(mine);
        row.findViewById(R.id.my_propagate_assistant_list_item_handler_panel_record_button).performClick();
        assertTrue(AppHost.until(() -> AppHost.top() instanceof PropagateAssistantRecordActivity
                && AppHost.visibleTexts().contains("shared49"), 5000));
        back(mine);
        row.findViewById(R.id.my_propagate_assistant_list_item_handler_panel_close_button).performClick();
        AppHost.run(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.until(() -> Store.n(p, "closed") == 1, 5000));
        assertEquals(8, Store.n(me, "coin"));
    }

    /** Job 50: the tasks I took part in, and my records of one. */
    @Test
    public void attendedTasksShowMyRecords() throws Exception {
        Main server = Main.start();
        JsonObject me = user(server, "13900005001", 0);
        JsonObject p = task(server, "joined50", 4, 5);
        record(server, p, Store.s(me, "id"), "mine50");
        record(server, p, "1", "other50");
        Activity attended = openFromMenu(R.id.menu_propagate_assistant_attended,
                MyAttendPropagateAssistantActivity.class);
        android.view.View row = firstRow(attended, R.id.common_no_line_list_activity_list);
        assertTrue(AppHost.visibleTexts().contains("joined50"));
        row.findViewById(R.id.my_attend_propagate_assistant_list_item_handler).performClick();
        row.findViewById(R.id.my_attend_propagate_assistant_list_item_handler_panel_record_button).performClick();
        assertTrue(AppHost.until(() -> AppHost.top() instanceof MyPropagateAssistantRecordActivity
                && AppHost.visibleTexts().contains("mine50"), 5000));
        assertTrue(!AppHost.visibleTexts().contains("other50"));
    }
}
