package cn.cyvetia.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Draws the given drawable after each item of a linear list: below it in a vertical list, to its
 * right in a horizontal one.
 */
public class LinearDividerDecoration extends DividerItemDecoration {

    public LinearDividerDecoration(Context context, int orientation, int drawableId) {
        super(context, orientation);
        setDrawable(ContextCompat.getDrawable(context, drawableId));
    }
}
