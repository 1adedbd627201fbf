package cn.mivolia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView override for scrollviews
 */
public class SListView extends ListView {
	
	/**
	 * Default constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	/**
	 * Default constructor
	 * @param context
	 * @param attrs
	 */
	public SListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Default constructor
	 * @param context
	 */
	public SListView(Context context) {
		super(context);
	}
	
    /**
     * Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, because the top two bits
     * hold the mode. With AT_MOST the list measures every item, so it can sit inside a scroll
     * view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the largest possible height so that all items are shown
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }


}
