package com.sydabex.anywhere.models;

import android.graphics.Bitmap;

import com.sydabex.anywhere.controllers.ANWAppShareController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.common.util.ANWDebug;

/**
 * App share data:
 * - can be an old image data or a new image data
 */
public class ANWAppShareData {
    /**
     * The bitmap is set only by the AppShareData constructor or by setBitmap. The other two
     * constructors leave it null, so getBitmap returns null until a bitmap is supplied.
     */
    private final static String TAG = "ANWAppShareData";

    /** cancelled ? */
    private boolean canceled = false;

    /** image filename */
    private String imgFileName;

    /** image position */
    private int x;

    /** image position */
    private int y;

    /** Bitmap */
    private ImageController.BitmapWithKey bitmapWithKey;

    /** key frame ? */
    private boolean keyFrame;

    /** cursor type */
    private String  cursorType;

    /** cursor position */
    private int     xCursor;

    /** cursor position */
    private int     yCursor;

    /**
     * @return true if data was cancelled
     */
    public boolean isCancelled() {
        // Once set, the cancelled flag is never cleared. No method sets it back to false.
        return this.canceled;
	}

    /**
     * cancelled data.
     */
    void setCancelledValue() {
        // Marks the data as cancelled first, then releases the bitmap. A cancelled item therefore
        // holds no bitmap afterwards.
        this.canceled = true;
        recyleBitmap();
	}

    /**
     * Accessor for property 'img file name'.
     * @return image file name
     */
    public String getImgFileName() {
		return imgFileName;
	}

    /**
     * Accessor for property 'x'.
     * @return x position
     */
    public int getX() {
		return x;
	}

    /**
     * Accessor for property 'y'.
     * @return y position
     */
    public int getY() {
		return y;
	}

    /**
     * Accessor for property 'cursor type'.
     * @return cursor type
     */
    public String getCursorType() {
		return cursorType;
	}

    /**
     * Accessor for property 'cursor x'.
     * @return cursor x position
     */
    public int getCursorX() {
		return xCursor;
	}

    /**
     * Accessor for property 'cursor y'.
     * @return cursor y position
     */
    public int getCursorY() {
		return yCursor;
	}

    /**
     * @return true if key frame
     */
    public boolean isKeyFrame() {
		return keyFrame;
	}

    /**
     * @return bitmap
     */
    public Bitmap getBitmap() {
        // Returns null when no bitmap is attached, for example after recyleBitmap or cancellation.
        return (bitmapWithKey == null ? null : bitmapWithKey.bitmap);
	}

	public ImageController.BitmapWithKey getBitmapWithKey() {
		return bitmapWithKey;
	}

    /**
     * Change bitmap
     * @param bitmapWithKey New bitmap
     */
    public final void setBitmap(final ImageController.BitmapWithKey bitmapWithKey) {
		this.bitmapWithKey = bitmapWithKey;
	}

    /**
     * Recycle associated bitmap
     */
    public final void recyleBitmap() {
		// ImageController recycles the bitmap and is also given the image file name. The field is
		// then cleared, so a second call does nothing. Do not keep using a Bitmap obtained before
		// this call.
		final ImageController.BitmapWithKey bitmapWithKey = getBitmapWithKey();
		if(bitmapWithKey != null) {
			ImageController.getInstance().recycleBitmap(bitmapWithKey, getImgFileName());
			setBitmap(null);
		}
	}

    /**
     * Build app share data.
     * @param oldImgData Image data to build
     */
    public ANWAppShareData(ANWAppShareController.OldImageData oldImgData) {
		// Old image data carries no bitmap here, so the bitmap stays null.
		imgFileName = oldImgData.getKey();
		x = oldImgData.getLeft();
		y = oldImgData.getTop();
		keyFrame = oldImgData.isKeyFrame();

		cursorType = oldImgData.getCursorType();
		xCursor = oldImgData.getCursorLeft();
		yCursor = oldImgData.getCursorTop();
	}

    /**
     * Build app share data.
     * @param appShareMessage APP share data
     */
    public ANWAppShareData(ANWAppShareController.AppShareData appShareMessage) {
		// Image fields, including the bitmap, come from the message's image data. Cursor fields
		// come from its cursor data.
		imgFileName = appShareMessage.getImageData().getKey();
		x = appShareMessage.getImageData().getLeft();
		y = appShareMessage.getImageData().getTop();
		keyFrame = appShareMessage.getImageData().isKeyFrame();
		bitmapWithKey = appShareMessage.getImageData().getBitmapWithKey();

		cursorType = appShareMessage.getCursorData().getCursorType();
		xCursor = appShareMessage.getCursorData().getLeft();
		yCursor = appShareMessage.getCursorData().getTop();
	}

    /**
     * Build app share data.
     * @param imgFileName Image key
     * @param x X
     * @param y Y
     * @param keyFrame True if key frame
     * @param cursorType Cursor type
     * @param xCursor Cursor X
     * @param yCursor Cursor Y
     */
    public ANWAppShareData(String imgFileName, int x, int y, boolean keyFrame, String cursorType, int xCursor, int yCursor) {
		this.imgFileName = imgFileName;
		this.x = x;
		this.y = y;
		this.keyFrame = keyFrame;

		this.cursorType = cursorType;
		this.xCursor = xCursor;
		this.yCursor = yCursor;
	}

    /**
     * Display info.
     */
    public final void display() {
		ANWDebug.log(TAG, "##### " + imgFileName);
		ANWDebug.log(TAG, "bmp = " + bitmapWithKey);
		if(bitmapWithKey != null) {
			// The size is read only when a bitmap is attached. After recycling, the field is null
			// and this line is skipped.
			ANWDebug.log(TAG, "size = " + bitmapWithKey.bitmap.getWidth() + " x " + bitmapWithKey.bitmap.getHeight());
		}
		ANWDebug.log(TAG, "KEY FRAME = " + keyFrame);
		ANWDebug.log(TAG, "x = " + x + ", y = " + y);
	}
}
