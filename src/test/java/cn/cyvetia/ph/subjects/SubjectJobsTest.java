/*
 * Drives the subject screens of the app end to end against an in-process server, and each test
 * seeds its own server and its own signed-in account. Rows are written straight into
 * `server.store`, the app is then reached through the same taps a person would make, and the
 * results are checked both on screen and in the store. The helpers find views by their visible
 * text, read the subject names out of a list's adapter, and open the subject list or the "my
 * subjects" list. Waiting for dialogs, refreshes, the text editor and scrolling is shared with
 * `TrendJobsTest` through its static helpers.
 */
package cn.cyvetia.ph.subjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.entities.UsubjectEntity;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.trends.TrendJobsTest;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.host.AppHost;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SubjectJobsTest {

    /**
     * Adds a subject row of the given user to the server's store and returns the stored object.
     * The tests pass `power` "2" for subjects that should be listed, and "0" for one that
     * `subjectsByTypeAndSortOrder` expects to stay out of the list. `content` is always "about "
     * plus the name, which is the text `subjectIsReadCommentedAndFavorited` waits for on the
     * detail screen.
     */
    static JsonObject subject(Main server, String userId, String name, String type, String power) {
        JsonObject subject = new JsonObject();
        subject.addProperty("create_type", "2");
        subject.addProperty("act_id", userId);
        subject.addProperty("belong_id", userId);
        subject.addProperty("power", power);
        subject.addProperty("deleted", 0);
        subject.addProperty("type_id", type);
        subject.addProperty("name", name);
        subject.addProperty("content", "about " + name);
        subject.addProperty("time1", Store.now());
        return server.store.add("subjects", subject);
    }

    /** The shown view of the window whose text is the given one, or null. */
    static View shown(View view, String text) {
        // `isShown` also needs every ancestor to be visible, so labels in hidden parts of the tree
        // are never matched.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The search is depth-first in child order, so when several shown views carry the same
        // text, the first one met wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(String text) throws InterruptedException {
        View view = shown(AppHost.top().getWindow().getDecorView(), text);
        // The text is used as the assertion message, so a failed lookup names the label that could
        // not be found.
        assertTrue(text, view != null);
        AppHost.tap(view);
    }

    /** The names of the subjects the list holds, in its order. */
    static List<String> texts(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items that are not `UsubjectEntity` are skipped, so the result holds subject
            // names only, with non-subject rows left out.
            if (list.getAdapter().getItem(i) instanceof UsubjectEntity) {
                names.add(((UsubjectEntity) list.getAdapter().getItem(i)).getName());
            }
        }
        return names;
    }

    /**
     * Reaches the subject list through the find tab and returns the activity on top once it is a
     * `SubjectActivity`, waiting at most 15 s.
     */
    static Activity openSubjects() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_find));
        // Lets the tab switch run before the find page's subject entry is looked up and tapped.
        AppHost.run(500);
        AppHost.tap(main.findViewById(R.id.find_fragment_subject));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof SubjectActivity, 15000));
        return AppHost.top();
    }

    /** Subjects are listed newest first, by type, and by the most discussed of the last days. */
    @Test
    public void subjectsByTypeAndSortOrder() throws Exception {
        Main server = Main.start();
        String me = TestAccounts.signIn(server, "13900001811").getId();
        // The food subject is added after the training one, so under the default newest-first
        // order it is expected above it. The power "0" subject must not show at all.
        JsonObject training = subject(server, me, "training notes", "1", "2");
        subject(server, me, "food notes", "2", "2");
        subject(server, me, "my secret notes", "1", "0");
        // A single comment with `target_type` "7" on the training subject makes it the more
        // discussed of the two, so the hottest-of-7-days sort should put it first.
        JsonObject comment = new JsonObject();
        comment.addProperty("target_type", "7");
        comment.addProperty("target_id", Store.s(training, "id"));
        comment.addProperty("comment_time", Store.now());
        server.store.add("comments", comment);
        Activity subjects = openSubjects();
        ListView list = (ListView) subjects.findViewById(R.id.common_tab_list_activity_list);
        assertTrue(AppHost.until(() -> texts(list).contains("training notes") && texts(list).contains("food notes"), 10000));
        assertFalse(texts(list).contains("my secret notes"));
        // Checks the default order: the food subject, added last, comes before the training
        // subject.
        assertTrue(texts(list).indexOf("food notes") < texts(list).indexOf("training notes"));

        // A click while the pull-to-refresh header is still moving may be lost, so each selector
        // tap waits for the container to come to rest first.
        assertTrue(TrendJobsTest.settled(subjects.findViewById(R.id.common_tab_list_activity_container)));
        // The sort selector is opened through its current label; the hottest-of-7-days choice it
        // offers is awaited before it is tapped.
        click("最新");
        assertTrue(AppHost.until(() -> shown(subjects.getWindow().getDecorView(), "7天最热") != null, 15000));
        click("7天最热");
        // The `>= 0` check keeps this from passing while the training subject is missing, since
        // `indexOf` would then return -1 and be less than any index.
        assertTrue(AppHost.until(() -> texts(list).indexOf("training notes") >= 0
                && texts(list).indexOf("training notes") < texts(list).indexOf("food notes"), 15000));
        // The type selector is opened through its no-limit label; picking the labelled type must
        // drop the food subject (type "2") and keep the training one (type "1").
        click(subjects.getString(R.string.no_limit_type_label));
        assertTrue(AppHost.until(() -> shown(subjects.getWindow().getDecorView(), "训练心得") != null, 15000));
        assertTrue(TrendJobsTest.settled(subjects.findViewById(R.id.common_tab_list_activity_container)));
        click("训练心得");
        assertTrue(AppHost.until(() -> !texts(list).contains("food notes") && texts(list).contains("training notes"), 15000));
    }

    /** A subject is read from the list, commented on and made a favorite. */
    @Test
    public void subjectIsReadCommentedAndFavorited() throws Exception {
        Main server = Main.start();
        String me = TestAccounts.signIn(server, "13900001812").getId();
        // Keeps only the new subject's id, which the comment count and the favorite lookup below
        // match against.
        String id = Store.s(subject(server, me, "rowing tips", "1", "2"), "id");
        Activity subjects = openSubjects();
        ListView list = (ListView) subjects.findViewById(R.id.common_tab_list_activity_list);
        assertTrue(AppHost.until(() -> texts(list).contains("rowing tips"), 10000));
        click("rowing tips");
        assertTrue(AppHost.until(() -> AppHost.top() instanceof SubjectItemActivity
                && AppHost.visibleTexts().contains("about rowing tips"), 10000));
        Activity item = AppHost.top();

        TextView input = (TextView) item.findViewById(R.id.comment_action_fragment_edit_comment);
        input.setText("thanks for the tips");
        AppHost.tap(item.findViewById(R.id.comment_action_fragment_button_send));
        // The comment box empties once the send has gone through, so its length reaching 0 is the
        // signal to look for the comment in the list.
        assertTrue(AppHost.until(() -> input.length() == 0, 15000));
        assertTrue(TrendJobsTest.scrolledTo((ListView) item.findViewById(R.id.comment_fixed_fragment_list),
                "thanks for the tips"));
        // Exactly one stored comment also shows that the send happened once and was not repeated.
        assertEquals(1, server.store.count("comments", "target_type", "7", "target_id", id));

        // `clickMenuItem` returns true only when the activity handled the favorite menu item.
        assertTrue(shadowOf(item).clickMenuItem(R.id.menu_common_item_activity_favorite));
        assertTrue(AppHost.until(() -> server.store.first("favorites", "user_id", me, "target_id", id) != null, 15000));
    }

    /** A subject is written with a title, its content through the text editor and who sees it. */
    @Test
    public void subjectIsWritten() throws Exception {
        Main server = Main.start();
        String me = TestAccounts.signIn(server, "13900001813").getId();
        Activity subjects = openSubjects();
        assertTrue(shadowOf(subjects).clickMenuItem(R.id.menu_common_add_create));
        Activity issue = AppHost.shown(IssueSubjectActivity.class, 15000);
        ((TextView) issue.findViewById(R.id.issue_subject_activity_edit_name)).setText("my first subject");
        TrendJobsTest.edit(issue, R.id.issue_subject_activity_edit_desc1, "what I have learned");
        // Reading the field back shows that the text typed on the text screen reached the form.
        assertEquals("what I have learned",
                ((TextView) issue.findViewById(R.id.issue_subject_activity_edit_desc1)).getText().toString());
        // The friends choice is what the store is then expected to hold as `power` "1".
        AppHost.tap(issue.findViewById(R.id.issue_subject_activity_radio_group_power_friend));
        AppHost.tap(issue.findViewById(R.id.issue_subject_activity_button_confirm));
        // Returning to the subject list means the publish screen has finished, so the new row can
        // now be read from the store.
        assertTrue(AppHost.until(() -> AppHost.top() == subjects, 15000));
        JsonObject written = server.store.first("subjects", "name", "my first subject");
        assertEquals("what I have learned", Store.s(written, "content"));
        assertEquals("1", Store.s(written, "power"));
        assertEquals(me, Store.s(written, "act_id"));
    }

    /** Opens "my subjects" from the mine tab and waits for "subject of mine" to show; its list. */
    static ListView openMySubjects() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_mine));
        AppHost.run(500);
        AppHost.tap(main.findViewById(R.id.mine_fragment_linear_my_subject));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof MySubjectActivity
                && AppHost.visibleTexts().contains("subject of mine"), 10000));
        return (ListView) AppHost.top().findViewById(R.id.common_list_activity_list);
    }

    /** My subjects from the me tab: change who sees one, then delete it. */
    @Test
    public void mySubjectsChangeWhoSeesOneAndDeleteIt() throws Exception {
        Main server = Main.start();
        String me = TestAccounts.signIn(server, "13900001814").getId();
        JsonObject subject = subject(server, me, "subject of mine", "1", "2");
        ListView list = openMySubjects();

        // `getChildAt(0)` is the first row on screen, which is the only subject this account has.
        AppHost.longPress(list.getChildAt(0));
        // The first pick chooses the visibility entry of the row's menu; the second picks option 1
        // in the choice dialog that follows, which is stored as `power` "1".
        TrendJobsTest.pickInDialog(1);
        TrendJobsTest.pickInDialog(1);
        TrendJobsTest.pressInDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.until(() -> Store.s(subject, "power").equals("1"), 15000));

        // In the row menu, option 0 removes the subject; the store only marks the row, turning
        // `deleted` to "1".
        AppHost.longPress(list.getChildAt(0));
        TrendJobsTest.pickInDialog(0);
        TrendJobsTest.pressInDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.until(() -> Store.s(subject, "deleted").equals("1"), 15000));
    }

    /** Confirming the visibility dialog of one of my subjects without picking an option keeps who sees it. */
    @Test
    public void mySubjectsConfirmWhoSeesWithoutPickingKeepsIt() throws Exception {
        Main server = Main.start();
        String me = TestAccounts.signIn(server, "13900001815").getId();
        JsonObject subject = subject(server, me, "subject of mine", "1", "2");
        ListView list = openMySubjects();

        AppHost.longPress(list.getChildAt(0));
        // Opens the visibility dialog but confirms it without choosing, unlike the test above,
        // which picks option 1 a second time.
        TrendJobsTest.pickInDialog(1);
        TrendJobsTest.pressInDialog(AlertDialog.BUTTON_POSITIVE);
        // The success toast marks the app's answer as having come back, so the check below runs
        // after any change would have been made; `power` must still be the seeded "2".
        assertTrue(AppHost.until(() -> "修改权限成功".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals("2", Store.s(subject, "power"));
    }
}
