package cn.mivolia.widgets.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that, between startAutoScroll() and stopAutoScroll(), turns to the next page every
 * interval, and from the last page back to the first.
 */
public class AutoScrollViewPager extends ViewPager {

    private int interval = 3000;

    private final Handler handler = new Handler();

    private final Runnable scroller = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Milliseconds between two pages. */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void startAutoScroll() {
        handler.removeCallbacks(scroller);
        handler.postDelayed(scroller, interval);
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(scroller);
    }
}
