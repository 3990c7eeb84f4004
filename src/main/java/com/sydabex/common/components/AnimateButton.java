/*
 * A button whose touch color animation is handed to an AnimateTouchListener, which registers
 * itself on the button. It can also show a spinning progress drawable on its right side while
 * loading. Selection changes are passed to the listener so the background color follows them. The
 * loading animator is paused on detach and resumed on attach.
 */
package com.sydabex.common.components;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.sydabex.common.R;

public class AnimateButton extends AppCompatButton {
    private static final String TAG = AnimateButton.class.getSimpleName();


    // This is the loading animation
    private ObjectAnimator mAnimator;

    private AnimateTouchListener mBase;

    public AnimateButton(Context context) {
        super(context);

        mBase = new AnimateTouchListener(this, context, null, 0);
    }

    public AnimateButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBase = new AnimateTouchListener(this, context, attrs, 0);
    }

    public AnimateButton(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);

        mBase = new AnimateTouchListener(this, context, attrs, defStyle);
    }

    @Override
    public void setSelected(boolean selected) {

        // The listener reads the view's old selected state to pick the start color, so it runs
        // before super changes that state.
        mBase.setSelected(selected);

        super.setSelected(selected);
    }

    @Override
    protected void finalize() throws Throwable {
        mBase = null;

        super.finalize();
    }

    public void startLoadingAnimation() {
        // Calling it while already loading does nothing.
        if (mAnimator == null) {
            // Set the correct drawable
            Drawable load = getResources().getDrawable(R.drawable.progress_small_holo);

            setCompoundDrawablesWithIntrinsicBounds(null, null, load, null);

            //Start rotating drawable
            mAnimator = ObjectAnimator.ofInt(load, "level", 0, 10000).setDuration(2000);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.start();
        }
    }

    public void stopLoadingAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            mAnimator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts an animator that was cancelled on detach, since the button is still marked as
        // loading.
        if (mAnimator != null && !mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
