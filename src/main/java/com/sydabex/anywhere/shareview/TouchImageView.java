package com.sydabex.anywhere.shareview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that shows an image of a given size fitted in the view, and lets the user zoom it
 * (pinch, up to four times) and pan it; a double tap fits it again. Subclasses hear of every
 * change of the image matrix through onMatrixChange.
 */
public class TouchImageView extends ImageView {

    /**
     * The direction of a swipe over the image.
     */
    public enum DIRECTION {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private int mImageWidth, mImageHeight;
    private float mZoom = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                float factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }
        });
    }

    /**
     * The size of the image to show, in pixels; it is fitted in the view again.
     */
    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
        resetZoom();
    }

    /**
     * Fits the whole image in the view, centred.
     */
    public void resetZoom() {
        mMatrix.reset();
        mZoom = 1f;
        if (mImageWidth > 0 && mImageHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            float fitScale = Math.min((float) getWidth() / mImageWidth, (float) getHeight() / mImageHeight);
            mMatrix.postScale(fitScale, fitScale);
            mMatrix.postTranslate((getWidth() - mImageWidth * fitScale) / 2f, (getHeight() - mImageHeight * fitScale) / 2f);
        }
        setImageMatrix(mMatrix);
        onMatrixChange(mMatrix);
    }

    /**
     * Called after each zoom, pan or fit with the new image matrix.
     */
    protected void onMatrixChange(Matrix matrix) {
    }

    /**
     * Keeps the image over the view: a side smaller than the view stays centred, a larger one
     * cannot leave a gap at its edges.
     */
    private void applyMatrix() {
        float[] v = new float[9];
        mMatrix.getValues(v);
        float width = mImageWidth * v[Matrix.MSCALE_X];
        float height = mImageHeight * v[Matrix.MSCALE_Y];
        float dx = width <= getWidth() ? (getWidth() - width) / 2f - v[Matrix.MTRANS_X]
                : Math.min(0, Math.max(getWidth() - width, v[Matrix.MTRANS_X])) - v[Matrix.MTRANS_X];
        float dy = height <= getHeight() ? (getHeight() - height) / 2f - v[Matrix.MTRANS_Y]
                : Math.min(0, Math.max(getHeight() - height, v[Matrix.MTRANS_Y])) - v[Matrix.MTRANS_Y];
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
        onMatrixChange(mMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
