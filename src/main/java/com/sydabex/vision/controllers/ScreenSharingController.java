package com.sydabex.vision.controllers;

import android.util.Log;

/**
 * State of the sharing of this device's screen, which ScreenSharingHUD shows and steers: whether
 * it runs, the cursor drawn over it and whether the next frame must be a key frame. Stopping it
 * tells the server that the sharing ended.
 */
public class ScreenSharingController {
    private static final String TAG = ScreenSharingController.class.getSimpleName();

    private boolean mStarted = false;
    private boolean mCursorVisible = false;
    private int mCursorX;
    private int mCursorY;
    private boolean mKeyFrameRequested = false;

    public static ScreenSharingController getInstance() {
        return LazyHolder.INSTANCE;
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    /**
     * @param byUser whether the user asked for it, rather than the end of the conference
     */
    public void stopSharing(boolean byUser) {
        synchronized (this) {
            if (!mStarted) return;
            mStarted = false;
            mCursorVisible = false;
            mKeyFrameRequested = false;
        }
        Log.d(TAG, "Screen sharing stopped" + (byUser ? " by the user" : ""));
        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_APPLICATIONSHARINGSTOP);
    }

    /**
     * The cursor drawn by the finger, in screen coordinates.
     */
    public synchronized void setCursor(int x, int y) {
        mCursorVisible = true;
        mCursorX = x;
        mCursorY = y;
    }

    public synchronized void hideCursor() {
        mCursorVisible = false;
    }

    /**
     * The next frame is sent whole: the viewers or the screen size changed.
     */
    public synchronized void requestKeyFrame() {
        mKeyFrameRequested = true;
    }

    private static class LazyHolder {
        static final ScreenSharingController INSTANCE = new ScreenSharingController();
    }
}
