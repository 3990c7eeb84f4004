/*
 * Renders a fixed-size round button with a solid oval background and a centered icon, and can swap
 * that icon for a spinning progress drawable. setWaitingState saves the current drawable and
 * starts a repeating level animation on the spinner; leaving the state cancels it and restores the
 * saved icon. The attach and detach hooks stop the spinner off screen and restart it on return.
 * The title serves as content description and as the text of the label that FloatingActionsMenu
 * assigns.
 */
package com.sydabex.common.components.floatingactionbutton;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sydabex.common.R;

/**
 * A round button with an icon (android:src) and a title, which FloatingActionsMenu shows as a
 * label beside it. In the waiting state the icon gives way to a spinner until the state ends.
 */
public class FloatingActionButton extends ImageButton {

    private static final int SIZE_DP = 56;

    private String mTitle;
    // The label that FloatingActionsMenu puts beside this button, if any.
    TextView mLabel;

    private boolean mWaiting = false;
    private Drawable mIcon;
    private ObjectAnimator mSpinner;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(context.getResources().getColor(R.color.redLanrotor));
        setBackground(circle);
        setScaleType(ScaleType.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 56 dp at density 2 gives 112 px, with no padding added. An exact or tighter parent spec
        // overrides it.
        int size = Math.round(SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    public void setTitle(String title) {
        mTitle = title;
        setContentDescription(title);
        // The label is null until FloatingActionsMenu assigns it. The menu then calls setTitle
        // again, so an earlier title still reaches it.
        if (mLabel != null) {
            mLabel.setText(title);
            // A null or empty title hides the label entirely.
            mLabel.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
        }
    }

    String getTitle() {
        return mTitle;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts a spinner that was cancelled on detach, but only if the button is still
        // waiting.
        if (mSpinner != null && !mSpinner.isStarted()) {
            mSpinner.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mSpinner != null) {
            mSpinner.cancel();
        }
        super.onDetachedFromWindow();
    }

    public boolean isWaiting() {
        return mWaiting;
    }

    /**
     * While waiting, the button spins instead of showing its icon.
     */
    public void setWaitingState(boolean waiting) {
        // Repeating a state is ignored, so a second true does not overwrite the saved icon with
        // the spinner.
        if (waiting == mWaiting) {
            return;
        }
        mWaiting = waiting;
        if (waiting) {
            mIcon = getDrawable();
            Drawable spinner = getResources().getDrawable(R.drawable.progress_small_holo);
            setImageDrawable(spinner);
            // Runs the drawable's level through its 0 to 10000 range once a second, repeating
            // until cancelled.
            mSpinner = ObjectAnimator.ofInt(spinner, "level", 0, 10000).setDuration(1000);
            mSpinner.setRepeatCount(ValueAnimator.INFINITE);
            mSpinner.start();
        } else {
            mSpinner.cancel();
            mSpinner = null;
            setImageDrawable(mIcon);
            // The saved icon is dropped once it is back on the button.
            mIcon = null;
        }
    }
}
