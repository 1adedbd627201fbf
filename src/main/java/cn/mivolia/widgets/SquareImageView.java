package cn.mivolia.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Square {@link View} override, will fix height to the measured width
 */
public class SquareImageView extends ImageView {
	
	/**
	 * Default constructor
	 * @param context
	 */
	public SquareImageView(final Context context) {
		super(context);
	}

	/**
	 * Default constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 * @param defStyleRes
	 */
	@SuppressLint("NewApi")
	public SquareImageView(final Context context, final AttributeSet attrs,
			final int defStyle, final int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	/**
	 * Default constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SquareImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Default constructor
	 * @param context
	 * @param attrs
	 */
	public SquareImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The default size is recorded first only so that getMeasuredWidth() returns the width the
	 * parent offers. The height is then forced to equal it, so an EXACTLY 300 width spec gives a
	 * 300x300 image.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		final int childWidthSize = getMeasuredWidth();
		// The height spec from the parent is discarded. The final height always equals the
		// measured width.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
