package com.sydabex.common.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sydabex.common.util.ANWDebug;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Bitmaps decoded for the conference screens, each with the key (its URL or name) it was made
 * for. The anywhere and vision image controllers build on it, so that an image that
 * CommonUrlRequests decodes is theirs too.
 */
public class ImageControllerBase {

    private static final String TAG = "ImageControllerBase";

    /**
     * Every bitmap made here, whichever instance made it, so that logBitmapsWeakReference can tell
     * how many are still alive. Weak, so this list keeps none of them from being collected.
     */
    private static final List<WeakReference<BitmapWithKey>> sBitmaps = new ArrayList<>();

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
        return bitmap == null ? null : register(new BitmapWithKey(bitmap, key));
    }

    /**
     * An empty bitmap, such as the canvas buffer of a shared screen.
     */
    public BitmapWithKey createBitmap(int width, int height, Bitmap.Config config, String key) {
        return register(new BitmapWithKey(Bitmap.createBitmap(width, height, config), key));
    }

    /**
     * Frees the pixels of a bitmap that nothing draws any more. A null or already recycled one is
     * left alone; reason only goes to the log.
     */
    public void recycleBitmap(BitmapWithKey bitmapWithKey, String reason) {
        if (bitmapWithKey == null || bitmapWithKey.isRecycled()) {
            return;
        }
        ANWDebug.log(TAG, "Recycle " + bitmapWithKey.key + " (" + reason + ")", ANWDebug.eSeverityType.VERBOSE);
        bitmapWithKey.bitmap.recycle();
        synchronized (sBitmaps) {
            for (Iterator<WeakReference<BitmapWithKey>> i = sBitmaps.iterator(); i.hasNext(); ) {
                BitmapWithKey b = i.next().get();
                if (b == null || b == bitmapWithKey) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Logs the bitmaps made here that are neither recycled nor collected yet, with their keys.
     */
    public void logBitmapsWeakReference(String reason) {
        StringBuilder keys = new StringBuilder();
        int alive = 0;
        for (BitmapWithKey b : aliveBitmaps()) {
            alive++;
            keys.append(' ').append(b.key);
        }
        ANWDebug.log(TAG, reason + ": " + alive + " bitmaps alive:" + keys, ANWDebug.eSeverityType.DEBUG);
    }

    /**
     * The bitmaps made here that are neither recycled nor collected; the collected ones leave the
     * list.
     */
    protected List<BitmapWithKey> aliveBitmaps() {
        List<BitmapWithKey> alive = new ArrayList<>();
        synchronized (sBitmaps) {
            for (Iterator<WeakReference<BitmapWithKey>> i = sBitmaps.iterator(); i.hasNext(); ) {
                BitmapWithKey b = i.next().get();
                if (b == null) {
                    i.remove();
                } else if (!b.isRecycled()) {
                    alive.add(b);
                }
            }
        }
        return alive;
    }

    protected final BitmapWithKey register(BitmapWithKey bitmapWithKey) {
        synchronized (sBitmaps) {
            sBitmaps.add(new WeakReference<>(bitmapWithKey));
        }
        return bitmapWithKey;
    }
}
