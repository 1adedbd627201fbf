/*
 * A vertical container that cuts a child TextView to collapsedMaxLines and shows a toggle button
 * when the text is longer. A click on either child animates the container's height between the
 * collapsed and full sizes. setText marks a pending measure; the next onMeasure measures twice,
 * once unlimited to learn the line count and full height, then once capped, and records
 * collapsedHeight. onClick builds an ExpandAnimation that sets the layout height each frame, caps
 * the text at that height minus headerOffset and fades the text back toward opaque. Touches are
 * intercepted while animating, and the listener hears the new state when the animation ends.
 */
package cn.mivolia.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvetia.ph.R;

/**
 * Expandable TextView that shows a clickable toggle.
 */
public class ExpandableTextView extends LinearLayout implements
        View.OnClickListener {

    private static final String TAG = ExpandableTextView.class
            .getSimpleName();
    /*  总的文本框内容  */
    protected TextView contentText;
    /*  收起或者展开  */
    protected ImageButton toggleButton;
    //收缩行数、收缩高度和实际展开高度
    private int collapsedMaxLines, collapsedHeight, fullTextHeight;

    /**
     * Container height minus text height, that is, the space taken by the other children such as
     * the toggle. It is taken after a collapsed layout so that ExpandAnimation can give the rest
     * of the height to the text.
     */
    private int headerOffset;

    private Drawable expandDrawable, collapseDrawable;

    /**
     * Set by setText and cleared by the next onMeasure, so the two-pass measuring runs once per
     * text change.
     */
    private boolean needsMeasure = false;

    /**
     * True while the text is collapsed; onMeasure then caps the text at collapsedMaxLines.
     * The listener receives its negation.
     */
    private boolean collapsed = true;

    private OnExpandStateChangeListener expandStateListener;
    //动画执行时间
    private int animationDuration;
    //文字的透明度
    private float textAlpha;

    /**
     * True from onClick until the animation ends; onInterceptTouchEvent returns it, so children
     * get no touches mid-animation.
     */
    private boolean animating;

    private SparseBooleanArray expandStates;

    private int position;//当前position
    //可展开文本的id
    private int expandableTextId = 0;
    //展开动作id
    private int expandCollapseToggleId = 0;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    @Override
    public void setOrientation(int orientation) {
        if (LinearLayout.HORIZONTAL == orientation)
            throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");
        super.setOrientation(orientation);
    }

    @Override
    public void onClick(View view) {
        // The toggle is visible only when the text exceeds collapsedMaxLines, so clicks on short
        // text do nothing.
        if (toggleButton.getVisibility() != View.VISIBLE)
            return;

        collapsed = !collapsed;
        /*重新设定按钮的图案*/
        toggleButton.setImageDrawable(collapsed ? expandDrawable : collapseDrawable);

        // mark change
        if (expandStates != null)
            expandStates.put(position, collapsed);

        animating = true;

        Animation animation;
        // Collapsing returns to the height recorded by onMeasure.
        if (collapsed) {
            animation = new ExpandAnimation(this, getHeight(), collapsedHeight);
        } else {
            // Expanding grows by the hidden text height; for example, a container of 200, text of
            // 160 and full text of 400 give 200 + 400 - 160 = 440.
            animation = new ExpandAnimation(this, getHeight(), getHeight() + fullTextHeight - contentText.getHeight());
        }
        // Keeps the last frame's transformation applied after the animation ends.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // dim the text while animating
                setViewAlpha(contentText, textAlpha);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the animation from the view once done; the final height already sits in
                // the layout params.
                clearAnimation();
                // clear the animation flag
                animating = false;
                // notify the listener
                if (expandStateListener != null)
                    expandStateListener.onExpandStateChanged(contentText, !collapsed);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Any running animation is cleared first, so a quick second click restarts from the
        // current height.
        clearAnimation();
        startAnimation(animation);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Prevents click of child views before animation finishes
        return animating;
    }

    @Override
    protected void onFinishInflate() {
        // Child lookup waits for inflation to finish, since both children are found by the ids
        // read in readAttributes.
        bindViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a pending text change, or while the view is gone, a normal single measure is
        // enough.
        if (!needsMeasure || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        needsMeasure = false;
        // 按钮不显示
        toggleButton.setVisibility(GONE);
        // 文字行数无限
        contentText.setMaxLines(Integer.MAX_VALUE);
        // This first pass, with the toggle hidden and no line limit, gives the true line count and
        // the layout that measureFullHeight reads.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Text that fits keeps the toggle hidden and the unlimited line count.
        if (contentText.getLineCount() <= collapsedMaxLines)
            return;

        // Measured before any cap is applied, from the unlimited layout.
        fullTextHeight = measureFullHeight(contentText);
        // An expanded view keeps unlimited lines, so a text change while expanded stays expanded.
        if (collapsed){
            /*设置最大行数为收起时的行数*/
            contentText.setMaxLines(collapsedMaxLines);
        }
        toggleButton.setVisibility(VISIBLE);

        // The second pass, with the cap and the visible toggle, sets the final measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (collapsed) {
            // Real heights exist only after layout, so headerOffset is read in a posted runnable.
            contentText.post(new Runnable() {
                @Override
                public void run() {
                    headerOffset = getHeight() - contentText.getHeight();
                }
            });
            // The measured height of the capped pass becomes the target of a later collapse.
            collapsedHeight = getMeasuredHeight();
        }
    }

    public void setOnExpandStateChangeListener(OnExpandStateChangeListener listener) {
        this.expandStateListener = listener;
    }

    /**
     * Must be called after inflation, since contentText is bound in bindViews.
     */
    public void setText(CharSequence text) {
        // keep track of need to measure
        this.needsMeasure = true;
        contentText.setText(text);
        // keep gone when there is no text to show
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public CharSequence getText() {
        // Returns an empty string before the text child is bound.
        return contentText == null ? "" : contentText.getText();
    }

    private void readAttributes(AttributeSet attrs) {
        // Defaults are 8 lines, 300 ms and alpha 0.7.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);

        //  默认显示8行
        this.collapsedMaxLines = typedArray.getInt(R.styleable.ExpandableTextView_maxCollapsedLines, 8);
        //  动画执行时间
        this.animationDuration = typedArray.getInt(R.styleable.ExpandableTextView_animDuration, 300);
        //  文字降低的透明度
        this.textAlpha = typedArray.getFloat(R.styleable.ExpandableTextView_animAlphaStart, 0.7f);
        //  展开和关闭按钮的图标的drawable
        this.expandDrawable = typedArray.getDrawable(R.styleable.ExpandableTextView_expandDrawable);
        this.collapseDrawable = typedArray.getDrawable(R.styleable.ExpandableTextView_collapseDrawable);
        //  获取两个控件的资源id
        expandableTextId = typedArray.getResourceId(R.styleable.ExpandableTextView_expandableTextId, 0);
        expandCollapseToggleId = typedArray.getResourceId(R.styleable.ExpandableTextView_expandCollapseToggleId, 0);

        // Missing drawable attributes fall back to the bundled expand and collapse icons.
        if (expandDrawable == null)
            expandDrawable = getDrawableCompat(getContext(), R.mipmap.icon_expand_small);

        if (collapseDrawable == null)
            collapseDrawable = getDrawableCompat(getContext(), R.mipmap.icon_collapse_small);

        typedArray.recycle();

        // enforce vertical orientation，并在设置文本前设为gone
        setOrientation(LinearLayout.VERTICAL);
        // The view stays hidden until setText supplies non-empty text.
        setVisibility(GONE);
    }

    private void bindViews() {
        contentText = (TextView) findViewById(expandableTextId);
        contentText.setOnClickListener(this);
        toggleButton = (ImageButton) findViewById(expandCollapseToggleId);
        // The icon follows the current state: the expand icon while collapsed, the collapse icon
        // while expanded.
        toggleButton.setImageDrawable(collapsed ? expandDrawable : collapseDrawable);
        toggleButton.setOnClickListener(this);
    }

    // 判断SDK的版本
    private static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    // 透明度设置方法
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void setViewAlpha(View v, float alpha) {
        // Before Honeycomb there is no View.setAlpha, so a zero-length AlphaAnimation held after
        // its end gives the same fixed opacity.
        if (isHoneycombOrLater()) {
            v.setAlpha(alpha);
        } else {
            AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
            anim.setDuration(0);
            anim.setFillAfter(true);
            v.startAnimation(anim);
        }
    }

    // 获取drawable方法
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Drawable getDrawableCompat(Context context, int resId) {
        final Resources res = context.getResources();
        // The theme-aware overload exists from Lollipop on; older versions use the single-argument
        // one.
        if (isLollipopOrLater()) {
            return res.getDrawable(resId, context.getTheme());
        } else {
            return res.getDrawable(resId);
        }
    }

    // 测量方法
    private static int measureFullHeight(TextView textView) {
        // The top of the line after the last one is the bottom of all the text, and the compound
        // paddings add the space above and below it. This needs a laid-out TextView so that
        // getLayout is not null.
        return textView.getLayout().getLineTop(textView.getLineCount())
                + textView.getCompoundPaddingTop()
                + textView.getCompoundPaddingBottom();
    }

    //  定义动画类
    class ExpandAnimation extends Animation {
        private final int startHeight;
        private final int endHeight;
        private final View target;

        //  目标控件、开始高度、结束高度
        public ExpandAnimation(View target, int startHeight, int endHeight) {
            this.target = target;
            this.startHeight = startHeight;
            this.endHeight = endHeight;
            setDuration(animationDuration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Interpolates linearly from the start height to the end height; for example, 200 to
            // 440 at time 0.5 gives 320.
            int newHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
            // The text gets whatever the other children leave of this frame's height.
            contentText.setMaxHeight(newHeight - headerOffset);
            // Alpha climbs from textAlpha to 1, so 0.7 at time 0.5 gives 0.85; the step is skipped
            // when textAlpha is already 1.
            if (Float.compare(textAlpha, 1.f) != 0)
                setViewAlpha(contentText, textAlpha + ((1.f - textAlpha) * interpolatedTime));
            // Writing the layout height and requesting a layout resizes the container on every
            // frame.
            target.getLayoutParams().height = newHeight;
            target.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework that this animation changes the view's size.
            return true;
        }
    }

    public interface OnExpandStateChangeListener {

        /**
         * isExpanded is true after an expand finishes and false after a collapse.
         */
        void onExpandStateChanged(TextView textView, boolean isExpanded);
    }
}
