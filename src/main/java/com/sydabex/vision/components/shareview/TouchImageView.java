/*
 * Shows an image through a matrix built from a fit scale, a zoom factor and a translation. The
 * scale and gesture detectors change the zoom and the translation, and every change, including a
 * new view size or image size, goes through updateMatrix, which clamps them and applies the
 * matrix. setImageSize must be called with the image's pixel size, because no matrix is set while
 * either size is 0.
 */
package com.sydabex.vision.components.shareview;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image fitted into the view, that two fingers zoom (up to MAX_ZOOM) and one finger pans while
 * zoomed in; a double tap goes back to the fitted size. Subclasses learn of each change of the
 * matrix through onMatrixChange.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private float mZoom = 1f;
    private float mTranslateX = 0f;
    private float mTranslateY = 0f;
    private int mImageWidth = 0;
    private int mImageHeight = 0;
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
        // With the MATRIX scale type, the view draws with the matrix set in updateMatrix instead
        // of scaling the image itself.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom is clamped to [1, MAX_ZOOM], and factor is the part of the gesture
                // actually applied, so at either bound it is 1 and the image does not drift.
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                float factor = zoom / mZoom;
                // Zoom around the fingers
                mTranslateX = detector.getFocusX() - (detector.getFocusX() - mTranslateX) * factor;
                // The point under the fingers keeps its place on screen: with focus x 100,
                // translate 0 and factor 2, the new translate is 100 - 100 * 2 = -100.
                mTranslateY = detector.getFocusY() - (detector.getFocusY() - mTranslateY) * factor;
                mZoom = zoom;
                updateMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At zoom 1 the image fits inside the view and updateMatrix centres it, so panning
                // would have no effect there.
                if (mZoom > 1f) {
                    mTranslateX -= distanceX;
                    mTranslateY -= distanceY;
                    updateMatrix();
                }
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
     * The size of the image shown, in pixels.
     */
    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
        updateMatrix();
    }

    public void resetZoom() {
        mZoom = 1f;
        mTranslateX = 0f;
        mTranslateY = 0f;
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; returning true keeps the rest of the gesture coming to
        // this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    /**
     * The image fitted and centred, then zoomed and moved, never beyond its edges; on the view's
     * thread.
     */
    private void updateMatrix() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(this::updateMatrix);
            return;
        }
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Before the first layout or before setImageSize, there is nothing to fit, so nothing is
        // set.
        if (viewWidth == 0 || viewHeight == 0 || mImageWidth == 0 || mImageHeight == 0) return;

        // The fit scale makes the whole image fit inside the view: a 2000x1000 image in a
        // 1000x1000 view gives min(0.5, 1.0) = 0.5.
        float fit = Math.min((float) viewWidth / mImageWidth, (float) viewHeight / mImageHeight);
        float scale = fit * mZoom;
        float width = mImageWidth * scale;
        float height = mImageHeight * scale;
        // A side smaller than the view is centred; a larger one is clamped so its edge never
        // leaves the view, keeping the translate in [-1000, 0] for a width of 2000 in a view 1000
        // wide.
        mTranslateX = width <= viewWidth ? (viewWidth - width) / 2 : Math.max(viewWidth - width, Math.min(0f, mTranslateX));
        mTranslateY = height <= viewHeight ? (viewHeight - height) / 2 : Math.max(viewHeight - height, Math.min(0f, mTranslateY));

        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate(mTranslateX, mTranslateY);
        setImageMatrix(mMatrix);
        onMatrixChange(mMatrix);
    }

    /**
     * Called after each zoom or pan.
     */
    protected void onMatrixChange(Matrix matrix) {
    }
}
