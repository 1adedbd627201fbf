/*
 * Checks DropdownListView's head refresh, where pull drives one touch gesture down from near the
 * top of a laid-out list. The test counts calls to the head refresh listener. A short pull asks
 * for nothing and a long pull asks once. A second long pull while the refresh is running asks
 * nothing more, and onRefreshCompleteHead lets the next pull ask again.
 */
package cn.mivolia.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The chat loads older messages once per pull at the top, until the load completes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DropdownListViewTest {

    /**
     * Counts calls to the head refresh listener across the whole test.
     */
    private int asked = 0;

    /**
     * One gesture: down at y 10, a move halfway, and up at 10 plus distance, stamped 0, 10 and 20
     * ms after now.
     */
    private void pull(DropdownListView list, float distance) {
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 10 + distance / 2, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
    }

    @Test
    public void aPullAtTheTopAsksOnceUntilTheRefreshCompletes() {
        Application app = RuntimeEnvironment.getApplication();
        DropdownListView list = new DropdownListView(app, null);
        list.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
        // Measuring and laying out at 400 by 800 gives the list its rows and leaves it scrolled to
        // the top, where a pull can start.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        list.setOnRefreshListenerHead(new DropdownListView.OnRefreshListenerHead() {
            @Override
            public void onRefresh() {
                asked++;
            }
        });

        // A 5 pixel pull is too short to ask for a refresh.
        pull(list, 5);
        assertEquals(0, asked);
        pull(list, 300);
        // A second long pull while the first refresh is still running must not ask again, so the
        // count stays at 1.
        pull(list, 300);
        assertEquals(1, asked);
        // Completing the refresh is what lets the next long pull ask again, raising the count to
        // 2.
        list.onRefreshCompleteHead();
        pull(list, 300);
        assertEquals(2, asked);
    }
}
