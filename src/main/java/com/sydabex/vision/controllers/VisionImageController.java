package com.sydabex.vision.controllers;

import android.graphics.Bitmap;
import android.util.Log;

import com.sydabex.common.controllers.ImageControllerBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The bitmaps of the shared screen (frames, canvas buffers, cursors), each with its key.
 * createBitmap(width, height, config, key), recycleBitmap and logBitmapsWeakReference are
 * temporary copies of what ImageControllerBase is getting: they go when it has them.
 */
public class VisionImageController extends ImageControllerBase {
    private static final String TAG = VisionImageController.class.getSimpleName();

    // The buffers made here, followed to tell the ones never recycled
    private final List<WeakReference<BitmapWithKey>> mBitmaps = new ArrayList<>();

    public static VisionImageController getInstance() {
        return LazyHolder.INSTANCE;
    }

    public BitmapWithKey createBitmap(int width, int height, Bitmap.Config config, String key) {
        BitmapWithKey bitmapWithKey = new BitmapWithKey(Bitmap.createBitmap(width, height, config), key);
        synchronized (mBitmaps) {
            mBitmaps.add(new WeakReference<>(bitmapWithKey));
        }
        return bitmapWithKey;
    }

    public void recycleBitmap(BitmapWithKey bitmapWithKey, String key) {
        if (bitmapWithKey != null && !bitmapWithKey.isRecycled()) {
            Log.v(TAG, "Recycle bitmap " + bitmapWithKey.key + " (" + key + ")");
            bitmapWithKey.bitmap.recycle();
        }
    }

    /**
     * Logs the buffers still alive and not recycled, and forgets the others.
     */
    public void logBitmapsWeakReference(String tag) {
        StringBuilder alive = new StringBuilder();
        int count = 0;
        synchronized (mBitmaps) {
            for (Iterator<WeakReference<BitmapWithKey>> it = mBitmaps.iterator(); it.hasNext(); ) {
                BitmapWithKey bitmapWithKey = it.next().get();
                if (bitmapWithKey == null || bitmapWithKey.isRecycled()) {
                    it.remove();
                } else {
                    count++;
                    alive.append(' ').append(bitmapWithKey.key);
                }
            }
        }
        Log.d(TAG, tag + ": " + count + " bitmaps alive" + alive);
    }

    private static class LazyHolder {
        static final VisionImageController INSTANCE = new VisionImageController();
    }
}
