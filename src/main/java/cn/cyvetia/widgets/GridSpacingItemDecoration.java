package cn.cyvetia.widgets;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps of spacing pixels between the cells of a grid of spanCount columns; none at the
 * outer edges, nor beside an item that takes the whole row.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    private final int spanCount;

    public GridSpacingItemDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        GridLayoutManager.LayoutParams cell = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int column = cell.getSpanIndex();
        outRect.left = column * spacing / spanCount;
        outRect.right = spacing - (column + cell.getSpanSize()) * spacing / spanCount;
        outRect.top = position > 0 && ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup()
                .getSpanGroupIndex(position, spanCount) > 0 ? spacing : 0;
    }
}
