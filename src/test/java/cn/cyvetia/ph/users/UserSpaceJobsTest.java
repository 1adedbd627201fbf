/*
 * Covers another user's space as reached from the fans list on the me tab, and one's own space
 * opened directly. Tests first make user "1" follow the signed-in account, so that "1" appears as
 * a fan; openFirstFansSpace then taps that row. The counts, trends, subjects and follow button
 * shown in the space are compared with counts taken from the server's store. shownItems reads how
 * many items a page's list holds, and uses -1 while the page has no view.
 */
package cn.cyvetia.ph.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ListView;

import cn.cyvetia.api.UserApi;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.social.FansActivity;
import cn.cyvetia.ph.subjects.SpaceSubjectFragment;
import cn.cyvetia.ph.trends.SpaceTrendFragment;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.widgets.EmptyRecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UserSpaceJobsTest {

    /** Adds a follow of a user (target type 2) or group (3). */
    public static void follow(Main server, String user, String type, String target) {
        JsonObject row = new JsonObject();
        row.addProperty("user_id", user);
        row.addProperty("target_type", type);
        row.addProperty("target_id", target);
        row.addProperty("time1", Store.now());
        server.store.add("follows", row);
    }

    /** Opens the space of the first fan listed on the me tab's fans page. */
    static UserSpaceActivity openFirstFansSpace(MainActivity main) throws Exception {
        // The caller must already have made the expected fan follow the account, or the wait below
        // for 教练小林 fails.
        AppHost.tap(main.findViewById(R.id.mine_fragment_fan_container));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof FansActivity
                && AppHost.visibleTexts().contains("教练小林"), 10000));
        ListView fans = (ListView) AppHost.top().findViewById(R.id.common_list_activity_list);
        // The first row is tapped, so the expected fan must be listed first.
        AppHost.tap(fans.getChildAt(0));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof UserSpaceActivity
                && AppHost.visibleTexts().contains("教练小林"), 10000));
        return (UserSpaceActivity) AppHost.top();
    }

    /**
     * Only a fragment of the page's class that already has a view is counted, and footers are
     * subtracted from the adapter's count: 4 items with 1 footer gives 3. A -1 result never
     * matches a store count, so waits on it keep going until the page has a view.
     */
    static int shownItems(UserSpaceActivity space, Class<? extends Fragment> page) {
        for (Fragment fragment : space.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment) && fragment.getView() != null) {
                EmptyRecyclerView list = (EmptyRecyclerView) fragment.getView().findViewById(R.id.space_fragment_recycleview);
                return list.getAdapter().getItemCount() - list.getFootersCount();
            }
        }
        return -1;
    }

    /** A user's space, opened from a list, shows the header, the counts and the user's trends and subjects. */
    @Test
    public void spaceShowsHeaderCountsTrendsAndSubjects() throws Exception {
        Main server = Main.start();
        // The subject and the image set below both belong to user "1", whose space is opened.
        MeJobsTest.subject(server, "1", "Hill sprints");
        JsonObject set = new JsonObject();
        set.addProperty("create_type", 2);
        set.addProperty("act_id", "1");
        set.addProperty("belong_id", "1");
        set.addProperty("power", 2);
        set.addProperty("desc1", "Morning run");
        // The image set's content is an empty JSON array.
        set.addProperty("content", "[]");
        set.addProperty("time1", Store.now());
        server.store.add("imagesets", set);
        MainActivity main = MeJobsTest.startOnMeTab(server, "13900001411");
        // The follow is added after sign-in because it needs the signed-in user's id as target.
        follow(server, "1", "2", UserApi.getInstance().getUser().getId());

        UserSpaceActivity space = openFirstFansSpace(main);
        // The attention count must equal the follows made by user "1", counted in the store.
        assertEquals(String.valueOf(server.store.count("follows", "user_id", "1")),
                MeJobsTest.text(R.id.user_space_activity_attention_counts).getText().toString());
        // The fan count must equal the type "2" follows whose target is user "1".
        assertEquals(String.valueOf(server.store.count("follows", "target_type", "2", "target_id", "1")),
                MeJobsTest.text(R.id.user_space_activity_fan_counts).getText().toString());
        assertEquals("5", MeJobsTest.text(R.id.user_space_activity_level).getText().toString());
        // The trends page must list as many items as the image sets acted by user "1".
        assertTrue(AppHost.until(() -> shownItems(space, SpaceTrendFragment.class) == server.store.count("imagesets", "act_id", "1"), 10000));
        ((ViewPager) space.findViewById(R.id.user_space_activity_pager)).setCurrentItem(1);
        boolean shown = AppHost.until(() -> shownItems(space, SpaceSubjectFragment.class) == server.store.count("subjects", "act_id", "1")
                && AppHost.visibleTexts().contains("Hill sprints"), 10000);
        // The failure message carries the item count, the visible texts and the latest toast.
        assertTrue(shownItems(space, SpaceSubjectFragment.class) + " " + AppHost.visibleTexts() + " "
                + ShadowToast.getTextOfLatestToast(), shown);
    }

    /** Follow a user from the space's button, then unfollow; the button and the server's counts follow. */
    @Test
    public void followButtonFollowsAndUnfollows() throws Exception {
        Main server = Main.start();
        MainActivity main = MeJobsTest.startOnMeTab(server, "13900001412");
        String me = UserApi.getInstance().getUser().getId();
        // User "1" follows the signed-in user only so that "1" appears on the fans page.
        follow(server, "1", "2", me);
        UserSpaceActivity space = openFirstFansSpace(main);
        Button button = (Button) space.findViewById(R.id.user_space_activity_attention);
        // Before any tap, the button shows the attention label, meaning this user does not yet
        // follow "1".
        assertEquals(space.getString(R.string.attention_label), button.getText().toString());

        AppHost.tap(button);
        assertTrue(AppHost.until(() -> space.getString(R.string.attented_label).equals(button.getText().toString()), 10000));
        // After the first tap, exactly one type "2" follow row from this user to "1" exists.
        assertEquals(1, server.store.count("follows", "user_id", me, "target_type", "2", "target_id", "1"));
        AppHost.tap(button);
        assertTrue(AppHost.until(() -> space.getString(R.string.attention_label).equals(button.getText().toString()), 10000));
        // The second tap removes that row and restores the label.
        assertEquals(0, server.store.count("follows", "user_id", me, "target_type", "2", "target_id", "1"));
    }

    /** Following oneself from one's own space is refused before any request, and the button stays. */
    @Test
    public void followingOneselfIsRefused() throws Exception {
        Main server = Main.start();
        MainActivity main = MeJobsTest.startOnMeTab(server, "13900001413");
        String me = UserApi.getInstance().getUser().getId();
        // The space opened is the signed-in user's own, by id, not one reached from a list.
        AppUtils.openUserSpace(main, me);
        assertTrue(AppHost.until(() -> AppHost.top() instanceof UserSpaceActivity
                && AppHost.top().findViewById(R.id.user_space_activity_attention).isEnabled(), 10000));
        Button button = (Button) AppHost.top().findViewById(R.id.user_space_activity_attention);
        AppHost.tap(button);
        AppHost.run(500);
        assertEquals(AppHost.top().getString(R.string.attention_self_error_label), ShadowToast.getTextOfLatestToast());
        assertEquals(AppHost.top().getString(R.string.attention_label), button.getText().toString());
        // No follow row of any type exists for this user after the refused tap.
        assertEquals(0, server.store.count("follows", "user_id", me));
    }
}
