/*
 * Keeps one shared cache, reached through the CACHE instance, that maps a cursor hash to its
 * bitmap and records the download state in the map itself. A key mapped to null means the download
 * is under way, and a non-null value means it has finished.
 */
package com.sydabex.vision.models.appshare;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.controllers.VisionImageController;

import java.util.HashMap;

public class CacheCursor {
	public static final String TAG = "CacheCursor";
	public static final CacheCursor CACHE = new CacheCursor();
	/**
	 * These codes are the values returned by getStateCursor.
	 */
	public static final int CURSOR_DOWNLOADED = 0;
	public static final int CURSOR_IS_DOWNLOADING = 1;
	public static final int CURSOR_UNKNOWN = 2;
	
	/** cache bitmap of incoming cursor */
	private HashMap<String, VisionImageController.BitmapWithKey> cacheCursor;
	private CacheCursor() { cacheCursor = new HashMap<String, VisionImageController.BitmapWithKey>(); }
	public final VisionImageController.BitmapWithKey getCursor(String hash) {
		return this.cacheCursor.get(hash);
	}
	/**
	 * Passing a null bitmap stores the key with no value, which marks that hash as still
	 * downloading.
	 */
	public final void updateCursor(String hash, VisionImageController.BitmapWithKey bitmap) {
		ANWDebug.log(CacheCursor.TAG, "update Cache Cursor : " + hash + " => " + bitmap);
		this.cacheCursor.put(hash, bitmap);
	}
	/** @return 0 download is finish | 1 is downloading | 2 the state is unknown */
	public final int getStateCursor(String hash) {
		// A non-null value returns 0, a key present with a null value returns 1, and an absent key
		// returns 2; after updateCursor("a", null), "a" returns 1 and "b" returns 2.
		if (this.cacheCursor.get(hash) != null) return 0;
		if (this.cacheCursor.containsKey(hash)) return 1;
		return 2;
	}
}
