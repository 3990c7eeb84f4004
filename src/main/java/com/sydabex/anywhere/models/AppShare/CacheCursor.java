/*
 * Keeps one shared, process-wide map from URL to cursor bitmap, reached only through the single
 * CACHE instance because the constructor is private. A URL can be absent, mapped to null, or
 * mapped to a bitmap. getStateCursor turns those three cases into the three state constants.
 */
package com.sydabex.anywhere.models.AppShare;

import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.common.util.ANWDebug;

import java.util.HashMap;

public class CacheCursor {

    public static final String TAG = "CacheCursor";
    private HashMap<String, ImageController.BitmapWithKey> cacheCursor;

    public static final int CURSOR_DOWNLOADED = 0;
    public static final int CURSOR_IS_DOWNLOADING = 1;
    public static final int CURSOR_UNKNOWN = 2;

    public static final CacheCursor CACHE = new CacheCursor();

    private CacheCursor() {
        cacheCursor = new HashMap<String, ImageController.BitmapWithKey>();
    }

    public final ImageController.BitmapWithKey getCursor(String url) {
        return this.cacheCursor.get(url);
    }

    public final void updateCursor(String url, ImageController.BitmapWithKey value) {
        ANWDebug.log(TAG, "update Cache Cursor : " + url + " => " + value);
        this.cacheCursor.put(url, value);
    }

    public final int getStateCursor(String url) {
        // get returns null both for a missing key and for a key mapped to null, so containsKey
        // below is needed to tell those two cases apart.
        if (this.cacheCursor.get(url) != null) {
            return CURSOR_DOWNLOADED;
        } else {
            // A key mapped to null marks a cursor whose download is in progress
            if (this.cacheCursor.containsKey(url)) {
                return CURSOR_IS_DOWNLOADING;
            }
        }
        return CURSOR_UNKNOWN;
    }
}
