/*
 * Describes one frame of an application-share stream: the image key and its placement, whether it
 * is a key frame, the cursor's type and position, and optionally a decoded bitmap. It can be built
 * from a controller AppShareData, from an OldImageData record or from explicit values, and only
 * the first of these carries a bitmap. recyleBitmap hands the bitmap back to VisionImageController
 * and drops the reference, and cancelling does the same.
 */
package com.sydabex.vision.models;

import android.graphics.Bitmap;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.controllers.VisionAppShareController;
import com.sydabex.vision.controllers.VisionImageController;

public class VisionAppShareData {
    private static final String TAG = VisionAppShareData.class.getSimpleName();
    private String imgFileName;
    private VisionImageController.BitmapWithKey bitmapWithKey;
    private int x;
    private int y;

    private String cursorType;
    private int xCursor;
    private int yCursor;

    private boolean keyFrame;
    private boolean canceled = false;

    /**
     * Copies the image and cursor fields from the two parts of asData, including the
     * already-loaded bitmap wrapper.
     */
    public VisionAppShareData(VisionAppShareController.AppShareData asData) {
        this.imgFileName = asData.getImageData().getKey();
        this.x = asData.getImageData().getLeft();
        this.y = asData.getImageData().getTop();
        this.keyFrame = asData.getImageData().isKeyFrame();
        this.bitmapWithKey = asData.getImageData().getBitmapWithKey();

        this.cursorType = asData.getCursorData().getCursorType();
        this.xCursor = asData.getCursorData().getLeft();
        this.yCursor = asData.getCursorData().getTop();
    }

    /**
     * No bitmap is taken here, so getBitmap returns null until setBitmap is called.
     */
    public VisionAppShareData(VisionAppShareController.OldImageData oldImageData) {
        this.imgFileName = oldImageData.getKey();
        this.x = oldImageData.getLeft();
        this.y = oldImageData.getTop();
        this.keyFrame = oldImageData.isKeyFrame();

        this.cursorType = oldImageData.getCursorType();
        this.xCursor = oldImageData.getCursorLeft();
        this.yCursor = oldImageData.getCursorTop();
    }

    public VisionAppShareData(String imgFilePath, int left, int top, boolean keyFrame,
                              String cursorType, int cursorLeft, int cursorTop) {
        this.imgFileName = imgFilePath;
        this.x = left;
        this.y = top;
        this.keyFrame = keyFrame;
        this.cursorType = cursorType;
        this.xCursor = cursorLeft;
        this.yCursor = cursorTop;
    }

    public boolean isCancelled() {
        return canceled;
    }

    /**
     * Package-private. Marks the frame cancelled and releases its bitmap at once, so a cancelled
     * frame holds no image. isCancelled stays true from then on, since nothing resets the flag.
     */
    void setCancelledValue() {
        canceled = true;
        recyleBitmap();
    }

    public String getImgFileName() {
        return imgFileName;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String getCursorType() {
        return cursorType;
    }

    public int getCursorX() {
        return xCursor;
    }

    public int getCursorY() {
        return yCursor;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    /**
     * Unwraps the bitmap from its key wrapper. Returns null when no wrapper was set or after it
     * has been recycled.
     */
    public Bitmap getBitmap() {
        if (bitmapWithKey == null) {
            return null;
        }

        return this.bitmapWithKey.bitmap;
    }

    public VisionImageController.BitmapWithKey getBitmapWithKey() {
        return bitmapWithKey;

    }

    public final void setBitmap(VisionImageController.BitmapWithKey bitmapWithKey) {
        this.bitmapWithKey = bitmapWithKey;
    }

    /**
     * Returns the bitmap to VisionImageController together with the image key, then clears the
     * reference so that a second call does nothing.
     */
    public final void recyleBitmap() {
        VisionImageController.BitmapWithKey bitmapWithKey = this.getBitmapWithKey();
        if (bitmapWithKey != null) {
            VisionImageController.getInstance().recycleBitmap(bitmapWithKey, this.getImgFileName());
            this.setBitmap(null);
        }

    }

    /**
     * Writes the frame's key, bitmap, key-frame flag and position to the debug log. The size is
     * logged only when a bitmap is present.
     */
    public final void display() {
        ANWDebug.log(TAG, "##### " + this.imgFileName);
        ANWDebug.log(TAG, "bmp = " + this.bitmapWithKey);
        if (this.bitmapWithKey != null)
            ANWDebug.log(TAG, "size = " + this.bitmapWithKey.bitmap.getWidth() + " x " + this.bitmapWithKey.bitmap.getHeight());
        ANWDebug.log(TAG, "KEY FRAME = " + this.keyFrame);
        ANWDebug.log(TAG, "x = " + this.x + ", y = " + this.y);
    }
}
