/*
 * Wraps the caller's adapter in an adapter of its own that appends the footer views after the real
 * items. The observer registered on the caller's adapter turns every change into a full refresh of
 * the wrapper and a new empty check. Footers get view types counted up from Integer.MIN_VALUE, so
 * footer i has type MIN_VALUE + i, and with a grid layout manager those positions take the whole
 * row. The empty view and this list swap visibility only once both an adapter and an empty view
 * are set.
 */
package cn.cyvetia.widgets;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView that shows footer views after the adapter's items (a whole row in a grid) and
 * an empty view instead of itself while the adapter has no items.
 */
public class EmptyRecyclerView extends RecyclerView {

    /** View types of the footers, below any type an adapter uses. */
    private static final int FOOTER_TYPE = Integer.MIN_VALUE;

    private final List<View> footers = new ArrayList<View>();

    private Adapter inner = null;

    private View emptyView = null;

    /**
     * Every range event falls back to onChanged, so the wrapper refreshes everything rather than
     * animating the exact range.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            wrapper.notifyDataSetChanged();
            updateEmptyView();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }
    };

    private final Adapter<ViewHolder> wrapper = new Adapter<ViewHolder>() {
        @Override
        public int getItemCount() {
            return (inner == null ? 0 : inner.getItemCount()) + footers.size();
        }

        @Override
        public int getItemViewType(int position) {
            int count = inner.getItemCount();
            // Example: with 3 items, position 4 is the second footer, type MIN_VALUE + 4 - 3 =
            // MIN_VALUE + 1, which onCreateViewHolder maps back to footers.get(1).
            return position < count ? inner.getItemViewType(position) : FOOTER_TYPE + position - count;
        }

        @Override
        @SuppressWarnings("unchecked")
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType >= FOOTER_TYPE && viewType < FOOTER_TYPE + footers.size()) {
                // A footer sits in a frame, so that a hidden footer takes no room.
                FrameLayout frame = new FrameLayout(parent.getContext());
                frame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                View footer = footers.get(viewType - FOOTER_TYPE);
                // A view can have only one parent; when the wrapper makes a new holder for a
                // footer, for instance after a full refresh, the footer leaves its old frame
                // first, or addView would throw.
                if (footer.getParent() != null) {
                    ((ViewGroup) footer.getParent()).removeView(footer);
                }
                frame.addView(footer);
                return new ViewHolder(frame) {
                };
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Footer positions are skipped: their views are already placed in their frames.
            if (position < inner.getItemCount()) {
                inner.onBindViewHolder(holder, position);
            }
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (inner != null) {
            // Unregisters from the old adapter so its later changes no longer refresh this list.
            inner.unregisterAdapterDataObserver(observer);
        }
        inner = adapter;
        if (inner != null) {
            inner.registerAdapterDataObserver(observer);
        }
        // Without an adapter the wrapper is detached too, so footers are not shown on their own.
        super.setAdapter(inner == null ? null : wrapper);
        updateEmptyView();
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) layout;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Reads inner at call time, so it follows adapter swaps; with 3 items and 2
                    // spans, positions 3 and up take 2 spans, a row each, and the items take 1.
                    return inner != null && position >= inner.getItemCount() ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    public void addFooterView(View view) {
        footers.add(view);
        // Full refresh, since a new footer shifts no item but adds a type and a position.
        wrapper.notifyDataSetChanged();
    }

    public int getFootersCount() {
        return footers.size();
    }

    /**
     * A GONE footer takes no room because its frame wraps its content.
     */
    public void setFooterVisibility(boolean visible) {
        for (View footer : footers) {
            footer.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setEmptyView(View view) {
        emptyView = view;
        updateEmptyView();
    }

    private void updateEmptyView() {
        // With zero items the list hides itself, footers included, and the empty view shows.
        if (emptyView != null && inner != null) {
            boolean empty = inner.getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
