/*
 * Renders a shared remote screen: frames from VisionAppShareController are drawn through the
 * inherited zoomable buffered image view, and a separate ImageView overlays the remote cursor.
 * Construction registers the view with the controller's view list and as a service listener;
 * dispose undoes both. PreCall update handlers copy the controller's canvas buffer and set
 * mNeedToRefreshAppShareView. The matching non-PreCall handler then consumes that flag, refreshes
 * the image and animates the cursor. mLastFrameNumber skips updates older than the frame already
 * shown. Pausing recycles bitmaps, and resuming force-refreshes from the controller.
 */
package com.sydabex.vision.components.shareview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.controllers.VisionAppShareController;
import com.sydabex.vision.controllers.VisionImageController;
import com.sydabex.vision.controllers.VisionMemoryController;
import com.sydabex.vision.models.VisionAppShareData;
import com.sydabex.vision.models.appshare.CacheCursor;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IAppShareListener;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AppShareView extends BufferedTouchImageView implements IAppShareListener {
    private static final String TAG = "AppShareView";
    private ImageView mCursorView;
    /**
     * Last cursor position animated to; it is the start point of the next cursor animation.
     */
    private VisionAppShareController.CursorData mOldCursorData;
    /**
     * Concurrent queue that onAppShareNewFramePreCall fills and onAppShareNewFrame drains one item
     * at a time; stopAppShare clears it.
     */
    private ConcurrentLinkedQueue<VisionAppShareData> mAppShareDataQueue = new ConcurrentLinkedQueue<>();
    private boolean mIsOnPause = false;
    boolean mNeedToRefreshAppShareView = false;
    /**
     * Starts as "", so the first cursor type seen triggers a lookup of its image.
     */
    private String mOldCursorType = "";
    private int mLastFrameNumber = 0;
    /**
     * Kept true until a draw finds cursor data, so the cursor is placed as soon as data first
     * becomes available.
     */
    boolean mFirstDraw = true;

    public boolean isOnPause() {
        return mIsOnPause;
    }

    /**
     * Pausing frees the buffer reference; resuming rebuilds it from the controller's current frame
     * via forceRefresh.
     */
    public void setOnPause(boolean isOnPause) {
        mIsOnPause = isOnPause;
        if (mIsOnPause) {
            recycleBitmaps();
        } else {
            forceRefresh();
        }
    }

    public AppShareView(Context context) {
        super(context);
        mCursorView = new ImageView(context);
        init();
    }

    public AppShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cursor overlay is built with the same attributes and style as this view.
        mCursorView = new ImageView(context, attrs);
        init();
    }

    public AppShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCursorView = new ImageView(context, attrs, defStyle);
        init();
    }

    private ImageView getCursorView() {
        return mCursorView;
    }

    public boolean isBufferedBitmap(Bitmap bitmap) {
        // Compares by reference: true only if the given object is the exact bitmap this view
        // currently draws from.
        return ((bufferedBitmapWithKey != null) && (bufferedBitmapWithKey.bitmap == bitmap));
    }

    private void init() {
        // Must be balanced by dispose; otherwise the view stays in the controller's list and keeps
        // receiving service events.
        VisionAppShareController.getInstance().appShareViews.add(this);
        MainServiceController.getInstance().addServiceListener(this);
    }

    /**
     * Dispose the AppShareView object
     */
    final public void dispose() {
        MainServiceController.getInstance().removeServiceListener(this);
        recycleBitmaps();
        VisionAppShareController.getInstance().appShareViews.remove(this);
        // Runs after this view has left appShareViews, so the controller's pending-bitmap cleanup
        // no longer sees this view.
        VisionAppShareController.getInstance().recyclePendingBufferedBitmaps();
    }

    @Override
    final public void recycleBitmaps() {
        ANWDebug.log(TAG, "recycleBitmaps");
        super.recycleBitmaps();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // If the buffered bitmap was recycled elsewhere, the controller's current buffered bitmap
        // is fetched before the superclass draws.
        if ((bufferedBitmapWithKey != null) && bufferedBitmapWithKey.isRecycled())
            bufferedBitmapWithKey = VisionAppShareController.getInstance().getBufferedBitmapWithKey();
        if (mFirstDraw) {
            if (appShareCursorUpdated())
                mFirstDraw = false;
        }
        super.onDraw(canvas);
    }

    /**
     * Start screen sharing.
     */
    final public void startAppShare() {
        try {
            // Requires the parent to be a RelativeLayout; a missing or different parent raises an
            // exception that is logged instead of thrown.
            addCursorView();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void addCursorView() {
        RelativeLayout rl = (RelativeLayout) getParent();
        boolean alreadyAdded = false;
        // Scans the parent's children so the cursor view is added at most once; addView on a view
        // that already has a parent throws IllegalStateException.
        for (int i = 0; i < rl.getChildCount(); i++) {
            if (rl.getChildAt(i) == getCursorView()) {
                alreadyAdded = true;
                break;
            }
        }
        if (!alreadyAdded)
            rl.addView(getCursorView());
    }

    /**
     * Stop screen sharing.
     */
    final public void stopAppShare() {
        try {
            ((RelativeLayout) getParent()).removeView(getCursorView());
            mAppShareDataQueue.clear();
            recycleBitmaps();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    final public void forceRefresh() {
        // Syncs to the controller's frame count so later update events older than this frame are
        // ignored. Nothing is redrawn until at least one frame exists.
        mLastFrameNumber = VisionAppShareController.getInstance().getFramesCount();
        if (mLastFrameNumber > 0) {
            ANWDebug.log(TAG, String.format("Force refresh of AppShare (framesCount = %1$d)", mLastFrameNumber));
            appShareCursorUpdated();
            updateCanvasBuffer();
            refreshView();
        }
    }

    final public void updateCanvasBuffer() {
        setCanvasBuffer(VisionAppShareController.getInstance().getCanvasBuffer(), VisionAppShareController.getInstance().getBufferedBitmapWithKey());
    }

    final public boolean appShareCursorUpdated() {
        // With no cursor data buffered it returns false, which keeps onDraw retrying on the first
        // draw.
        if (VisionAppShareController.getInstance().getCursorDataInBuffer() == null)
            return false;
        final VisionAppShareController.CursorData newCursorData = VisionAppShareController.getInstance().getCursorDataInBuffer().copy();
        final Matrix imageMatrix = getImageMatrix();
        // Maps the cursor position through the current image matrix so it follows zoom and pan of
        // the displayed frame.
        newCursorData.applyMatrix(imageMatrix);
        if (!mOldCursorType.equals(newCursorData.getCursorType())) {
            ANWDebug.log(TAG, String.format("Set cursor image: %1$s", newCursorData.getCursorType()));
            VisionImageController.BitmapWithKey cursorBitmap = CacheCursor.CACHE.getCursor(newCursorData.getCursorType());
            if (cursorBitmap != null) {
                mCursorView.setImageBitmap(cursorBitmap.bitmap);
                // The type is recorded only when the cache returns a bitmap, so a type missing
                // from the cache is looked up again next time.
                mOldCursorType = newCursorData.getCursorType();
            }
        }
        // On the first update the start equals the target, so the cursor appears in place without
        // sliding.
        if (mOldCursorData == null)
            mOldCursorData = newCursorData;
        ANWDebug.log(TAG, String.format("Anim cursor moving from (%1$d,%2$d) to (%3$d,%4$d)", mOldCursorData.getLeft(), mOldCursorData.getTop(), newCursorData.getLeft(), newCursorData.getTop()));
        // The from/to values are absolute offsets from the overlay's layout position. For example,
        // old (10,20) and new (40,60) slide the cursor from offset (10,20) to (40,60).
        final TranslateAnimation anim = new TranslateAnimation(mOldCursorData.getLeft(), newCursorData.getLeft(), mOldCursorData.getTop(), newCursorData.getTop());
        // Runs on the cursor view's UI queue; fillAfter keeps the cursor at its end offset after
        // the 500 ms animation. mOldCursorData is replaced only once the animation is posted.
        mCursorView.post(() -> {
            anim.setDuration(500);
            anim.setFillAfter(true);
            mCursorView.startAnimation(anim);
            mOldCursorData = newCursorData;
        });
        return true;
    }

    final public void updateAppShareData() {
    }

    public void refreshView() {
        try {
            final int width = VisionAppShareController.getInstance().getWidth();
            final int height = VisionAppShareController.getInstance().getHeight();
            // The image size is set only when the controller knows the frame size and this view
            // has not been laid out yet (zero width or height).
            if (width > 0 && height > 0)
                if ((getWidth() == 0) || (getHeight() == 0)) {
                    setImageSize(width, height);
                }
        } catch (OutOfMemoryError ex) {
            // An allocation failure during sizing is reported to the memory controller, and the
            // method still goes on to refresh.
            VisionMemoryController.getInstance().outOfMemoryError(ex);
        }
        super.refresh();
    }

    // Service app share
    @Override
    public void onAppShareStarted(Bundle bundle) {
    }

    @Override
    public void onAppShareStopped(Bundle bundle) {
    }

    @Override
    public void onAppShareNewFrame(Bundle bundle) {
        // One queued item is consumed per new-frame event; updateAppShareData currently does
        // nothing.
        VisionAppShareData data = mAppShareDataQueue.poll();
        if (data != null)
        {
            ANWDebug.log(TAG, "UPDATE VIEW WITH " + data.getImgFileName(), ANWDebug.eSeverityType.DEBUG);
            updateAppShareData();
        }
    }

    // Service app share Pre Call
    @Override
    public void onAppShareStartedPreCall(MainService appService, Bundle bundle) {
    }

    @Override
    public void onAppShareStoppedPreCall(MainService appService, Bundle bundle) {
        // When sharing stops, any zoom is reset so the next session starts unzoomed.
        resetZoom();
    }

    @Override
    public void onAppShareNewFramePreCall(MainService appService, Bundle bundle, Object data) {
        mAppShareDataQueue.add((VisionAppShareData) data);
    }

    @Override
    public void onAppShareUpdateCursorOnlyPreCall(MainService appService, Bundle bundle) {
    }

    @Override
    public void onAppShareNewCursorPositionPreCall(MainService appService, Bundle bundle) {
    }

    @Override
    public void onAppShareUpdateViewPreCall(MainService appService, Bundle bundle, Object extraData) {
        if (!isOnPause()) {
            // Expects an integer under "FramesCount" in the bundle.
            int currentfrm_cnt = (int) bundle.get("FramesCount");
            // Key frames re-apply the controller's frame size to the image, so a change in the
            // remote resolution is picked up.
            if ((extraData != null) && (((VisionAppShareController.AppShareData) extraData).getImageData() != null) && ((VisionAppShareController.AppShareData) extraData).getImageData().isKeyFrame()) {
                int width = VisionAppShareController.getInstance().getWidth();
                int height = VisionAppShareController.getInstance().getHeight();
                if (width > 0 && height > 0)
                    setImageSize(width, height);
            }
            // Only strictly newer frames copy the buffer. For example, with last 5 and bundle 7 it
            // updates, then stores the controller's current count, which may already be past 7.
            if (mLastFrameNumber < currentfrm_cnt) {
                mLastFrameNumber = VisionAppShareController.getInstance().getFramesCount();
                ANWDebug.log(TAG, String.format("onAppShareUpdateView (framesCount = %1$d)", currentfrm_cnt));
                updateCanvasBuffer();
                mNeedToRefreshAppShareView = true;
            }
        }
    }

    @Override
    public void onAppShareUpdateView(Bundle bundle) {
        // Consumes the flag set by the PreCall handler, so each buffer update is redrawn at most
        // once; paused views skip the redraw.
        if (!isOnPause() && mNeedToRefreshAppShareView) {
            mNeedToRefreshAppShareView = false;
            appShareCursorUpdated();
            refreshView();
        }
    }

    @Override
    public void onAppShareUpdateCursorOnly(Bundle bundle) {
        if (!isOnPause()) {
            int currentfrm_cnt = (int) bundle.get("FramesCount");
            // Uses <= so cursor-only moves within the frame already shown still animate, while
            // those from older frames are ignored.
            if (mLastFrameNumber <= currentfrm_cnt) {
                ANWDebug.log(TAG, String.format("onAppShareUpdateCursorOnly (framesCount = %1$d)", currentfrm_cnt));
                appShareCursorUpdated();
            }
        }
    }

    @Override
    public void onAppShareNewCursorPosition(Bundle bundle) {
    }
}
