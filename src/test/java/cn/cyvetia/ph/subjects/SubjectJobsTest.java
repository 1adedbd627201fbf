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

import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.TextareaActivity;
import cn.cyvetia.ph.trends.TrendJobsTest;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import standin.host.AppHost;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SubjectJobsTest {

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
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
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

    static void click(String text) {
        View view = shown(AppHost.top().getWindow().getDecorView(), text);
        if (view != null && view.getParent() instanceof ListView) {
            ListView list = (ListView) view.getParent();
            int position = list.getPositionForView(view);
            assertTrue(text, list.performItemClick(view, position, list.getItemIdAtPosition(position)));
            return;
        }
        assertTrue(text, view != null && view.performClick());
    }

    static List<String> texts(ListView list) {
        return AppHost.visibleTexts(list, new ArrayList<>());
    }

    static Activity openSubjects() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch().get();
        assertTrue(main.findViewById(R.id.main_activity_tabbar_find).requestFocus());
        AppHost.run(500);
        assertTrue(main.findViewById(R.id.find_fragment_subject).performClick());
        assertTrue(AppHost.until(() -> AppHost.top() instanceof SubjectActivity, 5000));
        return AppHost.top();
    }

    /** Job 39: subjects are listed newest first, by type, and by the most discussed of the last days. */
    @Test
    public void subjectsByTypeAndSortOrder() throws Exception {
        Main server = Main.start();
        String me = TrendJobsTest.signIn(server, "13900001811");
        subject(server, me, "training notes", "1", "2");
        JsonObject food = subject(server, me, "food notes", "2", "2");
        subject(server, me, "my secret notes", "1", "0");
        JsonObject comment = new JsonObject();
        comment.addProperty("target_type", "7");
        comment.addProperty("target_id", Store.s(food, "id"));
        comment.addProperty("comment_time", Store.now());
        server.store.add("comments", comment);
        Activity subjects = openSubjects();
        ListView list = (ListView) subjects.findViewById(R.id.common_tab_list_activity_list);
        assertTrue(AppHost.until(() -> texts(list).contains("training notes") && texts(list).contains("food notes"), 10000));
        assertFalse(texts(list).contains("my secret notes"));
        assertTrue(texts(list).indexOf("food notes") < texts(list).indexOf("training notes"));

        click("最新");
        assertTrue(AppHost.until(() -> shown(subjects.getWindow().getDecorView(), "7天最热") != null, 5000));
        click("7天最热");
        assertTrue(AppHost.until(() -> texts(list).indexOf("food notes") >= 0
                && texts(list).indexOf("food notes") < texts(list).indexOf("training notes"), 5000));
        click(subjects.getString(R.string.no_limit_type_label));
        assertTrue(AppHost.until(() -> shown(subjects.getWindow().getDecorView(), "训练心得") != null, 5000));
        click("训练心得");
        assertTrue(AppHost.until(() -> !texts(list).contains("food notes") && texts(list).contains("training notes"), 5000));
    }
}
