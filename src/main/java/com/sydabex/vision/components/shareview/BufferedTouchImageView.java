/*
 * Extends the touch-zoomable image view with a bitmap buffer and a Canvas that draws into it. The
 * bitmap is either allocated here (newCanvasBuffer with a size) and recycled through
 * VisionImageController, or supplied by a caller (setCanvasBuffer) and only dropped, never
 * recycled, here. mWithInternalBufferBitmap records which case applies. Changes to the buffer
 * happen while holding the bufferedBitmapToken monitor. refresh pushes the current bitmap into the
 * image view, and matrix changes call refresh.
 */
package com.sydabex.vision.components.shareview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.controllers.VisionImageController;
import com.sydabex.vision.controllers.VisionMemoryController;

public class BufferedTouchImageView extends TouchImageView {
    private static final String TAG = "BufferedTouchImageView";
    /**
     * Either owned by this view or borrowed from a caller; mWithInternalBufferBitmap says which.
     */
    protected VisionImageController.BitmapWithKey bufferedBitmapWithKey;
    private Canvas canvasBuffer;
    /**
     * Monitor held while bufferedBitmapWithKey, canvasBuffer and the ownership flag are replaced
     * or recycled.
     */
    protected String bufferedBitmapToken = "bufferedBitmapToken";
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    protected Paint paintBuffer = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True only after newCanvasBuffer allocated the bitmap; setCanvasBuffer resets it to false.
     */
    boolean mWithInternalBufferBitmap = false;

    public BufferedTouchImageView(Context context) {
        super(context);
    }

    public BufferedTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BufferedTouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Gets the canvas buffer.
     *
     * @return the canvas buffer
     */
    public Canvas getCanvasBuffer() {
        return canvasBuffer;
    }

    public void recycleBitmaps() {
        synchronized (bufferedBitmapToken) {
            // Only an owned bitmap is recycled; a borrowed one is just dereferenced, leaving its
            // release to its supplier.
            if (mWithInternalBufferBitmap) {
                if (bufferedBitmapWithKey != null) {
                    VisionImageController.getInstance().recycleBitmap(bufferedBitmapWithKey, "bufferedBitmapWithKey");
                    bufferedBitmapWithKey = null;
                }
            } else {
                bufferedBitmapWithKey = null;
            }
        }
    }

    final protected Canvas newCanvasBuffer(final Bitmap bitmap) {
        return newCanvasBuffer(bitmap.getWidth(), bitmap.getHeight());
    }

    protected final Canvas newCanvasBuffer(final int width, final int height) {
        Canvas mCanvas;
        try {
            synchronized (bufferedBitmapToken) {
                // The previous buffer is released before allocating, recycling it only if owned.
                if (bufferedBitmapWithKey != null) {
                    if (mWithInternalBufferBitmap) {
                        VisionImageController.getInstance().recycleBitmap(bufferedBitmapWithKey, "RecycleBufferedBitmap");
                    }
                    bufferedBitmapWithKey = null;
                    canvasBuffer = null;
                }
                mWithInternalBufferBitmap = true;
                // ARGB_8888 uses 4 bytes per pixel, so a 1280x720 buffer takes 1,280×720×4 =
                // 3,686,400 bytes. The new bitmap is marked as owned before it is created.
                bufferedBitmapWithKey = VisionImageController.getInstance().createBitmap(width, height, Bitmap.Config.ARGB_8888, "newCanvasBuffer");
                mCanvas = new Canvas(bufferedBitmapWithKey.bitmap);
                return newCanvasBuffer(mCanvas);
            }
        } catch (OutOfMemoryError ex) {
            VisionMemoryController.getInstance().outOfMemoryError(ex);
            return null;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            return null;
        }
    }

    final protected Canvas newCanvasBuffer(final Canvas c) {
        canvasBuffer = null;
        try {
            canvasBuffer = c;
            // Saves the canvas state at adoption time. An OutOfMemoryError here is reported, and
            // the canvas is still returned.
            canvasBuffer.save();
        } catch (OutOfMemoryError ex) {
            VisionMemoryController.getInstance().outOfMemoryError(ex);
        }
        return canvasBuffer;
    }

    protected final void setCanvasBuffer(final Canvas c, final VisionImageController.BitmapWithKey bwk) {
        synchronized (bufferedBitmapToken) {
            // If either argument is null the call is ignored and the current buffer stays in
            // place.
            if ((bwk != null) && (c != null)) {
                mWithInternalBufferBitmap = false;
                bufferedBitmapWithKey = bwk;
                newCanvasBuffer(c);
            }
        }
    }

    /**
     * Refresh.
     */
    public void refresh() {
        // Reads the field once into a local so a concurrent recycle that nulls it cannot cause a
        // null dereference between the check and the use.
        VisionImageController.BitmapWithKey bitmapWithKey = bufferedBitmapWithKey;
        if (bitmapWithKey != null) {
            setImageBitmap(bitmapWithKey.bitmap);
        } else
            invalidate();
    }

    @Override
    protected void onMatrixChange(Matrix matrix) {
        try {
            super.onMatrixChange(matrix);
            // Any zoom or pan change re-applies the buffered bitmap so the displayed frame follows
            // the new matrix.
            refresh();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Drawing exceptions are logged instead of propagated, so a bad buffer skips a frame
            // rather than ending the draw pass.
            super.onDraw(canvas);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

}
