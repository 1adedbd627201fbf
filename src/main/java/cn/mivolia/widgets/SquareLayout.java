package cn.mivolia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Square {@link RelativeLayout} override, will fix both width and height to the
 * measured width
 */
public class SquareLayout extends RelativeLayout {

	/**
	 * Default constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SquareLayout(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Default constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public SquareLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Default constructor
	 * 
	 * @param context
	 */
	public SquareLayout(final Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		int childWidthSize = getMeasuredWidth();
		int childHeightSize = getMeasuredHeight();
		// Both dimensions reuse the width-derived EXACTLY spec. Children are laid out inside a
		// width-by-width square, and the height offered by the parent never affects the result.
		final int newMeasurement = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
		super.onMeasure(newMeasurement, newMeasurement);
	}
}
