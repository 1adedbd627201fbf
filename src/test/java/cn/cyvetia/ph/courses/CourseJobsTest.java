/*
 * Exercises the course screens against a server started for each test with one signed-in account.
 * It covers the learning tab on the main screen, the course list with its filter and search
 * screens, and a course's chapter tree with join, favorite, leave and comment. It also covers HTML
 * and video chapters. Screens are reached by taps and menu clicks, and each effect is checked in
 * the visible texts or in the store's learners, favorites, comments and progress records. Courses
 * and chapters come from the server's data, except the video chapter, which a test adds.
 * openFirstWeek, shared by two tests, leaves course 1's first week expanded.
 */
package cn.cyvetia.ph.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.groups.GroupJobsTest;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.host.AppHost;
import standin.server.Main;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CourseJobsTest {

    /**
     * Callers that need the user's id look it up by the _phone field of the users record.
     */
    private static Main signedIn(String phone) throws Exception {
        Main server = Main.start();
        TestAccounts.signIn(server, phone);
        return server;
    }

    /** The first tab lists the courses the signed-in user learns, and none once logged out. */
    @Test
    public void firstTabListsMyLearningCourses() throws Exception {
        Main server = signedIn("13917000029");
        JsonObject learner = new JsonObject();
        // A learners record ties the signed-in user to course 2, so the first tab lists that
        // course and not the other title checked below.
        learner.addProperty("user_id", server.store.first("users", "_phone", "13917000029").get("id").getAsString());
        learner.addProperty("course_id", "2");
        server.store.add("learners", learner);

        MainActivity main = (MainActivity) AppHost.launch().get();
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("办公室拉伸十分钟"), 15000));
        assertTrue(!AppHost.visibleTexts().contains("零基础跑步入门"));

        // After logout the test moves to the trend tab and back, with 500 ms run between, so the
        // course tab shows again. It must then list no course and show its empty view.
        UserApi.getInstance().logout();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_trend));
        AppHost.run(500);
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_course));
        assertTrue(AppHost.until(() -> !AppHost.visibleTexts().contains("办公室拉伸十分钟")
                && main.findViewById(R.id.my_learning_course_fragment_empty).isShown(), 15000));
    }

    /** Courses are listed, filtered by a type picked on the filter screen, and searched by name. */
    @Test
    public void coursesAreListedFilteredAndSearched() throws Exception {
        signedIn("13917000030");
        MainActivity main = (MainActivity) AppHost.launch().get();
        // A fresh account learns no course, so the empty view and its button show, and the button
        // leads to the full course list.
        assertTrue(AppHost.until(() -> main.findViewById(R.id.my_learning_course_fragment_empty_button).isShown(), 15000));
        AppHost.tap(main.findViewById(R.id.my_learning_course_fragment_empty_button));
        Activity list = AppHost.shown(CourseActivity.class, 15000);
        assertTrue(AppHost.visibleTexts().toString(), AppHost.until(() -> AppHost.visibleTexts().contains("零基础跑步入门")
                && AppHost.visibleTexts().contains("办公室拉伸十分钟"), 15000));
        assertTrue(Shadows.shadowOf(list).clickMenuItem(R.id.menu_course_activity_filter));
        Activity filter = AppHost.shown(CourseFilterActivity.class, 15000);
        assertTrue(AppHost.until(() -> GroupJobsTest.text(filter, "拉伸") != null, 15000));
        // The tap goes to the parent of the "拉伸" text, the option row itself.
        AppHost.tap((View) GroupJobsTest.text(filter, "拉伸").getParent());
        // Back on the filter screen returns to the list, which must then be on top and show only
        // the course matching the picked type.
        filter.onBackPressed();
        assertTrue(AppHost.until(() -> AppHost.top() == list && !AppHost.visibleTexts().contains("零基础跑步入门")
                && AppHost.visibleTexts().contains("办公室拉伸十分钟"), 15000));

        assertTrue(Shadows.shadowOf(list).clickMenuItem(R.id.menu_course_activity_search));
        Activity search = AppHost.shown(CourseSearchActivity.class, 15000);
        ((EditText) search.findViewById(R.id.course_search_activity_text)).setText("跑步");
        AppHost.run(500);
        AppHost.tap(search.findViewById(R.id.course_search_activity_search));
        // Searching "跑步" keeps the course with that word in its title and drops the other.
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("零基础跑步入门")
                && !AppHost.visibleTexts().contains("办公室拉伸十分钟"), 15000));
    }

    /** Starts the app on course 1's screen, once it shows its first week, and opens that week's chapters. */
    private static Activity openFirstWeek() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch().get();
        cn.cyvetia.util.AppUtils.openCourseItem(main, "1");
        Activity item = AppHost.shown(CourseItemActivity.class, 15000);
        // Waiting for "第一周" makes sure the chapter list has loaded before the tap below indexes
        // into its children.
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().toString().contains("第一周"), 15000));
        ExpandableListView chapters = (ExpandableListView) item.findViewById(R.id.course_item_body_chapters);
        // Child indexes count only laid-out rows. The adapter position of the first group, equal
        // to the header count, becomes a child index by subtracting the first visible position.
        // With one header and no scroll that is child 1.
        AppHost.tap(chapters.getChildAt(chapters.getHeaderViewsCount() - chapters.getFirstVisiblePosition()));
        return item;
    }

    /** A course's chapter tree shows; the user joins learning, favorites and leaves it. */
    @Test
    public void courseDetailJoinFavoriteLeave() throws Exception {
        Main server = signedIn("13917000031");
        String me = server.store.first("users", "_phone", "13917000031").get("id").getAsString();
        Activity item = openFirstWeek();
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("走跑结合")
                && AppHost.visibleTexts().contains("呼吸与步频"), 15000));

        // Joining adds a learners record for course 1 and hides the learn button. Leaving removes
        // the record and shows the button again.
        AppHost.tap(item.findViewById(R.id.course_item_learn));
        assertTrue(AppHost.until(() -> server.store.first("learners", "user_id", me, "course_id", "1") != null
                && !item.findViewById(R.id.course_item_learn).isShown(), 15000));
        assertTrue(Shadows.shadowOf(item).clickMenuItem(R.id.menu_course_item_activity_favorite));
        assertTrue(AppHost.until(() -> server.store.first("favorites", "user_id", me, "target_id", "1") != null, 15000));
        assertTrue(Shadows.shadowOf(item).clickMenuItem(R.id.menu_course_item_activity_leave));
        assertTrue(AppHost.until(() -> server.store.first("learners", "user_id", me, "course_id", "1") == null
                && item.findViewById(R.id.course_item_learn).isShown(), 15000));
        // A comment sent from the course is stored with target_type "3" and the course id as
        // target_id.
        assertTrue(Shadows.shadowOf(item).clickMenuItem(R.id.menu_course_item_activity_comment));
        Activity comments = AppHost.shown(cn.cyvetia.ph.comments.CommentActivity.class, 15000);
        ((EditText) comments.findViewById(R.id.comment_action_fragment_edit_comment)).setText("很实用");
        AppHost.tap(comments.findViewById(R.id.comment_action_fragment_button_send));
        assertTrue(AppHost.until(() -> server.store.first("comments", "src_id", me, "target_type", "3",
                "target_id", "1", "content", "很实用") != null, 15000));
    }

    /** An HTML chapter loads in the WebView at the set font size, reports progress, goes to the next and back. */
    @Test
    public void htmlChapterShowsReportsAndGoesOn() throws Exception {
        Main server = signedIn("13917000032");
        // A stored body_font_size of 150 must reach the WebView as a text zoom of 150.
        cn.cyvetia.api.AppSettings.getSettingStore().put("body_font_size", 150);
        String me = server.store.first("users", "_phone", "13917000032").get("id").getAsString();
        Activity item = openFirstWeek();
        ExpandableListView chapters = (ExpandableListView) item.findViewById(R.id.course_item_body_chapters);
        AppHost.until(() -> GroupJobsTest.text(item, "走跑结合") != null, 15000);
        View row = (View) GroupJobsTest.text(item, "走跑结合");
        // Climbs from the title text to the list's direct child, the row that takes the tap.
        while (row.getParent() != chapters) {
            row = (View) row.getParent();
        }
        AppHost.tap(row);
        Activity html = AppHost.shown(CourseItemHtmlActivity.class, 15000);
        WebView web = (WebView) html.findViewById(R.id.course_item_html_activity_center_webview);
        // The chapter page's URL contains "/1/2", and opening it records progress for chapter 2
        // under me.
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().contains("/1/2"));
        assertEquals(150, web.getSettings().getTextZoom());
        assertTrue(AppHost.until(() -> server.store.first("progress", "user_id", me, "chapter_id", "2") != null, 15000));
        AppHost.tap(html.findViewById(R.id.course_item_html_activity_center_footer_next));
        // Next opens a new html screen rather than reusing this one, and records progress for
        // chapter 3.
        assertTrue(AppHost.until(() -> AppHost.top() instanceof CourseItemHtmlActivity && AppHost.top() != html
                && server.store.first("progress", "user_id", me, "chapter_id", "3") != null, 15000));
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("呼吸与步频"), 15000));
        Activity next = AppHost.top();
        AppHost.tap(next.findViewById(R.id.course_item_html_activity_center_footer_previous));
        // Previous leaves the next chapter's screen and shows the first chapter's title again.
        assertTrue(AppHost.until(() -> AppHost.top() != next && AppHost.visibleTexts().contains("走跑结合"), 15000));
    }

    /** A video chapter asks first when not on Wi-Fi, then plays in the player and reports progress. */
    @Test
    public void videoChapterAsksOffWifiThenPlaysAndReports() throws Exception {
        Main server = signedIn("13917000033");
        String me = server.store.first("users", "_phone", "13917000033").get("id").getAsString();
        // Adds a chapter to course 2 whose content is a JSON object holding the video URL under
        // "hd".
        JsonObject video = new JsonObject();
        video.addProperty("course_id", "2");
        video.addProperty("p_id", "0");
        video.addProperty("chapter_type", 2);
        video.addProperty("order1", 2);
        video.addProperty("name", "拉伸示范");
        video.addProperty("duration", 120);
        video.addProperty("content", "{\"hd\":\"" + server.uploadUrl + "/video/stretch.mp4\"}");
        String chapter = server.store.add("course_chapters", video).get("id").getAsString();
        MainActivity main = (MainActivity) AppHost.launch().get();
        cn.cyvetia.util.AppUtils.openCourseItem(main, "2");
        Activity item = AppHost.shown(CourseItemActivity.class, 15000);
        assertTrue(AppHost.until(() -> GroupJobsTest.text(item, "拉伸示范") != null, 15000));
        ExpandableListView chapters = (ExpandableListView) item.findViewById(R.id.course_item_body_chapters);
        View row = (View) GroupJobsTest.text(item, "拉伸示范");
        while (row.getParent() != chapters) {
            row = (View) row.getParent();
        }
        AppHost.tap(row);
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 15000));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button is what opens the player.
        AppHost.tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        Activity player = AppHost.shown(CourseItemVideoActivity.class, 15000);
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("拉伸示范"), 15000));
        // The player's VideoView gets exactly the "hd" URL from the chapter content.
        assertEquals(server.uploadUrl + "/video/stretch.mp4", Shadows.shadowOf(
                (android.widget.VideoView) player.findViewById(R.id.course_filter_activity_center_video)).getVideoURIString());
        // Progress is recorded under the id the store gave the added chapter.
        assertTrue(AppHost.until(() -> server.store.first("progress", "user_id", me, "chapter_id", chapter) != null, 15000));
    }
}
