/*
 * Provides a compound widget: an image button inflated together with a small text badge that shows
 * an unread count. It acts as a VisionChatController badge listener, so increment events set the
 * count and clear events hide it. Appearance setters forward to the inner button or badge. Click
 * listeners and clickability are pushed down to the children because the inner button receives the
 * touches.
 */
package com.sydabex.vision.components.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.sydabex.vision.R;
import com.sydabex.vision.controllers.VisionChatController;

public class ButtonBadge extends RelativeLayout implements VisionChatController.VisionChatBadgeListener {

    /**
     * Created in init by the constructors, so it is non-null after construction.
     */
    AppCompatImageButton mButton;
    AppCompatTextView mTextbadge;

    public ButtonBadge(Context context) {
        super(context);
        init(context);
    }

    public ButtonBadge(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ButtonBadge(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ButtonBadge(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        View v = inflate(context, R.layout.vision_button_with_badge, this);
        mButton = (AppCompatImageButton) v.findViewById(R.id.vision_button_with_badge_button);
        mTextbadge = (AppCompatTextView) v.findViewById(R.id.vision_button_with_badge_badge);
        // The badge starts empty and GONE, so no count is shown until setBadgeValue receives a
        // positive value.
        mTextbadge.setText("");
        mTextbadge.setVisibility(GONE);
    }

    public void setBackgroundButton(Drawable d) {
        mButton.setBackground(d);
    }

    public void setIconButton(Drawable d) {
        mButton.setImageDrawable(d);
    }

    public void setPaddingButton(int padding) {
        mButton.setPadding(padding, padding, padding, padding);
    }

    public void setBadgeTextColor(int color) {
        mTextbadge.setTextColor(color);
    }

    public void setBadgeBackground(Drawable d) {
        mTextbadge.setBackgroundDrawable(d);
    }

    /**
     * The margin is applied only when the inflated button's layout params support margins;
     * otherwise the call does nothing.
     */
    public void setMarginButton(int margin) {
        if (mButton.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams mlp = (MarginLayoutParams) mButton.getLayoutParams();
            mlp.setMargins(margin, margin, margin, margin);
            mButton.requestLayout();
        }
    }

    /**
     * The listener goes to the inner button, which is what receives the touch. The null check
     * covers calls made before init has created mButton.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        if (mButton != null)
            mButton.setOnClickListener(listener);
    }

    /**
     * Runs on the UI thread via post, so chat callbacks from any thread can call it. Values of 0
     * or less hide the badge, values above 99 show "+99", and anything else shows the number: 5
     * shows "5", 150 shows "+99", -1 hides the badge.
     */
    public void setBadgeValue(final int value) {
        post(new Runnable() {
            @Override
            public void run() {
                if (value <= 0) {
                    mTextbadge.setVisibility(GONE);
                } else if (value > 99) {
                    mTextbadge.setVisibility(VISIBLE);
                    mTextbadge.setText("+99");
                } else {
                    mTextbadge.setVisibility(VISIBLE);
                    mTextbadge.setText("" + value);
                }
                mTextbadge.postInvalidate();
            }
        });
    }

    @Override
    public void onIncrementBadge(int count) {
        setBadgeValue(count);
    }

    @Override
    public void onclearBadge() {
        // -1 falls into the value <= 0 branch of setBadgeValue, which hides the badge.
        setBadgeValue(-1);
    }

    public void setTransparent(boolean isTransparent) {
        Drawable d = mButton.getBackground();
        // Alpha 160 out of 255 gives roughly 63% opacity when transparent; 255 restores full
        // opacity. Nothing happens if the button has no background.
        if (d != null)
            d.setAlpha(isTransparent ? 160 : 255);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // Clickability is mirrored onto both children so they agree with the container.
        mButton.setClickable(clickable);
        mTextbadge.setClickable(clickable);
    }
}
