package com.sydabex.common.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmaps decoded for the conference screens, each with the key (its URL or name) it was made
 * for. The anywhere and vision image controllers build on it, so that an image that
 * CommonUrlRequests decodes is theirs too.
 */
public class ImageControllerBase {

    public static class BitmapWithKey {
        public Bitmap bitmap;
        public final String key;

        public BitmapWithKey(Bitmap bitmap, String key) {
            this.bitmap = bitmap;
            this.key = key;
        }

        public boolean isRecycled() {
            return bitmap == null || bitmap.isRecycled();
        }
    }

    /**
     * Null when the bytes are no image.
     */
    public BitmapWithKey createBitmap(byte[] encoded, String key) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
        return bitmap == null ? null : new BitmapWithKey(bitmap, key);
    }
}
