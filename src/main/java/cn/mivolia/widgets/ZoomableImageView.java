package cn.mivolia.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The {@link ZoomableImageView} wraps your ImageView and adds pinch-to-zoom,
 * panning and double tap capabilities to it.
 */
public class ZoomableImageView extends ImageView {

	/**
	 * INIT means no gesture, DRAG means single-finger panning, and ZOOM is set by the scale
	 * detector. ZOOM stops panning until the next ACTION_DOWN.
	 */
	private static enum TouchMode {
		INIT, DRAG, ZOOM
	}

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	private TouchMode mode;

	private Matrix matrix;
	private float[] matrixValues;

	private PointF lastTouch;
	private float currentScale;
	private float maxScale;
	private float minScale;
	private float contentWidth;
	private float contentHeight;
	private int viewWidth;
	private int viewHeight;
	private float translateX;
	private ClickListener clickListener = null;

	/**
	 * Constructor of {@link ZoomableImageView}
	 * 
	 * @param context
	 */
	public ZoomableImageView(final Context context) {
		super(context);
		lastTouch = new PointF();
		matrixValues = new float[9];
		currentScale = 1f;
		maxScale = 3f;
		minScale = 1f;
		setUp(context);
	}

	/**
	 * Constructor of {@link ZoomableImageView}
	 * 
	 * @param context
	 * @param attrs
	 */
	public ZoomableImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		lastTouch = new PointF();
		matrixValues = new float[9];
		currentScale = 1f;
		maxScale = 3f;
		minScale = 1f;
		setUp(context);
	}

	/**
	 * Constructor of {@link ZoomableImageView}
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ZoomableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		currentScale = 1f;
		lastTouch = new PointF();
		matrixValues = new float[9];
		maxScale = 3f;
		minScale = 1f;
		setUp(context);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Both detectors see every event first. A pinch can therefore switch mode to ZOOM before
		// the move handling below runs.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);

		PointF currentTouch = new PointF(event.getX(), event.getY());

		boolean inBounds = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouch.set(currentTouch);
			mode = TouchMode.DRAG;
			// The gesture is claimed at touch-down so that a scrolling parent cannot take it
			// before the drag has been judged.
			disallowParentIntercept();
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == TouchMode.DRAG) {
				inBounds = dragImage(currentTouch);
				if (inBounds) {
					disallowParentIntercept();
					lastTouch.set(currentTouch);
				} else {
					// When the drag is refused, the parent may intercept, and this event is
					// reported as unhandled.
					allowParentIntercept();
					return false;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = TouchMode.INIT;
			break;
		case MotionEvent.ACTION_UP:
			mode = TouchMode.INIT;
			allowParentIntercept();
			break;
		default:
			break;
		}

		setImageMatrix(matrix);
		invalidate();
		return true;
	}

	/**
	 * Disallow parent touches so that view pager will not eat them
	 */
	private void disallowParentIntercept() {
		getParent().requestDisallowInterceptTouchEvent(true);
	}

	/**
	 * Allow the parent to intercept touches again
	 */
	private void allowParentIntercept() {
		getParent().requestDisallowInterceptTouchEvent(false);
	}

	private void setUp(final Context context) {
		// Taps reach the ClickListener through the gesture detector instead of View click
		// handling.
		super.setClickable(false);

		matrix = new Matrix();
		mode = TouchMode.INIT;

		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		gestureDetector = new GestureDetector(context, new GestureListener());
		// setImageMatrix only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The spec sizes are used as the view size. Every re-measure with a drawable refits the
		// image and resets the zoom to 1.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (hasDrawable()) {
			fitToScreen();
		}
	}

	/**
	 * Resets the view to its initial state. Call this method if you change the
	 * drawable dynamically.
	 */
	public void fitToScreen() {
		// This requires a drawable with non-zero intrinsic size, as hasDrawable() checks. For a
		// 1000x800 view and a 500x500 drawable, the scale is min(2, 1.6) = 1.6, giving an 800x800
		// image offset by 100 on x and 0 on y.
		float scale = getScaleForDrawable();
		matrix.setScale(scale, scale);

		float redundantYSpace = (viewHeight - (scale * getDrawable().getIntrinsicHeight())) / 2;
		float redundantXSpace = (viewWidth - (scale * getDrawable().getIntrinsicWidth())) / 2;

		matrix.postTranslate(redundantXSpace, redundantYSpace);

		// contentWidth and contentHeight are the fitted image size at scale 1 (800x800 in the
		// example above). Every clamp multiplies them by currentScale.
		contentWidth = viewWidth - (2 * redundantXSpace);
		contentHeight = viewHeight - (2 * redundantYSpace);
		setImageMatrix(matrix);

		currentScale = 1f;
		mode = TouchMode.INIT;
	}

	/**
	 * Returns the maximum zoom scale
	 * 
	 * @return max zoom scale
	 */
	public float getMaxScale() {
		return maxScale;
	}

	/**
	 * Sets the maximum zoom scale
	 * 
	 * @param maxScale
	 */
	public void setMaxScale(final float maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * Returns the minimum zoom scale
	 * 
	 * @return min zoom scale
	 */
	public float getMinScale() {
		return minScale;
	}

	/**
	 * Sets the minimum zoom scale
	 * 
	 * @param minScale
	 */
	public void setMinScale(final float minScale) {
		this.minScale = minScale;
	}

	/**
	 * No move happens when isDragBlocked reports that clamping would cancel the whole horizontal move
	 * (or the whole vertical one when there is no horizontal delta).
	 * The false result lets onTouchEvent hand the gesture to the parent.
	 */
	private boolean dragImage(final PointF currentPoint) {
		if (isDragBlocked(currentPoint)) {
			return false;
		}

		float transByX = currentPoint.x - lastTouch.x;
		float transByY = currentPoint.y - lastTouch.y;

		// An axis whose scaled content fits inside the view gets a zero delta, so it cannot pan.
		transByX = getDragDelta(transByX, viewWidth, contentWidth * currentScale);
		transByY = getDragDelta(transByY, viewHeight, contentHeight * currentScale);

		// clampTranslation reads this horizontal delta to decide whether the parent may take over.
		translateX = transByX;
		matrix.postTranslate(transByX, transByY);
		clampTranslation();
		return true;
	}

	/**
	 * Returns true when the clamping would cancel the whole horizontal drag, or, when the
	 * horizontal delta is zero, the whole vertical drag, i.e. the image cannot move further in
	 * that direction
	 */
	private boolean isDragBlocked(final PointF currentPoint) {
		Matrix translate = new Matrix();
		translate.set(matrix);
		float transByX = currentPoint.x - lastTouch.x;
		float transByY = currentPoint.y - lastTouch.y;

		transByX = getDragDelta(transByX, viewWidth, contentWidth * currentScale);
		transByY = getDragDelta(transByY, viewHeight, contentHeight * currentScale);
		translate.postTranslate(transByX, transByY);
		translate.getValues(matrixValues);

		float xTrans = matrixValues[Matrix.MTRANS_X];
		float xTransDelta = getClampOffset(xTrans, viewWidth, contentWidth * currentScale);
		float yTransDelta = getClampOffset(matrixValues[Matrix.MTRANS_Y], viewHeight, contentHeight * currentScale);

		return xTransDelta + transByX == 0 && (transByX != 0 || yTransDelta + transByY == 0);
	}

	/**
	 * The accumulated scale is clamped to [minScale, maxScale], and the applied factor shrinks to
	 * match. With currentScale 2, maxScale 3 and factor 2, the result 4 is capped at 3, so the
	 * factor becomes 1.5.
	 */
	private void scale(final float focusX, final float focusY, float scale) {
		float lastScale = currentScale;
		float newScale = lastScale * scale;
		if (newScale > maxScale) {
			currentScale = maxScale;
			scale = maxScale / lastScale;
		} else if (newScale < minScale) {
			currentScale = minScale;
			scale = minScale / lastScale;
		} else {
			currentScale = newScale;
		}
		// While content fits either axis, scaling is centred on the view so the image stays
		// centred. Otherwise it follows the gesture focus.
		if (isSmallerThanView()) {
			matrix.postScale(scale, scale, viewWidth / 2f, viewHeight / 2f);
		} else {
			matrix.postScale(scale, scale, focusX, focusY);
		}
		clampTranslation();
	}

	private void clampTranslation() {
		matrix.getValues(matrixValues);

		float xTrans = matrixValues[Matrix.MTRANS_X];
		float yTrans = matrixValues[Matrix.MTRANS_Y];

		float xTransDelta = getClampOffset(xTrans, viewWidth, contentWidth * currentScale);
		float yTransDelta = getClampOffset(yTrans, viewHeight, contentHeight * currentScale);

		// Let the parent take over the swipe if the image is at its horizontal edge
		if (translateX + xTransDelta == 0) {
			allowParentIntercept();
		} else {
			disallowParentIntercept();
		}

		matrix.postTranslate(xTransDelta, yTransDelta);
	}

	/**
	 * This returns the shift to add to trans. Smaller content must keep trans in [0, view -
	 * content]; larger content in [view - content, 0]. With view 1000 and content 1600, trans 50
	 * gives -50 and trans -700 gives 100.
	 */
	private float getClampOffset(final float trans, final float viewSize, final float contentSize) {

		float maxTrans, minTrans;
		float clampTrans = 0;

		if (contentSize <= viewSize) {
			maxTrans = viewSize - contentSize;
			minTrans = 0;
		} else {
			maxTrans = 0;
			minTrans = viewSize - contentSize;
		}

		if (trans < minTrans) {
			clampTrans = minTrans - trans;
		} else if (trans > maxTrans) {
			clampTrans = maxTrans - trans;
		}

		return clampTrans;
	}

	private float getDragDelta(final float transBy, final float viewSize, final float contentSize) {
		if (contentSize <= viewSize) {
			return 0;
		}
		return transBy;
	}

	private float getScaleForDrawable() {
		float xScale = viewWidth / (float) getDrawable().getIntrinsicWidth();
		float yScale = viewHeight / (float) getDrawable().getIntrinsicHeight();
		return Math.min(xScale, yScale);
	}

	private boolean hasDrawable() {
		return getDrawable() != null && getDrawable().getIntrinsicWidth() != 0
				&& getDrawable().getIntrinsicHeight() != 0;
	}

	private boolean isSmallerThanView() {
		return (contentWidth * currentScale) <= viewWidth || (contentHeight * currentScale) <= viewHeight;
	}

	private boolean isZoomed() {
		// Exact comparison works because fitToScreen, and clamping at the default minScale, store
		// exactly 1f.
		return currentScale != 1;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(final ScaleGestureDetector detector) {
			mode = TouchMode.ZOOM;
			return true;
		}

		@Override
		public boolean onScale(final ScaleGestureDetector detector) {
			scale(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
			return true;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			// A double tap toggles the zoom. From scale 1, a factor of maxScale lands exactly on
			// maxScale at the tap point.
			if (isZoomed()) {
				fitToScreen();
			} else {
				scale(e.getX(), e.getY(), maxScale);
			}
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			if (clickListener != null){
				// Show-press fires when a touch stays down briefly without moving, so the callback
				// can also precede a drag or a double tap.
				clickListener.onClick();
			}
			super.onShowPress(e);
		}

	}
	
	/**
	 * {@link ZoomableImageView}'s onClick callback
	 */
	public interface ClickListener{
		/**
		 * Called when view is to be clicked
		 */
		public void onClick();
	}
	
	/**
	 * Sets the {@link ZoomableImageView} {@link ClickListener} for the sole callback event onClick()
	 * @param listener
	 */
	public void setClickCallback(final ClickListener listener){
		this.clickListener = listener;
	}
}
