/*
 * Holds an off-screen Canvas and its Bitmap for a zoomable image view, and shows that bitmap on
 * refresh and after every matrix change. The buffer either comes from outside through
 * setCanvasBuffer or is allocated here by newCanvasBuffer. mWithInternalBufferBitmap records
 * which, and only a bitmap allocated here is recycled through ImageController. recycleBitmaps,
 * newCanvasBuffer(int,int) and setCanvasBuffer all lock on bufferedBitmapToken. Errors thrown
 * while drawing or on a matrix change are logged instead of thrown.
 */
package com.sydabex.anywhere.shareview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.sydabex.anywhere.controllers.ANWMemoryController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.common.util.ANWDebug;

public class BufferedTouchImageView extends TouchImageView {
    private static final String TAG = BufferedTouchImageView.class.getSimpleName();

    /**
     * Serves only as a lock object. Because a string literal is the same object in every instance,
     * all views share this one lock.
     */
    protected String bufferedBitmapToken = "bufferedBitmapToken";

    protected ImageController.BitmapWithKey bufferedBitmapWithKey;
    private Canvas canvasBuffer;

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);


    protected Paint paintBuffer = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BufferedTouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BufferedTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BufferedTouchImageView(Context context) {
        super(context);
    }

    public Canvas getCanvasBuffer() {
        return canvasBuffer;
    }

    /**
     * True when bufferedBitmapWithKey was created by newCanvasBuffer(int,int) and is recycled
     * here. False when it was supplied through setCanvasBuffer.
     */
    boolean mWithInternalBufferBitmap = false;

    public void recycleBitmaps() {
        synchronized (bufferedBitmapToken) {
            // if we have used an internal bitmap for the canvasBuffer we need to delete it
            if (mWithInternalBufferBitmap) {
                if (bufferedBitmapWithKey != null) {
                    ImageController.getInstance().
                            recycleBitmap(bufferedBitmapWithKey, "bufferedBitmapWithKey");
                    bufferedBitmapWithKey = null;
                }
            } else {
                // A bitmap supplied through setCanvasBuffer is dropped without being recycled.
                bufferedBitmapWithKey = null;
            }
        }
    }

    protected final Canvas newCanvasBuffer(Bitmap b) {
        // Only b's size is used; its pixels are not copied.
        return newCanvasBuffer(b.getWidth(), b.getHeight());
    }

    protected final Canvas newCanvasBuffer(int width, int height) {
        try {
            synchronized (bufferedBitmapToken) {
                // An owned old buffer is recycled before the new allocation, so both are never held
                // at once. A buffer supplied from outside is only dropped.
                if (bufferedBitmapWithKey != null) {
                    if (mWithInternalBufferBitmap) {
                        ImageController.getInstance().recycleBitmap(bufferedBitmapWithKey, "RecycleBufferedBitmap");
                    }
                    bufferedBitmapWithKey = null;
                    canvasBuffer = null;
                }
                Canvas canvas = null;
                // Set before allocating, so later recycling treats the new bitmap as owned here.
                mWithInternalBufferBitmap = true;
                bufferedBitmapWithKey = ImageController.getInstance().createBitmap(width, height, Bitmap.Config.ARGB_8888, "newCanvasBuffer");

                // Goes through newCanvasBuffer(Canvas) so that save() also runs on the fresh
                // canvas.
                canvas = newCanvasBuffer(new Canvas(bufferedBitmapWithKey.bitmap));
                return canvas;
            }
        } catch (OutOfMemoryError e) {
            // Both failure paths return null, and by then any old buffer has already been released
            // above.
            ANWMemoryController.getInstance().outOfMemoryError(e);
            return null;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            return null;
        }
    }

    protected final Canvas newCanvasBuffer(Canvas canvas) {
        canvasBuffer = null;
        try {
            canvasBuffer = canvas;
            // save() records the canvas's starting state so a later restore() can return to it.
            canvasBuffer.save();
        } catch (OutOfMemoryError e) {
            ANWMemoryController.getInstance().outOfMemoryError(e);
        }
        return canvasBuffer;
    }


    protected final void setCanvasBuffer(Canvas c, final ImageController.BitmapWithKey bufferBitmap) {
        synchronized (bufferedBitmapToken) {
            // Both arguments are needed. If either is null, the current buffer and its ownership
            // flag stay as they were.
            if (bufferBitmap != null && c != null) {
                mWithInternalBufferBitmap = false;
                bufferedBitmapWithKey = bufferBitmap;
                newCanvasBuffer(c);
            }
        }
    }

    /**
     * Shows the buffer bitmap when one is held, and otherwise only requests a redraw.
     */
    public void refresh() {
        if (bufferedBitmapWithKey != null) {
            setImageBitmap(bufferedBitmapWithKey.bitmap);
        } else {
            invalidate();
        }
    }

    @Override
    protected void onMatrixChange(Matrix matrix) {
        try {
            super.onMatrixChange(matrix);
            // The buffer is shown again after every matrix change.
            refresh();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }
}
