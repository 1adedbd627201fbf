/*
 * Launches MainActivity with a signed-in user and one saved conversation counting 3, waits for the
 * chat service to connect, and checks that the find tab's badge reads 3. It then taps the four
 * tabs from last to first. For each tab it checks that the pager moved to that page, that the
 * page's fragment is visible, that the toolbar is shown with the expected title or hidden, and
 * that the tapped tab's text color differs from its neighbour's.
 */
package cn.cyvetia.ph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import cn.cyvetia.api.DataRepository;
import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.entities.MessageEntity;
import cn.cyvetia.entities.UserEntity;

import com.readystatesoftware.viewbadger.BadgeView;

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
public class MainActivityStartTest {

    /**
     * Started as Android starts it, with a signed-in user who has 3 unread messages: the chat service is bound
     * and connected, the find tab's badge shows 3, and a tap on each of the four tabs shows its page and its title, the tab standing out.
     */
    @Test
    public void startShowsTheUnreadBadgeAndEachTabsPage() throws Exception {
        Main server = Main.start();
        UserEntity user = TestAccounts.signIn(server, "13900000012");
        MessageEntity conversation = new MessageEntity();
        conversation.setId(user.getId() + "_1_-4");
        conversation.setBelong_id(user.getId());
        // A count of 3 is the number the find tab's badge is expected to show.
        conversation.setCounts(3);
        DataRepository.getInstance().saveMessage(conversation);

        MainActivity activity = (MainActivity) AppHost.launch().get();
        // Polls up to 100 times at 100 ms, about 10 seconds, before the assert below decides.
        for (int i = 0; i < 100 && !ChatServiceManager.getInstance().getChatService().isConnected(); i++) {
            AppHost.run(100);
        }
        assertTrue(ChatServiceManager.getInstance().getChatService().isConnected());
        BadgeView badge = (BadgeView) activity.findViewById(R.id.main_activity_tabbar_find_counts);
        assertTrue(badge.isShown());
        assertEquals("3", badge.getText().toString());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_activity_viewpager);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_activity_toolbar);
        int[] tabs = {R.id.main_activity_tabbar_course, R.id.main_activity_tabbar_trend,
                R.id.main_activity_tabbar_find, R.id.main_activity_tabbar_mine};
        String[] titles = {"课程", null, "发现", "我的"};
        // Walking backwards means each tap moves the pager to a page other than the one shown
        // before it.
        for (int page = tabs.length - 1; page >= 0; page--) {
            TextView tab = (TextView) activity.findViewById(tabs[page]);
            AppHost.tap(tab);
            AppHost.run(1000);
            assertEquals(page, pager.getCurrentItem());
            // FragmentPagerAdapter tags its fragments "android:switcher:" plus pager id and
            // position, so this finds the tapped page's fragment and checks it is on screen.
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId()
                    + ":" + page).getView().getGlobalVisibleRect(new Rect()));
            // the trend page hides the toolbar; the others name themselves in it
            assertEquals(titles[page] != null, toolbar.isShown());
            if (titles[page] != null) {
                assertEquals(titles[page], toolbar.getTitle().toString());
            }
            // The index wraps with modulo, so the last tab (page 3) is compared with the first
            // (page 0).
            TextView other = (TextView) activity.findViewById(tabs[(page + 1) % tabs.length]);
            // Different colors show the selected tab stands out from an unselected neighbour.
            assertNotEquals(other.getCurrentTextColor(), tab.getCurrentTextColor());
        }
    }
}
