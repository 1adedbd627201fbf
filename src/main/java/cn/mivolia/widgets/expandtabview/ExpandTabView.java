/*
 * Stacks every tab view in one FrameLayout panel and keeps at most one visible; openIndex records
 * which one, with -1 meaning closed. open always collapses first, so the previous button and view
 * are reset before the new ones show. The listener is told after the panel has changed.
 */
package cn.mivolia.widgets.expandtabview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row of tab buttons over a panel. A click on a button opens its view in the panel, or closes
 * the panel when that view is already open, and is then reported to the OnButtonClickListener.
 */
public class ExpandTabView extends LinearLayout {

    private final LinearLayout tabBar;

    private final FrameLayout panel;

    /**
     * Indexes match the titles and views passed to setViews.
     */
    private final ArrayList<TextView> buttons = new ArrayList<TextView>();

    private ArrayList<View> views = new ArrayList<View>();

    private int openIndex = -1;

    private OnButtonClickListener buttonClickListener = null;

    public ExpandTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tabBar = new LinearLayout(context);
        addView(tabBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        panel = new FrameLayout(context);
        panel.setVisibility(GONE);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** One tab per title; the view at the same index opens under it. */
    public void setViews(ArrayList<String> titles, ArrayList<View> views) {
        // Must run before the lists are cleared, while openIndex still points into the old buttons
        // and views.
        collapse();
        tabBar.removeAllViews();
        panel.removeAllViews();
        buttons.clear();
        this.views = views;
        // 12 dp in pixels, truncated; a density of 2.0 gives 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.size(); i++) {
            TextView button = new TextView(getContext());
            button.setText(titles.get(i));
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, padding, 0, padding);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the open tab closes the panel; a click on any other tab switches
                    // to it.
                    if (openIndex == index) {
                        collapse();
                    } else {
                        open(index);
                    }
                    if (buttonClickListener != null) {
                        buttonClickListener.onButtonClick(index);
                    }
                }
            });
            // Zero width with weight 1 shares the bar's width equally among the buttons.
            tabBar.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            buttons.add(button);
            // views needs at least titles.size() entries; views beyond the titles are never added.
            views.get(i).setVisibility(GONE);
            panel.addView(views.get(i));
        }
    }

    public void setTitle(int index, String title) {
        buttons.get(index).setText(title);
    }

    private void open(int index) {
        collapse();
        openIndex = index;
        // The selected state lets the button's drawables mark the open tab.
        buttons.get(index).setSelected(true);
        views.get(index).setVisibility(VISIBLE);
        panel.setVisibility(VISIBLE);
    }

    /** Closes the open view, if any. */
    public void collapse() {
        if (openIndex >= 0) {
            buttons.get(openIndex).setSelected(false);
            views.get(openIndex).setVisibility(GONE);
            openIndex = -1;
        }
        // The panel is hidden even when nothing was open.
        panel.setVisibility(GONE);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        buttonClickListener = listener;
    }

    public interface OnButtonClickListener {
        void onButtonClick(int index);
    }
}
