/*
 * Drives the me tab's follow list in two tests. The first stores a group, signs in through
 * MeJobsTest.startOnMeTab and records two follows with UserSpaceJobsTest.follow, one of user "1"
 * and one of the new group. It then expects the user on the first page, the group only after the
 * radio group is tapped, and the user's signature laid out below the name. The second follows user
 * "1", opens that user's space from the list and then the fans screen, and expects the signed-in
 * user under a nickname written on its stored row.
 */
package cn.cyvetia.ph.social;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import cn.cyvetia.api.UserApi;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.groups.GroupJobsTest;
import cn.cyvetia.ph.users.MeJobsTest;
import cn.cyvetia.ph.users.UserSpaceActivity;
import cn.cyvetia.ph.users.UserSpaceJobsTest;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.host.AppHost;
import standin.server.Main;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FollowJobsTest {

    /** Whom I follow, the users on one page and the groups on the other. */
    @Test
    public void followsListUsersAndGroupsOnTwoPages() throws Exception {
        Main server = Main.start();
        JsonObject group = new JsonObject();
        group.addProperty("nickname", "Runners Club");
        // The group's owner is user "1".
        group.addProperty("user_id", "1");
        // The store gives the group its id, which is read back from the same object further down.
        server.store.add("groups", group);
        MainActivity main = MeJobsTest.startOnMeTab(server, "13900001421");
        // The id comes from the app's own signed-in user, after startOnMeTab.
        String me = UserApi.getInstance().getUser().getId();
        UserSpaceJobsTest.follow(server, me, "2", "1");
        UserSpaceJobsTest.follow(server, me, "3", group.get("id").getAsString());

        AppHost.tap(main.findViewById(R.id.mine_fragment_attention_container));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof AttentionActivity
                && AppHost.visibleTexts().contains("教练小林"), 15000));
        // The group must not show on the users page.
        assertTrue(!AppHost.visibleTexts().contains("Runners Club"));
        // a user's row shows the name with the signature on a line of its own below it
        TextView name = GroupJobsTest.text(AppHost.top(), "教练小林");
        // The signature's top at or below the name's bottom means it sits on a separate line, not
        // beside the name.
        assertTrue(GroupJobsTest.text(AppHost.top(), "每天进步一点点").getTop() >= name.getBottom());
        // Tapping the radio group switches to the groups page. There the group shows and the user
        // no longer does.
        AppHost.tap(AppHost.top().findViewById(R.id.attention_radio_group));
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("Runners Club")
                && !AppHost.visibleTexts().contains("教练小林"), 15000));
    }

    /** The fans of a user, opened from the user's space. */
    @Test
    public void fansOfAUserAreListed() throws Exception {
        Main server = Main.start();
        MainActivity main = MeJobsTest.startOnMeTab(server, "13900001422");
        String me = UserApi.getInstance().getUser().getId();
        // The nickname is set on the stored row after sign-in, and the fans screen reads it when
        // it loads.
        server.store.get("users", me).addProperty("nickname", "Follower One");
        UserSpaceJobsTest.follow(server, me, "2", "1");

        AppHost.tap(main.findViewById(R.id.mine_fragment_attention_container));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof AttentionActivity
                && AppHost.visibleTexts().contains("教练小林"), 15000));
        ListView users = (ListView) AppHost.top().findViewById(R.id.attention_list_fragment_attention);
        // The followed user is the only row, so child 0 is that user.
        AppHost.tap(users.getChildAt(0));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof UserSpaceActivity
                && AppHost.visibleTexts().contains("教练小林"), 15000));
        // The fans screen of user "1" must list the signed-in user, who follows user "1".
        AppHost.tap(AppHost.top().findViewById(R.id.user_space_activity_fan_container));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof FansActivity
                && AppHost.visibleTexts().contains("Follower One"), 15000));
    }
}
