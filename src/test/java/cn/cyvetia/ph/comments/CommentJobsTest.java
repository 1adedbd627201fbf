/*
 * Walks one comment thread end to end against the server started by Main.start(). It seeds a
 * subject and a top-level comment by a second account and opens the thread through the subject
 * screen. It then replies, posts, praises, copies and reports as the signed-in user. Each step is
 * checked on screen through row() and in the server store's records. The steps run in order on the
 * same thread, and the plain post after the reply checks that the reply target is not kept.
 */
package cn.cyvetia.ph.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.subjects.SubjectItemActivity;
import cn.cyvetia.ph.trends.TrendJobsTest;

import com.google.gson.JsonObject;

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
public class CommentJobsTest {

    /** The comment row of the thread that shows the text. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = (TextView) list.getChildAt(i).findViewById(R.id.comment_list_item_text_content);
            if (content != null && content.isShown() && text.equals(content.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A subject's comment thread: read, post, reply, praise, copy and report. */
    @Test
    public void commentThreadReadPostReplyPraiseCopyReport() throws Exception {
        Main server = Main.start();
        // The app acts as me, the account signed in last, as the src_id check on the reply shows.
        // The other account owns the subject and the first comment.
        String other = TestAccounts.signIn(server, "13900001821").getId();
        String me = TestAccounts.signIn(server, "13900001822").getId();
        JsonObject subject = new JsonObject();
        subject.addProperty("create_type", "2");
        subject.addProperty("act_id", other);
        subject.addProperty("power", "2");
        subject.addProperty("name", "a discussed subject");
        subject.addProperty("time1", Store.now());
        String subjectId = Store.s(server.store.add("subjects", subject), "id");
        JsonObject first = new JsonObject();
        first.addProperty("src_id", other);
        first.addProperty("target_type", "7");
        first.addProperty("target_id", subjectId);
        // A parent_id of "0" makes this a top-level comment, the same value the later plain post
        // is checked for.
        first.addProperty("parent_id", "0");
        first.addProperty("dest_id", "0");
        first.addProperty("content", "the first word");
        first.addProperty("comment_time", Store.now());
        String firstId = Store.s(server.store.add("comments", first), "id");

        AppHost.launch();
        cn.cyvetia.util.AppUtils.openSubjectItem(AppHost.top(), subjectId);
        assertTrue(AppHost.until(() -> AppHost.top() instanceof SubjectItemActivity
                && AppHost.visibleTexts().contains("a discussed subject"), 10000));
        assertTrue(shadowOf(AppHost.top()).clickMenuItem(R.id.menu_common_item_activity_comment));
        Activity thread = AppHost.shown(CommentActivity.class, 15000);
        ListView list = (ListView) thread.findViewById(R.id.comment_list_newest);
        // The seeded row must be in the newest list before any tap uses row(), which would
        // otherwise return null.
        assertTrue(AppHost.until(() -> row(list, "the first word") != null, 10000));

        TextView input = (TextView) thread.findViewById(R.id.comment_action_fragment_edit_comment);
        AppHost.tap(row(list, "the first word"));
        // Option 0 of the row's dialog makes the next send a reply to that comment.
        TrendJobsTest.pickInDialog(0);
        input.setText("a reply");
        AppHost.tap(thread.findViewById(R.id.comment_action_fragment_button_send));
        // A reply row shows "@用户", the replied-to user's id and the text. With other = 7 it would
        // read "@用户7 a reply".
        assertTrue(AppHost.until(() -> row(list, "@用户" + other + " a reply") != null, 15000));
        JsonObject reply = server.store.first("comments", "content", "a reply");
        // The reply is stored with the first comment as parent, its author as dest and me as
        // sender.
        assertEquals(firstId, Store.s(reply, "parent_id"));
        assertEquals(other, Store.s(reply, "dest_id"));
        assertEquals(me, Store.s(reply, "src_id"));

        input.setText("my own word");
        AppHost.tap(thread.findViewById(R.id.comment_action_fragment_button_send));
        assertTrue(AppHost.until(() -> row(list, "my own word") != null, 15000));
        // The send after the reply is stored with parent_id "0", so the reply target does not
        // carry over to the next post.
        assertEquals("0", Store.s(server.store.first("comments", "content", "my own word"), "parent_id"));

        // The tap goes to the thumb image inside the row, not to the row, which opens the dialog
        // as the later taps show.
        AppHost.tap(row(list, "the first word").findViewById(R.id.comment_list_item_image_thumb));
        assertTrue(AppHost.until(() -> server.store.first("praises", "user_id", me, "comment_id", firstId) != null, 15000));

        AppHost.tap(row(list, "the first word"));
        // Option 1 of the row's dialog copies the comment text to the clipboard.
        TrendJobsTest.pickInDialog(1);
        ClipboardManager clipboard = (ClipboardManager) thread.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("the first word", clipboard.getText().toString());

        AppHost.tap(row(list, "the first word"));
        // Option 2 opens a second choice, where option 1 files a report stored with report_type
        // "1".
        TrendJobsTest.pickInDialog(2);
        TrendJobsTest.pickInDialog(1);
        assertTrue(AppHost.until(() -> server.store.first("reports", "user_id", me, "comment_id", firstId,
                "report_type", "1") != null, 15000));
    }
}
