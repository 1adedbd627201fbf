/*
 * A GridView whose onMeasure asks for a height large enough to hold every row, so it sizes to its
 * content instead of scrolling.
 */
package cn.mivolia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class SGridView extends GridView {
    public SGridView(Context context) {
        super(context);
    }

    public SGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SGridView(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);

    }

    // 让GridView按内容全部展开，不再自身滚动
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // MeasureSpec keeps the mode in the top two bits, so the size is limited to MAX_VALUE >>
        // 2; AT_MOST with that bound lets GridView take the full height of its rows.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);


    }
}
