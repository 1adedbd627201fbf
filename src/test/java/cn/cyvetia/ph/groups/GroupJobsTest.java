package cn.cyvetia.ph.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.social.ChatActivity;
import cn.cyvetia.ph.social.MessageActivity;
import cn.cyvetia.util.AppUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;
import standin.server.Main;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupJobsTest {

    private Main server;
    private String me;

    private void signedIn(String phone) throws Exception {
        server = Main.start();
        UserApi.getInstance().saveUser(new Gson().fromJson(TestAccounts.signUp(server, phone, "secret17"),
                UserEntity.class));
        JsonObject user = server.store.first("users", "_phone", phone);
        user.addProperty("username", "u" + phone);
        me = user.get("id").getAsString();
    }

    /** A group of the catalogue's coach (user 1) with the given members. */
    private String group(String name, String... members) {
        JsonObject g = new JsonObject();
        g.addProperty("user_id", "1");
        g.addProperty("nickname", name);
        g.addProperty("show1", "一起跑");
        g.addProperty("desc1", "");
        g.addProperty("address", "");
        g.addProperty("logo_url", "");
        g.addProperty("create_time", "2016-03-01 08:00:00");
        String id = server.store.add("groups", g).get("id").getAsString();
        for (String member : members) {
            JsonObject m = new JsonObject();
            m.addProperty("group_id", id);
            m.addProperty("user_id", member);
            server.store.add("members", m);
        }
        return id;
    }

    /** Job 24: my groups open from the messages menu; a row opens the group chat, its logo the group space. */
    @Test
    public void myGroupsLeadToGroupChatAndSpace() throws Exception {
        signedIn("13917000024");
        String id = group("晨跑俱乐部", "1", me);
        group("夜跑俱乐部", "1");
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppUtils.openMessages(main);
        Activity messages = top(MessageActivity.class);
        assertTrue(Shadows.shadowOf(messages).clickMenuItem(R.id.menu_message_activity_group));
        Activity groups = top(GroupActivity.class);
        assertTrue(AppHost.until(() -> text(groups, "晨跑俱乐部") != null, 5000));
        assertEquals(null, text(groups, "夜跑俱乐部"));
        row(groups, "晨跑俱乐部").performClick();
        Activity chat = top(ChatActivity.class);
        assertEquals(2, chat.getIntent().getIntExtra("im_type", 0));
        assertEquals(id, chat.getIntent().getStringExtra("receive_id"));
        chat.finish();
        top(GroupActivity.class);
        row(groups, "晨跑俱乐部").findViewById(R.id.im_group_list_item_image).performClick();
        Activity space = top(GroupSpaceActivity.class);
        assertTrue(AppHost.until(() -> ((TextView) space.findViewById(R.id.group_space_activity_friends_counts))
                .getText().toString().equals("2"), 5000));
    }

    /** Job 25: a searched group is asked to join with a message; a group I belong to is quit. */
    @Test
    public void searchJoinAndQuitGroups() throws Exception {
        signedIn("13917000025");
        String mine = group("晨跑俱乐部", "1", me);
        String other = group("骑行爱好者", "1");
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppUtils.openGroups(main);
        Activity groups = top(GroupActivity.class);
        assertTrue(Shadows.shadowOf(groups).clickMenuItem(R.id.menu_group_find));
        Activity find = top(GroupAddActivity.class);
        ((EditText) find.findViewById(R.id.group_add_activity_text)).setText("骑行爱好");
        find.findViewById(R.id.group_add_activity_search).performClick();
        assertTrue(AppHost.until(() -> text(find, "骑行爱好者") != null && text(find, "晨跑俱乐部") == null, 5000));
        row(find, "骑行爱好者").performClick();
        Activity space = top(GroupSpaceActivity.class);
        assertTrue(AppHost.until(() -> ((TextView) space.findViewById(R.id.group_space_activity_add_friend))
                .getText().toString().equals(space.getString(R.string.group_friend_add_label)), 5000));
        space.findViewById(R.id.group_space_activity_add_friend).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(ask.getWindow().getDecorView()).setText("想一起骑车");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.until(() -> server.store.first("applys", "apply_id", me, "group_id", other,
                "apply_desc", "想一起骑车") != null, 5000));

        AppUtils.openGroupSpace(space, mine, "1");
        Activity quit = AppHost.until(() -> AppHost.top() != space, 3000) ? AppHost.top() : null;
        assertTrue(AppHost.until(() -> ((TextView) quit.findViewById(R.id.group_space_activity_add_friend))
                .getText().toString().equals(quit.getString(R.string.group_friend_added_label)), 5000));
        quit.findViewById(R.id.group_space_activity_add_friend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.until(() -> !server.store.member(mine, me), 5000));
    }

    /** Job 28: a group's members show page by page as the list scrolls to its end. */
    @Test
    public void groupMembersPageByPage() throws Exception {
        signedIn("13917000028");
        String[] members = new String[24];
        for (int i = 0; i < members.length; i++) {
            JsonObject u = new JsonObject();
            u.addProperty("nickname", "队员" + (char) ('A' + i));
            members[i] = server.store.add("users", u).get("id").getAsString();
        }
        String id = group("晨跑俱乐部", members);
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppUtils.openGroupSpace(main, id, "1");
        Activity space = top(GroupSpaceActivity.class);
        AppHost.until(() -> "24".equals(((TextView) space.findViewById(R.id.group_space_activity_friends_counts))
                .getText().toString()), 5000);
        space.findViewById(R.id.group_space_activity_friends_container).performClick();
        Activity list = top(GroupMemberActivity.class);
        ListView view = (ListView) list.findViewById(R.id.common_list_activity_list);
        assertTrue(AppHost.until(() -> rows(view) == 20, 5000));
        view.setSelection(view.getCount() - 1);
        assertTrue("rows " + rows(view), AppHost.until(() -> rows(view) == 24, 5000));
    }

    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static Activity top(Class<?> type) throws InterruptedException {
        assertTrue(type.getSimpleName() + " over " + AppHost.top(), AppHost.until(() -> type.isInstance(AppHost.top()), 3000));
        return AppHost.top();
    }

    /** The list row holding the shown text. */
    private static View row(Activity activity, String text) {
        View row = text(activity, text);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TextView text(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
