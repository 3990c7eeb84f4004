package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sydabex.common.controllers.ImageControllerBase;
import com.sydabex.common.util.ANWDebug;

import java.io.FileInputStream;

/**
 * The bitmaps of the anywhere screens (slides, thumbnails, shared screen, cursors, carousel).
 * BitmapWithKey is the one of ImageControllerBase, so the images that CommonUrlRequests decodes are
 * the same kind.
 */
public class ImageController extends ImageControllerBase {

    private static final String TAG = "ImageController";

    private static class LazyHolder {
        static final ImageController INSTANCE = new ImageController();
    }

    public static ImageController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * A picture of the cache (ANWCache). The stream is closed here; null when it holds no image.
     */
    public BitmapWithKey createBitmap(FileInputStream inputStream, String fileName, String key) {
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            if (bitmap == null) {
                ANWDebug.log(TAG, "No picture in " + fileName, ANWDebug.eSeverityType.WARN);
                return null;
            }
            return register(new BitmapWithKey(bitmap, key));
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            return null;
        }
    }

    /**
     * A drawable of the app's resources, such as a carousel image of the login screen.
     */
    public BitmapWithKey createBitmapFromResources(Context context, Resources resources, int resId, String key) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        return bitmap == null ? null : register(new BitmapWithKey(bitmap, key));
    }

    /**
     * The BitmapWithKey among those made here (and not recycled) that holds this bitmap; null when
     * none does.
     */
    public BitmapWithKey findBitmapWithKeyInLruCache(Bitmap bitmap) {
        for (BitmapWithKey b : aliveBitmaps()) {
            if (b.bitmap == bitmap) {
                return b;
            }
        }
        return null;
    }
}
