/*
 * Drives the running app through the me tab against a server whose store the tests both seed and
 * inspect: profile editing, avatar upload via the media picker and an outside crop step, daily
 * check-in, the filtered list of my comments, and favorites. startOnMeTab signs in and opens the
 * tab that every test starts from. first and text locate views in dialogs and in the top activity.
 * subject and comment add rows straight into the store, and UserSpaceJobsTest reuses them. Each
 * test waits on the UI with until and then compares the server's rows with what is shown.
 */
package cn.cyvetia.ph.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.api.TestMedia;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.trends.TrendJobsTest;
import cn.cyvetia.ph.TextareaActivity;
import cn.cyvetia.ph.news.NewsHtmlActivity;
import cn.cyvetia.ph.subjects.SubjectItemActivity;
import cn.mivolia.mediapicker.activities.MediaPickerActivity;
import cn.mivolia.widgets.ProgressButton;
import cn.mivolia.widgets.flowlayout.TagFlowLayout;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import standin.host.AppHost;
import standin.host.MediaProvider;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeJobsTest {

    /** Signs up and signs in a user with a username, starts the app and opens the me tab. */
    public static MainActivity startOnMeTab(Main server, String phone) throws Exception {
        // The phone number picks the account, and each test uses its own number so their rows do
        // not mix.
        TestAccounts.signIn(server, phone);
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_mine));
        // Lets the tab's loading proceed before callers read its views.
        AppHost.run(500);
        return main;
    }

    /** The first view of the type in the view's tree. */
    public static <T extends View> T first(View view, Class<T> type) {
        // The search is depth-first and in child order, and the root itself counts, so a matching
        // root is returned at once.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Putting the ViewGroup test in the loop condition makes leaf views skip the loop and fall
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        // Null means no view of the type anywhere below, which the callers' later calls would turn
        // into a NullPointerException.
        return null;
    }

    /**
     * The lookup goes to whatever activity is on top at call time, so the same id can reach a
     * different screen after navigation; a view that is not a TextView fails the cast.
     */
    public static TextView text(int id) {
        return (TextView) AppHost.top().findViewById(id);
    }

    /** Edit my profile's nickname, sex and description; the server keeps them and the reopened screen shows them. */
    @Test
    public void editedProfileIsSavedAndShownAgain() throws Exception {
        Main server = Main.start();
        MainActivity main = startOnMeTab(server, "13900001401");
        AppHost.tap(main.findViewById(R.id.mine_fragment_header_layout_has_login));
        // Waiting for the scroll content to be shown, not just for the activity, ensures the
        // profile has loaded before its rows are tapped.
        assertTrue(AppHost.until(() -> AppHost.top() instanceof UserInfoActivity
                && AppHost.top().findViewById(R.id.user_info_activity_scroll_content).isShown(), 10000));

        AppHost.tap(AppHost.top().findViewById(R.id.user_info_relative_nickname));
        // The dialog opened by the tap on the nickname row is taken as the latest one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit field is found by type inside the dialog's decor view, because no id for it is
        // used here.
        EditText input = first(dialog.getWindow().getDecorView(), EditText.class);
        input.setText("Lantern");
        AppHost.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppHost.until(() -> "Lantern".equals(text(R.id.user_info_text_nickname).getText().toString()), 10000));

        AppHost.tap(AppHost.top().findViewById(R.id.user_info_relative_sex));
        // The choice at position 2 should come out as sex "2" on the server and as 女 on screen, as
        // the checks below show.
        TrendJobsTest.pickInDialog(2);
        assertTrue(AppHost.until(() -> "女".equals(text(R.id.user_info_text_sex).getText().toString()), 10000));

        AppHost.tap(AppHost.top().findViewById(R.id.user_info_relative_desc1));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof TextareaActivity, 10000));
        ((EditText) AppHost.top().findViewById(R.id.textarea_activity_input)).setText("Likes rivers");
        AppHost.tap(AppHost.top().findViewById(R.id.textarea_activity_confirm));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof UserInfoActivity
                && "Likes rivers".equals(text(R.id.user_info_text_desc1).getText().toString()), 10000));

        // The server row is checked only after all three edits have been confirmed on screen.
        JsonObject user = server.store.first("users", "_phone", "13900001401");
        assertEquals("Lantern", Store.s(user, "nickname"));
        assertEquals("Likes rivers", Store.s(user, "desc1"));
        assertEquals("2", Store.s(user, "sex"));
        // Closing the profile screen and tapping the header again makes a new UserInfoActivity, so
        // the assertions below read values loaded again rather than the edited views.
        AppHost.top().finish();
        AppHost.run(300);
        AppHost.tap(main.findViewById(R.id.mine_fragment_header_layout_has_login));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof UserInfoActivity
                && AppHost.top().findViewById(R.id.user_info_activity_scroll_content).isShown(), 10000));
        assertEquals("Lantern", text(R.id.user_info_text_nickname).getText().toString());
        assertEquals("Likes rivers", text(R.id.user_info_text_desc1).getText().toString());
        assertEquals("女", text(R.id.user_info_text_sex).getText().toString());
    }

    /** An image picked and cropped in the media picker is uploaded and becomes the profile's logo. */
    @Test
    public void pickedAvatarIsUploadedAndBecomesTheLogo() throws Exception {
        Main server = Main.start();
        TestMedia.install();
        // One empty MediaStore image row is inserted and a 60×60 blue PNG is written to its file,
        // so the picker grid should list exactly one item.
        TestMedia.png(new File(MediaProvider.path(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()))), 60, 60, Color.BLUE);
        MainActivity main = startOnMeTab(server, "13900001405");

        AppHost.tap(main.findViewById(R.id.mine_fragment_header_logo));
        Activity picker = AppHost.shown(MediaPickerActivity.class, 10000);
        GridView grid = (GridView) picker.findViewById(R.id.mediapicker_activity_grid);
        assertTrue(AppHost.until(() -> grid.getAdapter().getCount() == 1, 10000));
        AppHost.tap(grid.getChildAt(0));
        // The grid tap should send the crop intent out of the app, and it shows up in the outside
        // list.
        assertTrue(AppHost.until(() -> !AppHost.outside.isEmpty(), 10000));
        // The crop screen, another app, writes the cropped image into the row it was given.
        Intent crop = AppHost.outside.get(0);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The result is written as a 120×120 red PNG to the EXTRA_OUTPUT target of the crop
        // intent.
        TestMedia.png(new File(MediaProvider.path(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT))), 120, 120, Color.RED);
        // The crop result is handed to the picker as RESULT_OK, as if the outside screen had
        // finished.
        shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, new Intent());

        JsonObject user = server.store.first("users", "_phone", "13900001405");
        // The upload URL with "/upload" replaced by "/files/" gives the prefix, so "…/upload"
        // becomes "…/files/" and the logo must point at a file the server stored.
        assertTrue(AppHost.until(() -> Store.s(user, "logo_url").startsWith(server.uploadUrl.replace("/upload", "/files/")), 10000));
        // The app's saved user must carry the same logo URL as the server row.
        assertTrue(AppHost.until(() -> Store.s(user, "logo_url").equals(UserApi.getInstance().getUser().getLogo_url()), 10000));
        assertTrue(AppHost.top() == main);
        // The URL must appear among the image loader's memory cache keys, which shows the new logo
        // was loaded for display.
        assertTrue(AppHost.until(() -> ImageLoader.getInstance().getMemoryCache().keys().toString()
                .contains(Store.s(user, "logo_url")), 10000));
    }

    /** The daily check-in from the me tab's menu earns points once; a second one the same day is refused. */
    @Test
    public void checkInEarnsPointsOncePerDay() throws Exception {
        Main server = Main.start();
        MainActivity main = startOnMeTab(server, "13900001402");
        shadowOf(main).clickMenuItem(R.id.menu_mine_fragment_check_in);
        // The expected toast is the my_point_label string followed by "5", the points the first
        // check-in should grant.
        assertTrue(AppHost.until(() -> (main.getString(R.string.my_point_label) + "5")
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        JsonObject user = server.store.first("users", "_phone", "13900001402");
        assertEquals(5, Store.n(user, "point"));

        // The second check-in on the same day should be refused.
        shadowOf(main).clickMenuItem(R.id.menu_mine_fragment_check_in);
        // String.valueOf keeps the check from throwing while no toast has been shown yet.
        assertTrue(AppHost.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("今天已签到"), 10000));
        assertEquals(5, Store.n(user, "point"));
        // Exactly one "signs" row for the user shows the refused check-in stored nothing.
        assertEquals(1, server.store.count("signs", "user_id", Store.s(user, "id")));
    }

    /** My comments, filtered by type; tapping one opens the commented subject. */
    @Test
    public void myCommentsFilterByTypeAndOpenTheSubject() throws Exception {
        Main server = Main.start();
        // The subject is owned by user "1", not by the signed-in user.
        JsonObject subject = subject(server, "1", "Tempo runs");
        MainActivity main = startOnMeTab(server, "13900001403");
        // The id is read after sign-in, because only then is the app's saved user this account.
        String me = UserApi.getInstance().getUser().getId();
        // Comment rows are added after the app has started; the list loads them when
        // MyCommentActivity opens.
        comment(server, me, "3", "1", "Good course");
        comment(server, me, "7", Store.s(subject, "id"), "Nice subject");

        AppHost.tap(main.findViewById(R.id.mine_fragment_linear_my_comment));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof MyCommentActivity
                && AppHost.visibleTexts().contains("零基础跑步入门"), 10000));
        // Without a filter, the comment on the subject (type "7") is not listed.
        assertFalse(AppHost.visibleTexts().contains("Tempo runs"));
        AppHost.run(1000); // the refresh header closes; a new refresh starts only once it is closed
        shadowOf(AppHost.top()).clickMenuItem(R.id.menu_filter);
        // The tags in the filter dialog are found by type in the latest dialog's decor view.
        TagFlowLayout types = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TagFlowLayout.class);
        // The third tag is tapped.
        AppHost.tap(types.getChildAt(2));
        boolean filtered = AppHost.until(() -> AppHost.visibleTexts().contains("Tempo runs")
                && !AppHost.visibleTexts().contains("零基础跑步入门"), 10000);
        // The visible texts go into the failure message, so a failed filter shows what was
        // actually listed.
        assertTrue(AppHost.visibleTexts().toString(), filtered);

        ListView list = (ListView) AppHost.top().findViewById(R.id.common_list_activity_list);
        // The only remaining row is the subject comment, and tapping it should open that subject.
        AppHost.tap(list.getChildAt(0));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof SubjectItemActivity
                && AppHost.visibleTexts().contains("Tempo runs"), 10000));
    }

    /** A news item is added to favorites from its menu, listed under its type, opened and deleted. */
    @Test
    public void favoriteIsAddedBrowsedOpenedAndDeleted() throws Exception {
        Main server = Main.start();
        MainActivity main = startOnMeTab(server, "13900001404");
        String me = UserApi.getInstance().getUser().getId();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_find));
        AppHost.run(500);
        AppHost.tap(main.findViewById(R.id.find_fragment_news));
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("春季跑步注意事项"), 10000));
        ListView news = (ListView) AppHost.top().findViewById(R.id.common_tab_list_activity_list);
        // Each visible row whose own texts include the title is tapped.
        for (int i = 0; i < news.getChildCount(); i++) {
            if (AppHost.visibleTexts(news.getChildAt(i), new ArrayList<String>()).contains("春季跑步注意事项")) {
                AppHost.tap(news.getChildAt(i));
            }
        }
        assertTrue(AppHost.until(() -> AppHost.top() instanceof NewsHtmlActivity, 10000));
        shadowOf(AppHost.top()).clickMenuItem(R.id.menu_news_html_favorite);
        assertTrue(AppHost.until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The favorite is stored as type "1" with target "1" for this user.
        assertEquals(1, server.store.count("favorites", "user_id", me, "favorite_type", "1", "target_id", "1"));
        // Activities are finished one by one until the main activity is on top, with a pause
        // between finishes so each one takes effect.
        while (AppHost.top() != main) {
            AppHost.top().finish();
            AppHost.run(200);
        }

        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_mine));
        AppHost.run(500);
        AppHost.tap(main.findViewById(R.id.mine_fragment_linear_my_favorite));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof MyFavoriteActivity
                && AppHost.visibleTexts().contains("春季跑步注意事项"), 10000));
        ListView list = (ListView) AppHost.top().findViewById(R.id.common_list_activity_list);
        AppHost.tap(list.getChildAt(0));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof NewsHtmlActivity, 10000));
        // Finishing the news screen should bring back the favorites list, where the row's delete
        // control is then used.
        AppHost.top().finish();
        assertTrue(AppHost.until(() -> AppHost.top() instanceof MyFavoriteActivity, 10000));

        // The first ProgressButton in the first row starts the delete, and the dialog that follows
        // is confirmed.
        AppHost.tap(first(list.getChildAt(0), ProgressButton.class));
        TrendJobsTest.pressInDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Counting by user alone shows no favorite of any type is left.
        assertEquals(0, server.store.count("favorites", "user_id", me));
    }

    /**
     * The owner id goes into both act_id and belong_id, and the content wraps the name in a
     * paragraph tag. Callers read the id from the returned row, so the return value of store.add
     * is passed on.
     */
    public static JsonObject subject(Main server, String owner, String name) {
        JsonObject row = new JsonObject();
        row.addProperty("create_type", 2);
        row.addProperty("act_id", owner);
        row.addProperty("belong_id", owner);
        row.addProperty("power", 2);
        row.addProperty("type_id", "1");
        row.addProperty("name", name);
        row.addProperty("content", "<p>" + name + "</p>");
        row.addProperty("time1", Store.now());
        return server.store.add("subjects", row);
    }

    /**
     * Adds one comment by me on the target of the given type and id, time-stamped now, with no
     * return value.
     */
    static void comment(Main server, String me, String targetType, String targetId, String text) {
        JsonObject row = new JsonObject();
        row.addProperty("src_id", me);
        row.addProperty("target_type", targetType);
        row.addProperty("target_id", targetId);
        row.addProperty("content", text);
        row.addProperty("comment_time", Store.now());
        server.store.add("comments", row);
    }
}
