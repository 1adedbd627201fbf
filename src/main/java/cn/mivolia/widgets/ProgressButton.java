/*
 * A Button that switches between a normal look and a loading look. showLoadingState saves the
 * current compound drawables, puts the loading drawables from XML in their place, may disable
 * clicks and shows loadingText; showNormalState restores the saved drawables and defaultText.
 * While loading, onDraw drives the loading drawables: it starts Animatable ones once and animates
 * the others by drawable level from a looping alpha animation. The XML constructors read the
 * drawables and texts and apply the initial state, while the code-only constructor starts with no
 * loading drawables and no texts.
 */
package cn.mivolia.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;

import cn.cyvetia.ph.R;

import java.util.Arrays;

public class ProgressButton extends Button {
    /**
     * A looping 0-to-1 alpha animation that is never attached to a view; onDraw samples it to set
     * the level of drawables that are not Animatable.
     */
    private Animation loadingAnimation;
    private Transformation transformation;

    /**
     * Indexed left, top, right, bottom, like the compound drawables; a null slot keeps the
     * original drawable.
     */
    private Drawable loadingDrawables[];

    /**
     * Set by showLoadingState and cleared in onDraw once the Animatable drawables are started.
     */
    private boolean animationStarted;
    private boolean loading;
    private boolean disableClickWhileLoading;

    private String defaultText;
    private String loadingText;

    /**
     * Compound drawables saved on entering loading and restored by showNormalState.
     */
    private Drawable originalDrawables[];

    private Context mContext = null;

    public ProgressButton(Context context) {
        // A button created in code gets an empty loading set, so its states only swap text and
        // clickability.
        super(context);
        init(context);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * 展示正常状态
     */
    public void showNormalState() {
        // If nothing was saved, loading never started, so the drawables are left alone.
        if (originalDrawables != null) {
            // bring back original drawables
            setCompoundDrawablesWithIntrinsicBounds(originalDrawables[0], originalDrawables[1], originalDrawables[2], originalDrawables[3]);
        }

        //  回复点击事件
        if (disableClickWhileLoading)
            setClickable(true);

        // clear the loading flag
        loading = false;

        //  根据当前的加载状态改变，改变文字
        updateText();
    }

    /**
     * 展示loading状态图片  加载就会有加载图标
     * Copy 一份原先的，然后再设置加载图标
     */
    public void showLoadingState() {
        // keep the original drawables
        if (!loading || originalDrawables == null)
            originalDrawables = Arrays.copyOf(getCompoundDrawables(), 4);

        // set the loading drawables
        setCompoundDrawables(loadingDrawables[0] == null ? originalDrawables[0] : loadingDrawables[0],
                loadingDrawables[1] == null ? originalDrawables[1] : loadingDrawables[1],
                loadingDrawables[2] == null ? originalDrawables[2] : loadingDrawables[2],
                loadingDrawables[3] == null ? originalDrawables[3] : loadingDrawables[3]);

        // Clicks are blocked only if the disableClickOnLoading attribute was set.
        if (disableClickWhileLoading)
            setClickable(false);

        // Set before updateText so that loadingText is chosen; the flag also gates drawing in
        // onDraw and stops a second call from saving the loading drawables as originals.
        loading = true;
        animationStarted = true;
        updateText();
    }


    private void init(Context context) {
        this.mContext = context;
        loadingDrawables = new Drawable[4];
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        this.mContext = context;

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ProgressButton);

        // Order is left, top, right, bottom; absent attributes leave null.
        loadingDrawables = new Drawable[]{
                styledAttrs.hasValue(R.styleable.ProgressButton_loadingDrawableLeft) ? styledAttrs.getDrawable(R.styleable.ProgressButton_loadingDrawableLeft) : null,
                styledAttrs.hasValue(R.styleable.ProgressButton_loadingDrawableTop) ? styledAttrs.getDrawable(R.styleable.ProgressButton_loadingDrawableTop) : null,
                styledAttrs.hasValue(R.styleable.ProgressButton_loadingDrawableRight) ? styledAttrs.getDrawable(R.styleable.ProgressButton_loadingDrawableRight) : null,
                styledAttrs.hasValue(R.styleable.ProgressButton_loadingDrawableBottom) ? styledAttrs.getDrawable(R.styleable.ProgressButton_loadingDrawableBottom) : null
        };
        //  初始化文字
        defaultText = this.getText().toString();
        // Stays empty unless the loadingText attribute is given.
        loadingText = "";

        if (styledAttrs.hasValue(R.styleable.ProgressButton_loadingText)) {
            loadingText = styledAttrs.getString(R.styleable.ProgressButton_loadingText);
        }

        //  是否开启加载，和是否加载时无法点击
        if (styledAttrs.hasValue(R.styleable.ProgressButton_loading)) {
            // The initial state comes from XML and is applied below.
            loading = styledAttrs.getBoolean(R.styleable.ProgressButton_loading, false);
        }
        if (styledAttrs.hasValue(R.styleable.ProgressButton_disableClickOnLoading)) {
            disableClickWhileLoading = styledAttrs.getBoolean(R.styleable.ProgressButton_disableClickOnLoading, false);
        }
        styledAttrs.recycle();

        // Without any loading drawable, no animation is prepared and no initial state is applied,
        // so the button keeps its XML text.
        if (hasLoadingDrawables()) {
            prepareLoadingAnimation();
            if (loading)
                showLoadingState();
            else
                showNormalState();
        }
    }


