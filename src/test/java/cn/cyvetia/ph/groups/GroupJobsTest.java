/*
 * Exercises the group screens against a server started for each test. It covers opening my groups,
 * searching, joining and quitting, creating a group with or without a logo, managing an owned
 * group and paging its members. signedIn sets the server and me fields that group() and the
 * assertions share, so it runs first in every test. Groups are seeded straight into the store's
 * groups and members records. Results are checked on screen through text(), row() and rows(), and
 * in the store. text() is also used by the course tests.
 */
package cn.cyvetia.ph.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.AddressJobsTest;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.trends.TrendJobsTest;
import cn.cyvetia.ph.users.MeJobsTest;
import cn.cyvetia.ph.users.UserGroupActivity;
import cn.cyvetia.ph.social.ChatActivity;
import cn.cyvetia.ph.social.MessageActivity;
import cn.cyvetia.util.AppUtils;

import cn.mivolia.mediapicker.MediaItem;
import cn.mivolia.mediapicker.activities.MediaPickerActivity;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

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

    /**
     * Set by signedIn for each test; both fields stay null until it runs.
     */
    private Main server;
    private String me;

    private void signedIn(String phone) throws Exception {
        server = Main.start();
        me = TestAccounts.signIn(server, phone).getId();
    }

    /** A group of the catalogue's coach (user 1) with the given members. */
    private String group(String name, String... members) {
        // Only the name and members vary; the text fields are fixed. One members record is added
        // for each given id, so no ids give a group without members.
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

    /** Starts the app and opens the create-group screen from my groups' menu. */
    private static Activity openCreateGroup() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppUtils.openGroups(main);
        assertTrue(Shadows.shadowOf(AppHost.shown(GroupActivity.class, 3000)).clickMenuItem(R.id.menu_group_mime));
        assertTrue(Shadows.shadowOf(AppHost.shown(UserGroupActivity.class, 3000))
                .clickMenuItem(R.id.menu_user_group_create));
        return AppHost.shown(GroupCreateActivity.class, 15000);
    }

    /** My groups open from the messages menu; a row opens the group chat, its logo the group space. */
    @Test
    public void myGroupsLeadToGroupChatAndSpace() throws Exception {
        signedIn("13917000024");
        // Only the first group has me as a member, so my groups must list it and not the second.
        String id = group("晨跑俱乐部", "1", me);
        group("夜跑俱乐部", "1");
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppUtils.openMessages(main);
        Activity messages = AppHost.shown(MessageActivity.class, 15000);
        assertTrue(Shadows.shadowOf(messages).clickMenuItem(R.id.menu_message_activity_group));
        Activity groups = AppHost.shown(GroupActivity.class, 15000);
        assertTrue(AppHost.until(() -> text(groups, "晨跑俱乐部") != null, 15000));
        assertEquals(null, text(groups, "夜跑俱乐部"));
        // A tap on the row opens the group chat, started with im_type 2 and the group id as
        // receive_id.
        AppHost.tap(row(groups, "晨跑俱乐部"));
        Activity chat = AppHost.shown(ChatActivity.class, 15000);
        assertEquals(2, chat.getIntent().getIntExtra("im_type", 0));
        assertEquals(id, chat.getIntent().getStringExtra("receive_id"));
        // The chat is finished so the groups list is on top again before its logo is tapped.
        chat.finish();
        AppHost.shown(GroupActivity.class, 15000);
        AppHost.tap(row(groups, "晨跑俱乐部").findViewById(R.id.im_group_list_item_image));
        Activity space = AppHost.shown(GroupSpaceActivity.class, 15000);
        // The space shows a member count of "2", the two ids the group was seeded with.
        assertTrue(AppHost.until(() -> ((TextView) space.findViewById(R.id.group_space_activity_friends_counts))
                .getText().toString().equals("2"), 15000));
    }

    /** A searched group is asked to join with a message; a group I belong to is quit. */
    @Test
    public void searchJoinAndQuitGroups() throws Exception {
        signedIn("13917000025");
        String mine = group("晨跑俱乐部", "1", me);
        String other = group("骑行爱好者", "1");
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppUtils.openGroups(main);
        Activity groups = AppHost.shown(GroupActivity.class, 15000);
        assertTrue(Shadows.shadowOf(groups).clickMenuItem(R.id.menu_group_find));
        Activity find = AppHost.shown(GroupAddActivity.class, 15000);
        // The screen's own first load ends before the person searches, so its answer can't replace the results.
        AppHost.run(3000);
        ((EditText) find.findViewById(R.id.group_add_activity_text)).setText("骑行爱好");
        AppHost.tap(find.findViewById(R.id.group_add_activity_search));
        // The results must hold the matching group and not the other one.
        assertTrue(AppHost.until(() -> text(find, "骑行爱好者") != null && text(find, "晨跑俱乐部") == null, 15000));
        AppHost.tap(row(find, "骑行爱好者"));
        Activity space = AppHost.shown(GroupSpaceActivity.class, 15000);
        // the button takes a touch once the group's space has loaded (it is disabled while it loads)
        assertTrue(AppHost.until(() -> space.findViewById(R.id.group_space_activity_add_friend).isEnabled()
                && ((TextView) space.findViewById(R.id.group_space_activity_add_friend)).getText().toString()
                .equals(space.getString(R.string.group_friend_add_label)), 15000));
        // The label checked above is the join label, so this tap asks to join. The dialog's edit
        // text carries the message stored as apply_desc.
        AppHost.tap(space.findViewById(R.id.group_space_activity_add_friend));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        MeJobsTest.first(ask.getWindow().getDecorView(), EditText.class).setText("想一起骑车");
        AppHost.tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        // The request is stored in applys with me as apply_id and the other group's id.
        assertTrue(AppHost.until(() -> server.store.first("applys", "apply_id", me, "group_id", other,
                "apply_desc", "想一起骑车") != null, 15000));

        AppUtils.openGroupSpace(space, mine, "1");
        Activity quit = AppHost.until(() -> AppHost.top() != space, 3000) ? AppHost.top() : null;
        // For a member the button shows the added label instead of the join label. A tap confirmed
        // in the dialog then removes my membership.
        assertTrue(AppHost.until(() -> quit.findViewById(R.id.group_space_activity_add_friend).isEnabled()
                && ((TextView) quit.findViewById(R.id.group_space_activity_add_friend)).getText().toString()
                .equals(quit.getString(R.string.group_friend_added_label)), 15000));
        AppHost.tap(quit.findViewById(R.id.group_space_activity_add_friend));
        TrendJobsTest.pressInDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.until(() -> !server.store.member(mine, me), 15000));
    }

    /** A group is created with an uploaded logo, a name, both descriptions and an address. */
    @Test
    @Config(shadows = AddressJobsTest.Places.class)
    public void createGroupWithUploadedLogo() throws Exception {
        signedIn("13917000026");
        // The address comes from the place picked through AddressJobsTest at these fixed
        // coordinates, and the stored address is checked to end with "West Lake Park".
        AddressJobsTest.fixAt(30.25, 120.15);
        Activity create = openCreateGroup();
        AppHost.tap(create.findViewById(R.id.group_create_activity_logo));
        pickImage();
        // The upload's success toast must appear before confirm, since
        // createGroupWithoutLogoOnlyWarns shows that confirm is refused without a logo.
        assertTrue(AppHost.until(() -> create.getString(R.string.upload_logo_success_label)
                .equals(ShadowToast.getTextOfLatestToast()), 15000));
        ((EditText) create.findViewById(R.id.group_create_activity_nickname)).setText("山地骑行队");
        TrendJobsTest.edit(create, R.id.group_create_activity_show1, "周末骑行");
        TrendJobsTest.edit(create, R.id.group_create_activity_desc1, "每周六早上出发");
        AppHost.tap(create.findViewById(R.id.group_create_activity_address));
        AddressJobsTest.pickThePlace();
        assertTrue(AppHost.until(() -> AppHost.top() == create, 15000));
        AppHost.tap(create.findViewById(R.id.group_create_activity_button_confirm));
        assertTrue(AppHost.until(() -> create.isFinishing(), 15000));
        JsonObject group = server.store.first("groups", "nickname", "山地骑行队", "user_id", me,
                "show1", "周末骑行", "desc1", "每周六早上出发");
        // A logo_url under the server's files path shows that the picked file was uploaded. The
        // creator is also checked to be a member.
        assertTrue(group.get("logo_url").getAsString().startsWith(server.apiUrl + "/files/"));
        assertTrue(group.get("address").getAsString().endsWith("West Lake Park"));
        assertTrue(server.store.member(group.get("id").getAsString(), me));
    }

    /** Creating a group before its logo is uploaded only warns, and no group is made. */
    @Test
    public void createGroupWithoutLogoOnlyWarns() throws Exception {
        signedIn("13917000034");
        Activity create = openCreateGroup();
        ((EditText) create.findViewById(R.id.group_create_activity_nickname)).setText("公路骑行队");
        AppHost.tap(create.findViewById(R.id.group_create_activity_button_confirm));
        AppHost.run(500);
        // The missing logo only shows the upload_logo_label toast. The screen stays on top and the
        // store gets no group by me.
        assertEquals(create.getString(R.string.upload_logo_label), ShadowToast.getTextOfLatestToast());
        assertEquals(create, AppHost.top());
        assertEquals(null, server.store.first("groups", "user_id", me));
    }

    /** My group's center changes its logo and info and leads to its members, fans, trends and subjects. */
    @Test
    public void manageMyGroup() throws Exception {
        signedIn("13917000027");
        // group() makes user "1" the owner, and the returned record is then changed so that me
        // owns it before the app loads it.
        JsonObject owned = server.store.get("groups", group("晨跑俱乐部", "1"));
        owned.addProperty("user_id", me);
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppUtils.openGroups(main);
        assertTrue(Shadows.shadowOf(AppHost.shown(GroupActivity.class, 3000)).clickMenuItem(R.id.menu_group_mime));
        Activity mine = AppHost.shown(UserGroupActivity.class, 15000);
        assertTrue(AppHost.until(() -> text(mine, "晨跑俱乐部") != null, 15000));
        AppHost.tap(row(mine, "晨跑俱乐部"));
        Activity center = AppHost.shown(GroupCenterActivity.class, 15000);
        assertTrue(AppHost.until(() -> text(center, "晨跑俱乐部") != null, 15000));

        AppHost.tap(center.findViewById(R.id.group_center_activity_logo));
        pickImage();
        // Later reads of owned expect the new logo_url and show1 to appear in this same record
        // once the server saves them.
        assertTrue(AppHost.until(() -> owned.get("logo_url").getAsString().startsWith(server.apiUrl + "/files/"), 15000));

        AppHost.tap(center.findViewById(R.id.group_center_activity_linear_info));
        Activity info = AppHost.shown(GroupInfoActivity.class, 15000);
        assertTrue(AppHost.until(() -> info.findViewById(R.id.group_info_relative_show1).isShown(), 15000));
        TrendJobsTest.edit(info, R.id.group_info_relative_show1, "清晨五公里");
        assertTrue(AppHost.until(() -> "清晨五公里".equals(owned.get("show1").getAsString()), 15000));
        info.finish();

        // ways and screens are parallel arrays: a tap on ways[i] must open screens[i], which is
        // finished so the center is on top for the next tap.
        int[] ways = {R.id.group_center_activity_friend_counts_container, R.id.group_center_activity_fan_counts_container,
                R.id.group_center_activity_linear_image_set, R.id.group_center_activity_linear_subject};
        Class<?>[] screens = {GroupMemberActivity.class, cn.cyvetia.ph.social.FansActivity.class,
                cn.cyvetia.ph.trends.MyTrendActivity.class, cn.cyvetia.ph.subjects.MySubjectActivity.class};
        for (int i = 0; i < ways.length; i++) {
            AppHost.shown(GroupCenterActivity.class, 15000);
            AppHost.tap(center.findViewById(ways[i]));
            AppHost.shown(screens[i].asSubclass(Activity.class), 3000).finish();
        }
    }

    /** A group's members show page by page as the list scrolls to its end, the first to join marked 管理员. */
    @Test
    public void groupMembersPageByPage() throws Exception {
        signedIn("13917000028");
        // The 24 members are named from 'A' + 0 to 'A' + 23, that is 队员A to 队员X. That is more than
        // the 20 rows of the first page, so a second page is needed.
        String[] members = new String[24];
        for (int i = 0; i < members.length; i++) {
            JsonObject u = new JsonObject();
            u.addProperty("nickname", "队员" + (char) ('A' + i));
            members[i] = server.store.add("users", u).get("id").getAsString();
        }
        String id = group("晨跑俱乐部", members);
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppUtils.openGroupSpace(main, id, "1");
        Activity space = AppHost.shown(GroupSpaceActivity.class, 15000);
        AppHost.until(() -> "24".equals(((TextView) space.findViewById(R.id.group_space_activity_friends_counts))
                .getText().toString()), 15000);
        AppHost.tap(space.findViewById(R.id.group_space_activity_friends_container));
        Activity list = AppHost.shown(GroupMemberActivity.class, 15000);
        ListView view = (ListView) list.findViewById(R.id.common_list_activity_list);
        // The first page holds 20 rows and marks one as 管理员, which must be the first member added,
        // 队员A.
        assertTrue(AppHost.until(() -> rows(view) == 20 && text(list, "管理员") != null, 15000));
        View admin = (View) text(list, "管理员").getParent();
        assertEquals("队员A", ((TextView) admin.findViewById(R.id.user_group_friend_list_item_name)).getText().toString());
        // Selecting the last row reaches the list's end, which must load the remaining 4 members
        // for 24 rows in all.
        view.setSelection(view.getCount() - 1);
        assertTrue("rows " + rows(view), AppHost.until(() -> rows(view) == 24, 15000));
    }

    /** Picks a new PNG in the media picker that is shown, as its grid does for one tapped picture. */
    private static void pickImage() throws Exception {
        Activity picker = AppHost.shown(MediaPickerActivity.class, 15000);
        // An 8 by 8 blue PNG is written into the picker's cache dir, so the result points at a
        // real file.
        File file = new File(picker.getCacheDir(), "logo.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<MediaItem> picked = new ArrayList<>();
        picked.add(new MediaItem(Uri.fromFile(file), false));
        // The result is set before finish so it reaches the screen that started the picker. It
        // holds one MediaItem for the file's URI under "extra_media_selected".
        picker.setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra_media_selected", picked));
        picker.finish();
    }

    /**
     * Counts only data rows; for example, 22 items with one header and one footer give 20.
     */
    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The list row holding the shown text. */
    private static View row(Activity activity, String text) {
        // The text must be shown on screen. The walk climbs to the ListView's direct child, the
        // row.
        View row = text(activity, text);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The shown text view with this text on the screen, or null. */
    public static TextView text(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Searches depth first, children in index order, so the first match in that order wins. Views
     * that are not shown never match.
     */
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
