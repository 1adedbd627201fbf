/*
 * Tracks each touch gesture only to spot a pull that starts at, or reaches, the top of the list,
 * and passes every event on to ListView for normal scrolling. The refreshing flag blocks further
 * requests until onRefreshCompleteHead clears it.
 */
package cn.mivolia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView that, when pulled down while its top is in view, shows a progress header and asks
 * its OnRefreshListenerHead for more (older) items; onRefreshCompleteHead() hides the header.
 */
public class DropdownListView extends ListView {

    /**
     * The spinner sits in a frame added as a non-selectable header, so it always holds adapter
     * position 0.
     */
    private final ProgressBar headProgress;

    /**
     * Minimum pull in pixels, four times the touch slop; a slop of 8 px gives 32 px.
     */
    private final int pullDistance;

    /**
     * Y where the pull began at the top, or -1 while no pull is being tracked.
     */
    private float downY = -1;

    private boolean refreshing = false;

    private OnRefreshListenerHead refreshListener = null;

    public DropdownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FrameLayout head = new FrameLayout(context);
        headProgress = new ProgressBar(context);
        headProgress.setVisibility(GONE);
        head.addView(headProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        addHeaderView(head, null, false);
        pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
    }

    public void setOnRefreshListenerHead(OnRefreshListenerHead listener) {
        refreshListener = listener;
    }

    public void onRefreshCompleteHead() {
        refreshing = false;
        headProgress.setVisibility(GONE);
    }

    private boolean atTop() {
        // The header row must be visible and its top not scrolled above the padding; an empty list
        // counts as being at the top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = atTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture that began further down starts counting where it first reaches the
                // top, so scrolling up and then pulling on can still trigger a refresh.
                if (downY < 0 && atTop()) {
                    downY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // With downY 100, release at 140 and a distance of 32, the pull is 40, so this
                // fires, provided the list is still at the top.
                if (downY >= 0 && ev.getY() - downY > pullDistance && atTop() && !refreshing && refreshListener != null) {
                    refreshing = true;
                    headProgress.setVisibility(VISIBLE);
                    refreshListener.onRefresh();
                }
                downY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                break;
        }
        // The result is ListView's own, so flings and item clicks keep working.
        return super.onTouchEvent(ev);
    }

    public interface OnRefreshListenerHead {
        void onRefresh();
    }
}
