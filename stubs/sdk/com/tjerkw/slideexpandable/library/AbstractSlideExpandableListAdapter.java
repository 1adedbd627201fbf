// Stand-in for Android-SlideExpandableListView's AbstractSlideExpandableListAdapter (not served by any
// registry): wraps a ListAdapter; in each row a toggle button shows or hides the row's expandable view and
// tells the listener. Rows keep their state as the list recycles them.
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.BitSet;

/**
 * Wraps a ListAdapter, delegating every ListAdapter call to it, and in getView adds a toggle that
 * flips the row's expanded bit, kept by position.
 */
public abstract class AbstractSlideExpandableListAdapter implements ListAdapter {

    public interface OnItemExpandCollapseListener {
        void onExpand(View itemView, int position);

        void onCollapse(View itemView, int position);
    }

    private final ListAdapter wrapped;
    private final BitSet expanded = new BitSet();
    private OnItemExpandCollapseListener listener;

    public AbstractSlideExpandableListAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
    }

    public abstract View getExpandToggleButton(View parent);

    public abstract View getExpandableView(View parent);

    public void setItemExpandCollapseListener(OnItemExpandCollapseListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = wrapped.getView(position, convertView, parent);
        final View target = getExpandableView(row);
        target.setVisibility(expanded.get(position) ? View.VISIBLE : View.GONE);
        getExpandToggleButton(row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean expand = !expanded.get(position);
                expanded.set(position, expand);
                // Shows or hides at once, without the library's slide animation, and leaves any
                // other expanded row open.
                target.setVisibility(expand ? View.VISIBLE : View.GONE);
                if (listener != null) {
                    if (expand) {
                        listener.onExpand(target, position);
                    } else {
                        listener.onCollapse(target, position);
                    }
                }
            }
        });
        return row;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrapped.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
    }
}
