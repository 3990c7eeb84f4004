package com.sydabex.anywhere.shareview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The zoom and pan image view of the shared screen, the same as vision's, with the directions of
 * the swipes that the anywhere screens hear (ANWShareViewListener).
 */
public class TouchImageView extends com.sydabex.vision.components.shareview.TouchImageView {

    /**
     * The direction of a swipe over the image.
     */
    public enum DIRECTION {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
