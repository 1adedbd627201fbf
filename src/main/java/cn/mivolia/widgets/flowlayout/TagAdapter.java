package cn.mivolia.widgets.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;

/**
 * Feeds a TagFlowLayout: one view per item and the set of checked positions.
 */
public abstract class TagAdapter<T> {

    private final List<T> items;

    private HashSet<Integer> selected = new HashSet<Integer>();

    /** The layout showing this adapter; it rebuilds its tags on every change. */
    private TagFlowLayout layout = null;

    public TagAdapter(List<T> items) {
        this.items = items;
    }

    public abstract View getView(FlowLayout parent, int position, T item);

    int getCount() {
        return items == null ? 0 : items.size();
    }

    T getItem(int position) {
        return items.get(position);
    }

    HashSet<Integer> getSelected() {
        return selected;
    }

    void setLayout(TagFlowLayout layout) {
        this.layout = layout;
    }

    /** Shows the items again, for example after the list was changed. */
    public void notifyDataChanged() {
        if (layout != null) {
            layout.onChanged();
        }
    }

    /** Replaces the checked positions. */
    public void setSelectedList(HashSet<Integer> positions) {
        selected = positions;
        notifyDataChanged();
    }

    /** Checks one more position. */
    public void select(int position) {
        selected.add(position);
        notifyDataChanged();
    }
}
