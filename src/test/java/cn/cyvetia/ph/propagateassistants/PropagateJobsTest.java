/*
 * Tests the propagate assistant screens of the find tab against a locally started server whose
 * store each test seeds and inspects. The four cases cover sharing another user's task, issuing a
 * task with an uploaded image, managing one's own task, and listing tasks one took part in.
 * Private helpers write store rows directly (a user's coins, a task, a share record) and open
 * screens either from the find tab or from the assistants screen's menu. The list helpers wait for
 * rows to be laid out before tapping them. Coin balances are read back from the row objects the
 * store returned, so each closing coin check expects the server's changes to show in those rows.
 */
package cn.cyvetia.ph.propagateassistants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.api.TestMedia;
import cn.cyvetia.entities.PropagateAssistantEntity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.trends.TrendJobsTest;
import cn.mivolia.mediapicker.activities.MediaPickerActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

import standin.host.AppHost;
import standin.host.MediaProvider;
import standin.server.Main;
import standin.server.Store;

/**
 * Every test seeds the store before opening a screen, so the lists load the seeded rows when they
 * appear.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PropagateJobsTest {

    /** Signs up and saves a user with a username, and gives them coins; returns their store row. */
    private static JsonObject user(Main server, String phone, long coin) throws Exception {
        // Signing in first creates the account, so the store holds a users row for the phone
        // before it is looked up.
        TestAccounts.signIn(server, phone);
        JsonObject row = server.store.first("users", "_phone", phone);
        // The balance is set on the row the store returned, for example 5 coins in the sharing
        // test.
        row.addProperty("coin", coin);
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
        // act_id and belong_id of "1" tie the task to user "1", which makes it another user's
        // task; the own-task test overrides both with its own id.
        p.addProperty("create_type", 2);
        p.addProperty("act_id", "1");
        p.addProperty("belong_id", "1");
        p.addProperty("time1", Store.now());
        // Returns the stored row itself, which tests later read or change, such as the closed flag
        // or the owner ids.
        return server.store.add("propagates", p);
    }

    /** Opens the find tab's propagate assistants screen from the app's start. */
    private static PropagateAssistantActivity openAssistants() throws Exception {
        Activity main = AppHost.launch().get();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_find));
        // A short run lets the find tab show before its propagate assistant entry is tapped.
        AppHost.run(500);
        AppHost.tap(main.findViewById(R.id.find_fragment_propagate_assistant));
        return AppHost.shown(PropagateAssistantActivity.class, 15000);
    }


    /** A share record of the task by the user. */
    private static void record(Main server, JsonObject task, String userId, String desc) {
        JsonObject rec = new JsonObject();
        // The record points at the task by id and copies the task's per-share coins, so each
        // record counts as one paid share.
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
        // clickMenuItem reports whether the item was handled; asserting it makes a missing menu
        // item fail here rather than in the wait below.
        assertTrue(shadowOf(list).clickMenuItem(item));
        return AppHost.shown(screen, 15000);
    }

    /** The first row of the list the screen shows, once it is laid out (the list's load-more footer is no row). */
    private static android.view.View firstRow(Activity activity, int listId) throws Exception {
        ListView list = (ListView) activity.findViewById(listId);
        // The child count includes the footer, so the list is ready only once it has more children
        // than footers; child 0 is then the first row.
        assertTrue(AppHost.until(() -> list.getChildCount() > list.getFooterViewsCount(), 15000));
        return list.getChildAt(0);
    }

    /** Goes back from the top screen and waits for the one below to show. */
    private static void back(Activity below) throws Exception {
        AppHost.top().onBackPressed();
        // Compares identity, so the wait ends only when the given activity itself is on top again.
        assertTrue(AppHost.until(() -> AppHost.top() == below, 15000));
    }

    /** Taps the row of the list that shows the named task, scrolled into view. */
    private static void clickTask(Activity activity, int listId, String name) throws Exception {
        ListView list = (ListView) activity.findViewById(listId);
        // A one-element array lets the lambda pass the found position out.
        int[] row = {-1};
        assertTrue(AppHost.until(() -> {
            // Searches adapter items rather than views, since the task's row may be off screen;
            // only PropagateAssistantEntity items with that name count.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof PropagateAssistantEntity && name.equals(((PropagateAssistantEntity) item).getName())) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        }, 15000));
        // After scrolling to the row, its child index is its position minus the first visible
        // position; row 12 with row 10 first visible is child 2.
        list.setSelection(row[0]);
        AppHost.run(300);
        AppHost.tap(list.getChildAt(row[0] - list.getFirstVisiblePosition()));
    }

    /** Browse the tasks, open one and share it: the share is recorded and its coins credited once. */
    @Test
    public void shareATaskRecordsItAndCreditsItsCoinsOnce() throws Exception {
        Main server = Main.start();
        // The user holds 5 coins and the task pays 3 per share, so one credited share leaves 8.
        JsonObject me = user(server, "13900004701", 5);
        JsonObject p = task(server, "spread47", 3, 10);
        PropagateAssistantActivity list = openAssistants();
        clickTask(list, R.id.common_no_line_list_activity_list, "spread47");
        Activity item = AppHost.shown(PropagateAssistantItemActivity.class, 15000);
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("spread47"), 15000));
        // Sharing from the item header asks for confirmation and then shows a dialog of share
        // choices, of which the second is picked.
        AppHost.tap(item.findViewById(R.id.propagate_assistant_item_activity_listview_header_propagate));
        AppHost.run(200);
        TrendJobsTest.pressInDialog(DialogInterface.BUTTON_POSITIVE);
        AppHost.run(200);
        TrendJobsTest.pickInDialog(1);
        // The wait ends on the first record; the extra run and the exact count of 1 then catch a
        // second record made by the same share.
        assertTrue(AppHost.until(() -> server.store.count("records", "propagate_id", Store.s(p, "id")) > 0, 15000));
        AppHost.run(500);
        assertEquals(1, server.store.count("records", "propagate_id", Store.s(p, "id")));
        // 5 held plus 3 for the one share gives 8.
        assertEquals(8, Store.n(me, "coin"));
    }

    /** Issue a task with an uploaded image, paying its coins; a task costing more coins than held is refused. */
    @Test
    public void issueATaskWithAnImagePaysItsCoins() throws Exception {
        Main server = Main.start();
        // With 50 coins, the issue screen's coin hint must show that balance.
        JsonObject me = user(server, "13900004801", 50);
        TestMedia.install();
        // The media provider holds one 8 by 8 transparent PNG, which becomes the only picture in
        // the picker's grid.
        MediaProvider.add(1, TestMedia.png(File.createTempFile("cover", ".png"), 8, 8, Color.TRANSPARENT));
        Activity issue = openFromMenu(R.id.menu_propagate_assistant_issue, PropagateAssistantIssueActivity.class);
        EditText coin = (EditText) issue.findViewById(R.id.propagate_assistant_issue_activity_coin);
        // The hint proves the screen has loaded the user's balance before the form is filled.
        assertTrue(AppHost.until(() -> "剩余50币".equals(String.valueOf(coin.getHint())), 15000));

        AppHost.tap(issue.findViewById(R.id.propagate_assistant_issue_activity_text_image_button));
        Activity picker = AppHost.shown(MediaPickerActivity.class, 15000);
        GridView grid = (GridView) picker.findViewById(R.id.mediapicker_activity_grid);
        assertTrue(AppHost.until(() -> grid.getChildCount() > 0, 15000));
        AppHost.tap(grid.getChildAt(0));
        // Finishing the picker returns to the issue screen, which then uploads the image.
        AppHost.tap(picker.findViewById(R.id.mediapicker_activity_done));
        assertTrue(AppHost.until(() -> AppHost.top() == issue, 15000));
        // The progress view is hidden once the image upload ends, so the task is issued only with
        // its image URL in place.
        assertTrue(AppHost.until(() -> issue.findViewById(R.id.propagate_assistant_issue_activity_text_image_process)
                .getVisibility() == android.view.View.GONE, 10000));

        TrendJobsTest.edit(issue, R.id.propagate_assistant_issue_activity_desc, "share it");
        TrendJobsTest.edit(issue, R.id.propagate_assistant_issue_activity_content, "the whole story");
        ((EditText) issue.findViewById(R.id.propagate_assistant_issue_activity_name)).setText("issued48");
        ((EditText) issue.findViewById(R.id.propagate_assistant_issue_activity_limit)).setText("10");
        // 6 coins a share with a limit of 10 costs 60, more than the 50 held, so the screen shows
        // "金币不足" (not enough coins) and nothing is stored.
        coin.setText("6");
        AppHost.tap(issue.findViewById(R.id.propagate_assistant_issue_activity_button_confirm));
        assertTrue(AppHost.until(() -> "金币不足".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(0, server.store.count("propagates", "name", "issued48"));

        // 4 coins a share with a limit of 10 costs 40, within the 50 held.
        coin.setText("4");
        AppHost.run(1100);
        AppHost.tap(issue.findViewById(R.id.propagate_assistant_issue_activity_button_confirm));
        // A successful issue finishes the screen, after which the task row is read from the store.
        assertTrue(AppHost.until(() -> issue.isFinishing(), 15000));
        JsonObject p = server.store.first("propagates", "name", "issued48");
        assertEquals("the whole story", Store.s(p, "content"));
        // The uploaded image is served under the server's files path, derived from the upload URL
        // by replacing "/upload" with "/files/".
        assertTrue(Store.s(p, "image_url").startsWith(server.uploadUrl.replace("/upload", "/files/")));
        // 50 held minus 4 times 10 leaves 10.
        assertEquals(10, Store.n(me, "coin"));
    }

    /** My tasks: the members and records of one, then closing it, which returns the unearned coins. */
    @Test
    public void myTaskShowsItsMembersAndRecordsAndCloses() throws Exception {
        Main server = Main.start();
        // The owner starts with no coins, so the balance after closing is exactly the refund.
        JsonObject me = user(server, "13900004901", 0);
        JsonObject p = task(server, "mine49", 2, 5);
        // Makes the user the task's owner, so it shows under my tasks.
        p.addProperty("act_id", Store.s(me, "id"));
        p.addProperty("belong_id", Store.s(me, "id"));
        // One share by user "1" is recorded; that user appears on the members screen and its
        // description on the records screen.
        record(server, p, "1", "shared49");
        Activity mine = openFromMenu(R.id.menu_propagate_assistant_mine, MyPropagateAssistantActivity.class);
        int list = R.id.common_no_line_list_activity_list;
        // Tapping the row's handler opens its panel of buttons, whose user button leads to the
        // members screen.
        AppHost.tap(firstRow(mine, list).findViewById(R.id.my_propagate_assistant_list_item_handler));
        AppHost.tap(firstRow(mine, list).findViewById(R.id.my_propagate_assistant_list_item_handler_panel_user_button));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof PropagateAssistantMemberActivity
                && AppHost.visibleTexts().contains("教练小林"), 15000));
        back(mine);
        // back on the list, whose rows may have been laid out anew: the row is looked at again
        AppHost.tap(firstRow(mine, list)
                .findViewById(R.id.my_propagate_assistant_list_item_handler_panel_record_button));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof PropagateAssistantRecordActivity
                && AppHost.visibleTexts().contains("shared49"), 15000));
        back(mine);
        AppHost.tap(firstRow(mine, list)
                .findViewById(R.id.my_propagate_assistant_list_item_handler_panel_close_button));
        AppHost.run(200);
        // Confirms the close dialog.
        TrendJobsTest.pressInDialog(DialogInterface.BUTTON_POSITIVE);
        // Closing sets the task row's closed flag to 1.
        assertTrue(AppHost.until(() -> Store.n(p, "closed") == 1, 15000));
        // The task budgets 5 shares at 2 coins, 10 in all; one share of 2 was paid, so 8 are
        // returned.
        assertEquals(8, Store.n(me, "coin"));
    }

    /** The tasks I took part in, and my records of one. */
    @Test
    public void attendedTasksShowMyRecords() throws Exception {
        Main server = Main.start();
        JsonObject me = user(server, "13900005001", 0);
        // Records by both this user and user "1" let the test check that only this user's own
        // records show.
        JsonObject p = task(server, "joined50", 4, 5);
        record(server, p, Store.s(me, "id"), "mine50");
        record(server, p, "1", "other50");
        Activity attended = openFromMenu(R.id.menu_propagate_assistant_attended,
                MyAttendPropagateAssistantActivity.class);
        // The task appears here because this user has a share record for it, though another user
        // owns it.
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("joined50"), 15000));
        int list = R.id.common_no_line_list_activity_list;
        // The handler opens the row's panel, whose record button leads to this user's records of
        // the task.
        AppHost.tap(firstRow(attended, list).findViewById(R.id.my_attend_propagate_assistant_list_item_handler));
        AppHost.tap(firstRow(attended, list)
                .findViewById(R.id.my_attend_propagate_assistant_list_item_handler_panel_record_button));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof MyPropagateAssistantRecordActivity
                && AppHost.visibleTexts().contains("mine50"), 15000));
        // The other user's record of the same task must not be listed.
        assertTrue(!AppHost.visibleTexts().contains("other50"));
    }
}
