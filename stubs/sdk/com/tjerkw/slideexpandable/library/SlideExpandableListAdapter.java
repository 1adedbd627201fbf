// Stand-in for Android-SlideExpandableListView's SlideExpandableListAdapter (not served by any registry):
// finds each row's toggle button and expandable view by the ids it is given.
package com.tjerkw.slideexpandable.library;

import android.view.View;
import android.widget.ListAdapter;

public class SlideExpandableListAdapter extends AbstractSlideExpandableListAdapter {

    private final int toggleButtonId;
    private final int expandableViewId;

    public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
        super(wrapped);
        this.toggleButtonId = toggleButtonId;
        this.expandableViewId = expandableViewId;
    }

    @Override
    public View getExpandToggleButton(View parent) {
        return parent.findViewById(toggleButtonId);
    }

    @Override
    public View getExpandableView(View parent) {
        return parent.findViewById(expandableViewId);
    }
}
