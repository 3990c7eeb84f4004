/*
 * Wraps one thumbnail image together with its folder and a content ID that ANWController derives
 * from the thumbnail URL when the object is built. The bitmap holder is either passed in at
 * creation, where it is shrunk first, or set later through setBitmap. setBitmap hands any previous
 * holder to ImageController for recycling. Bitmap reads and writes share one lock, while the
 * displayed flag is a plain field.
 */
package com.sydabex.anywhere.models;

import android.graphics.Bitmap;
import android.util.Log;

import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ImageController;

import java.util.Arrays;

public class ANWThumbnail {


    private static final String TAG = "ANWThumbnail";
    /**
     * The lock is a string literal, which Java interns, so every ANWThumbnail and any other code
     * locking on the same literal share one monitor.
     */
    private final String bitmapToken = "bitmapToken";


    private String url;
    private ImageController.BitmapWithKey bitmapWithKey;
    private String folderID;
    private String contentID;
    private boolean isDisplayed;


    public ANWThumbnail(String url, String folderID) {
        this.url = url;
        this.bitmapWithKey = null; // needs to be resolved still
        this.folderID= folderID;
        this.contentID = ANWController.getInstance().getContentIDFromThumbnailUrl(url);
        isDisplayed =false;


    }

    public ANWThumbnail(String url, String folderID, ImageController.BitmapWithKey bitmapWithKey) {
        this.url = url;
        this.folderID= folderID;
        // resizeBitmap changes the caller's holder in place and returns that same holder.
        this.bitmapWithKey = resizeBitmap(bitmapWithKey);
        this.contentID = ANWController.getInstance().getContentIDFromThumbnailUrl(url);
        isDisplayed =false;

    }

    public final String getFolderID() {
        return folderID;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getBitmap() {
        synchronized (bitmapToken) {
            if (bitmapWithKey == null) {
                return null;
            }
            return bitmapWithKey.bitmap;
        }
    }

    public void setBitmap(ImageController.BitmapWithKey bitmapWithKey) {
        synchronized (bitmapToken) {
            // The old holder goes to recycleBitmap before the new one is stored, and passing null
            // just clears the field after that.
            if (this.bitmapWithKey != null) {
                ImageController.getInstance().recycleBitmap(this.bitmapWithKey, "ANWThumbnail");
            }
            this.bitmapWithKey = bitmapWithKey;
        }
    }

    public String getContentID() {
        return contentID;
    }

    private ImageController.BitmapWithKey resizeBitmap(ImageController.BitmapWithKey bitmapWithKeyIn) {
        try {
            int limit=150;
            // Only bitmaps taller than 150 are scaled, always to a fixed 100 by 75 whatever their
            // shape: 300x200 becomes 100x75, while 200x150 is kept.
            if (bitmapWithKeyIn.bitmap.getHeight()>limit) {
                bitmapWithKeyIn.bitmap = Bitmap.createScaledBitmap(bitmapWithKeyIn.bitmap, 100, 75, true);
            }
        } catch (Exception e) {
            // A null holder or bitmap lands here through the thrown exception, and the input comes
            // back unchanged.
            Log.e(TAG,Arrays.toString(e.getStackTrace()));
            return bitmapWithKeyIn;
        }
        return bitmapWithKeyIn;
    }

    public Boolean isDisplayed() {
        return isDisplayed;
    }

    public void setIsDisplayed(Boolean isDisplayed) {
        this.isDisplayed = isDisplayed;
    }
}
