/*
 * Animates a view's background color on touch. A press fades it from the base color to a target
 * color, using the selected color as the base when the view is selected. A release speeds up the
 * remaining fade and then fades back. mAnimOn is shared by the phases: startAnim creates it,
 * AccelerateAnim reuses it and ReverseAnim replaces and then clears it, so a null value means a
 * new press may start. Colors come from AnimateButton style attributes, with fallbacks from the
 * color resources.
 */
package com.sydabex.common.components;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.sydabex.common.R;
import com.sydabex.common.util.ANWDebug;

public class AnimateTouchListener implements View.OnTouchListener {

    /**
     * Milliseconds for the press fade, for the reverse fade when not accelerated, and for the
     * selection fade.
     */
    private final int ANIM_DURATION = 500;

    private int mColorFrom;
    private int mColorTo;

    private int mSelectedColor;

    private View mView;
    private ObjectAnimator mAnimOn = null;

    /**
     * Flags for the release sequence; both are reset at each new press so a release acts only
     * once.
     */
    boolean isReversed = false;
    boolean isAccelerated = false;

    public AnimateTouchListener(View view, Context c, AttributeSet attrs, int defStyle) {

        super();

        mView = view;

        // Registers itself as the view's touch listener, replacing any earlier one.
        mView.setOnTouchListener(this);

        //Read the colors from the attributes
        if(c != null) {
            try {
                TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.AnimateButton, defStyle, 0);

                mColorFrom = a.getColor(R.styleable.AnimateButton_colorFrom, c.getResources().getColor(R.color.redLanrotor));
                mColorTo = a.getColor(R.styleable.AnimateButton_colorTo, c.getResources().getColor(R.color.whiteLanrotor));

                mSelectedColor = a.getColor(R.styleable.AnimateButton_colorSelected, c.getResources().getColor(R.color.primaryColor));

                a.getBoolean(R.styleable.AnimateButton_changeColorOnClick, true);

                a.getColor(R.styleable.AnimateButton_colorFromOnClick, c.getResources().getColor(R.color.whiteLanrotor));
                a.getColor(R.styleable.AnimateButton_colorToOnClick, c.getResources().getColor(R.color.greyLanrotor));

                a.recycle();

                // Sets the starting background color to match the view's current selection.
                initBackgroundColor(mView.isSelected());

            } catch (Exception ex) {
                ANWDebug.log(AnimateTouchListener.class.getSimpleName(), ex);
            }
        }

    }

    public void setSelected(boolean selected) {

        if(mAnimOn != null) {
            mAnimOn = ObjectAnimator.ofObject(mView.getBackground().mutate().getCurrent(), "color", new ArgbEvaluator(), selected ? mSelectedColor : mColorFrom, mColorTo);
        } else {
            initBackgroundColor(selected);
        }
    }

    private void initBackgroundColor(boolean selected) {
        if (mView.getBackground() != null) {
            // Fades the color property of the background's current drawable from the color for the
            // view's current selection to the color for the new one, over 500 ms; nothing happens
            // when the view has no background.
            ObjectAnimator.ofObject(mView.getBackground().mutate().getCurrent(), "color", new ArgbEvaluator(), mView.isSelected() ? mSelectedColor : mColorFrom, selected ? mSelectedColor : mColorFrom).setDuration(ANIM_DURATION).start();
        }
    }

    private void startAnim(int delay) {

        if(mAnimOn == null) {

            isReversed = false;
            isAccelerated = false;

            // An animator is created only below Lollipop; on later versions mAnimOn stays null, so
            // a release does nothing either.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                if (mView.getBackground() != null) {

                    mAnimOn = ObjectAnimator.ofObject(mView.getBackground().mutate().getCurrent(), "color", new ArgbEvaluator(), mView.isSelected() ? mSelectedColor : mColorFrom, mColorTo);
                    mAnimOn.setInterpolator(new DecelerateInterpolator());
                    mAnimOn.setDuration(delay).start();
                }
            }
        }
    }

    private void stopAnim() {
        if (mAnimOn != null) {

            // Acts only on the first release of a press.
            if (!isReversed && !isAccelerated) {
                //Start acceleration phase
                AccelerateAnim();
            }
        }
    }

    private void AccelerateAnim() {

        if (mAnimOn != null) {
            // Captures how far the press fade got before cancelling it, then resumes the faster 50
            // ms version from that play time.
            long timeElapsed = mAnimOn.getCurrentPlayTime();
            if (mAnimOn.isRunning()) {
                mAnimOn.cancel();

                mAnimOn.setInterpolator(new AccelerateInterpolator());
                mAnimOn.setDuration(50);
                mAnimOn.setCurrentPlayTime(timeElapsed);

                // The listener is added after the cancel above, so the cancel's own end callback
                // does not trigger the reversal.
                mAnimOn.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mAnimOn.removeAllListeners();
                        ReverseAnim();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                mAnimOn.start();

                isAccelerated = true;
            } else {
                // If the press fade has already finished, fade back straight away.
                ReverseAnim();
            }
        }
    }

    private void ReverseAnim() {

        if (mAnimOn != null) {
            isReversed = true;
            mAnimOn = ObjectAnimator.ofObject(mView.getBackground().mutate().getCurrent(), "color", new ArgbEvaluator(), mColorTo, mView.isSelected() ? mSelectedColor : mColorFrom);
            // A reverse after acceleration takes 166 ms instead of 500 ms.
            mAnimOn.setDuration(isAccelerated ? 166 : ANIM_DURATION);
            mAnimOn.setInterpolator(new DecelerateInterpolator());
            mAnimOn.start();
        }

        // Cleared even while the reverse runs, which lets the next ACTION_DOWN build a new
        // animator.
        mAnimOn = null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Only clickable, enabled views animate.
        if ((view.isClickable()) && (view.isEnabled())) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startAnim(ANIM_DURATION);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopAnim();
                    break;
            }
        }

        //Allow optional OnClicklistener to be used together with onTouch
        return false;
    }

}