    public void setDefaultText(String text) {
        this.defaultText = text;
        updateText();
    }

    public void setDefaultText(int resId) {
        // Resolved through the context stored by both init paths.
        this.defaultText = mContext.getString(resId);
        updateText();
    }

    public void setLoadingText(String text) {
        this.loadingText = text;
        updateText();
    }

    public void setLoadingText(int resId) {
        this.loadingText = mContext.getString(resId);
        updateText();
    }

    private void updateText() {
        // The text depends on the loading flag alone.
        if (!loading)
            setText(defaultText);
        else {
            setText(loadingText);
        }
    }

    private boolean hasLoadingDrawables() {
        // True as soon as one slot is set.
        for (int i = 0; i < loadingDrawables.length; i++)
            if (loadingDrawables[i] != null)
                return true;
        return false;
    }

    private void prepareLoadingAnimation() {
        // Sets each drawable's bounds to its intrinsic size, which setCompoundDrawables in
        // showLoadingState relies on.
        for (int i = 0; i < loadingDrawables.length; i++) {
            Drawable drawable = loadingDrawables[i];
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                // we only create alternative animation if the drawable is not animatable
                if (!(drawable instanceof Animatable)) {
                    // One shared animation, recreated for each non-Animatable drawable; it ramps
                    // linearly once per second, repeating, from the first drawn frame.
                    loadingAnimation = new AlphaAnimation(0, 1);
                    loadingAnimation.setRepeatMode(Animation.RESTART);
                    loadingAnimation.setRepeatCount(Animation.INFINITE);
                    loadingAnimation.setDuration(1000);
                    loadingAnimation.setInterpolator(new LinearInterpolator());
                    loadingAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
                }
            }
        }
        // A reusable holder for the sampled animation values.
        transformation = new Transformation();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loading) {
            // One drawing time samples the animation for every drawable in this frame.
            long animationTime = getDrawingTime();
            for (int i = 0; i < loadingDrawables.length; i++) {
                Drawable drawable = loadingDrawables[i];
                if (drawable != null) {
                    if (!(drawable instanceof Animatable)) {
                        loadingAnimation.getTransformation(animationTime, transformation);
                        // Drawable levels run from 0 to 10000; for example, an alpha of 0.25 gives
                        // level 2500.
                        drawable.setLevel((int) (transformation.getAlpha() * 10000));
                        // Schedules another frame, so the level keeps changing for as long as
                        // loading is true.
                        ViewCompat.postInvalidateOnAnimation(this);
                    }

                    // since we can only start animation when view is visible, we only start animation when flag
                    // was triggered and reset it to false if started
                    if (animationStarted && drawable instanceof Animatable) {
                        ((Animatable) drawable).start();
                        animationStarted = false;
                    }
                }
            }
        }
    }

    /**
     * A boolean entry point to the two state methods.
     */
    public void setLoadingState(Boolean load){
        if (load)
            showLoadingState();
        else
            showNormalState();
    }

    @Override
    public void setSelected(boolean selected) {
        // Reapplies the current state's text after a selection change.
        super.setSelected(selected);
        updateText();
    }

}
