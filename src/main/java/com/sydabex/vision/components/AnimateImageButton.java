/*
 * An image button that runs a touch animation through an AnimateTouchListener helper and can swap
 * its icon for a looping loading spinner until content is ready. Callers use setImage with ready
 * false to show the spinner, then with ready true to cancel it and show the final resource. The
 * single animator field is shared by the spinner methods and the window attach and detach hooks,
 * so a spinner interrupted by detaching restarts on reattach. The background can also be dimmed
 * without touching the icon.
 */
package com.sydabex.vision.components;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.animation.Animation;

import com.sydabex.common.components.AnimateTouchListener;
import com.sydabex.vision.R;
import com.sydabex.vision.controllers.VisionImageController;

public class AnimateImageButton extends AppCompatImageButton {

    private final String TAG = AnimateImageButton.class.getSimpleName();

    private AnimateTouchListener mBase;
    VisionImageController.BitmapWithKey mBitmapWithKey = null;

    public AnimateImageButton(Context context) {
        super(context);

        mBase = new AnimateTouchListener(this, context, null, 0);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public AnimateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBase = new AnimateTouchListener(this, context, attrs, 0);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public AnimateImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mBase = new AnimateTouchListener(this, context, attrs, defStyleAttr);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public void changeImage(int drawableId) {
        // Inflate the icon from its vector drawable resource
        setImageDrawable(VectorDrawableCompat.create(this.getResources(), drawableId, null));
    }

    @Override
    public void setSelected(boolean selected) {
        // Only real state changes reach the helper, so repeated calls with the same value do not
        // retrigger it; the superclass still receives every call.
        if (selected != isSelected())
            mBase.setSelected(selected);
        super.setSelected(selected);
    }

    public void setImage(int buttonImage, boolean ready) {
        if (ready) {
            stopAnimation();
            setImageResource(buttonImage);
        } else
            startLoadingAnimation();
    }

    /**
     * Non-null only while a spinner is active; it also stops a second animator from being created
     * on repeated not-ready calls.
     */
    private ObjectAnimator mAnimator;

    private void startLoadingAnimation() {
        if (mAnimator == null) {
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.progress_small_holo);
            setImageDrawable(drawable);
            // Drawable levels run from 0 to 10000, so each 2000 ms cycle sweeps the progress
            // drawable through its full range once, repeating forever.
            mAnimator = ObjectAnimator.ofInt(drawable, "level", 0, 10000).setDuration(2000);
            mAnimator.setRepeatCount(Animation.INFINITE);
            mAnimator.start();
        }
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the animator but keeps the field set, so a spinner still pending when
        // the view returns to a window is started again here.
        if (mAnimator != null && !mAnimator.isStarted())
            mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null)
            mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    public void setTransparent(boolean makeTransparent) {
        Drawable drawable = getBackground();
        // 160 of 255 leaves the background about 63% opaque; the image itself keeps full opacity.
        if (drawable != null)
            drawable.setAlpha(makeTransparent ? 160 : 255);
    }
}
