/*
 * Displays frames of a screen share and animates a separate cursor image over them. At
 * construction the view registers with the share controller and the service listener list, and
 * dispose undoes both. Service callbacks come in pairs. The update pre-call takes the controller's
 * shared canvas and bitmap into this view and sets mNeedToRefreshAppShareView. The matching later
 * call clears that flag, moves the cursor and pushes the bitmap to the image. mLastFrameNumber
 * holds the frame count last applied, and update events carrying a count no higher than it take no
 * new buffer. Pausing releases the buffer through recycleBitmaps, and resuming reloads the current
 * frame through forceRefresh.
 */
package com.sydabex.anywhere.shareview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydabex.anywhere.controllers.ANWAppShareController;
import com.sydabex.anywhere.controllers.ANWMemoryController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.ANWAppShareData;
import com.sydabex.anywhere.models.AppShare.CacheCursor;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IAppShareListener;
import com.sydabex.common.util.ANWDebug;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AppShareView extends BufferedTouchImageView implements IAppShareListener {

    private static final String TAG = AppShareView.class.getSimpleName();

    /**
     * The cursor is a sibling view in the parent RelativeLayout rather than part of this view's
     * bitmap, and it is built with the same context and attributes as this view.
     */
    private ImageView mCursorView;
    /**
     * Cursor position where the last animation ended, or null before the first cursor update.
     */
    private ANWAppShareController.CursorData mOldCursorData;

    /**
     * Frames handed in by the new-frame pre-call and taken one at a time by onAppShareNewFrame. A
     * concurrent queue lets adding and polling happen without any extra lock.
     */
    private ConcurrentLinkedQueue<ANWAppShareData> mAppShareDataQueue = new ConcurrentLinkedQueue<ANWAppShareData>();

    private boolean mIsOnPause = false;

    /**
     * Stays true until a draw finds cursor data in the controller, so the cursor is placed on the
     * first frame that has one.
     */
    boolean mFirstDraw = true;

    public boolean isOnPause() {
        return mIsOnPause;
    }

    /**
     * Resuming reloads whatever frame the controller holds now instead of waiting for the next
     * update event.
     */
    public void setOnPause(boolean pause) {
        this.mIsOnPause = pause;
        if (this.mIsOnPause)
            recycleBitmaps();
        else
            forceRefresh();
    }

    public AppShareView(Context context) {
        super(context);
        mCursorView = new ImageView(context);
        init();
    }

    public AppShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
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


    /**
     * Compares by identity, so a different Bitmap with equal pixels gives false, and so does
     * having no buffer.
     */
    public boolean isBufferedBitmap(Bitmap b) {
        return bufferedBitmapWithKey != null && bufferedBitmapWithKey.bitmap == b;
    }

    /**
     * dispose must undo both registrations, or the controller and the service keep holding this
     * view.
     */
    private void init() {
        ANWAppShareController.getInstance().appShareViews.add(this);
        MainServiceController.getInstance().addServiceListener(this);
    }

    /**
     * Callbacks are stopped before the bitmaps are released, and the controller is then asked to
     * recycle any buffered bitmaps it still has pending.
     */
    public final void dispose() {
        MainServiceController.getInstance().removeServiceListener(this);
        recycleBitmaps();
        ANWAppShareController.getInstance().appShareViews.remove(this);
        ANWAppShareController.getInstance().recyclePendingBufferedBitmaps();
    }

    @Override
    public final void recycleBitmaps() {
        ANWDebug.log(TAG, "recycleBitmaps");
        super.recycleBitmaps();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing a recycled bitmap throws, so the controller's current bitmap is taken instead.
        if (bufferedBitmapWithKey != null && bufferedBitmapWithKey.isRecycled()) {
            bufferedBitmapWithKey = ANWAppShareController.getInstance().getBufferedBitmapWithKey();
        }

        if (mFirstDraw){
            if (appShareCursorUpdated())
                mFirstDraw = false;
        }
        super.onDraw(canvas);
    }

    public final void startAppShare() {
        try {
            // Failures, such as a parent that is not a RelativeLayout or no parent at all, are
            // logged instead of thrown.
            addCursorView();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void addCursorView() {
        boolean isCursorView = false;
        RelativeLayout rl = (RelativeLayout) getParent();
        // The parent's children are scanned so the cursor view is added only once, even if
        // startAppShare runs repeatedly. addView throws for a child that already has a parent.
        for (int x = 0; x < rl.getChildCount(); x++) {
            View v = rl.getChildAt(x);
            if (v == getCursorView()) {
                isCursorView = true;
                break;
            }
        }
        if (!isCursorView)
            rl.addView(getCursorView());
    }

    public final void stopAppShare() {
        try {
            RelativeLayout rl = (RelativeLayout) getParent();
            rl.removeView(getCursorView());
            // Queued frames are dropped so none of them are handled after a later restart.
            mAppShareDataQueue.clear();
            recycleBitmaps();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Frame count of the last buffer taken from the controller. The update callbacks compare
     * incoming counts against it.
     */
    private int mLastFrameNumber = 0;

    public final void forceRefresh() {

        mLastFrameNumber = ANWAppShareController.getInstance().getFramesCount();
        // With a count of 0 or less nothing is refreshed, though mLastFrameNumber still takes that
        // value.
        if (mLastFrameNumber > 0) {
            ANWDebug.log(TAG, String.format("Force refresh of AppShare (framesCount = %1$d)", mLastFrameNumber));
            appShareCursorUpdated();
            updateCanvasBuffer();
            refreshView();
        }
    }

    public final void updateCanvasBuffer() {
        // The controller's canvas and bitmap are shared, not copied. If either is null,
        // setCanvasBuffer leaves the previous buffer in place.
        setCanvasBuffer(ANWAppShareController.getInstance().getCanvasBuffer(), ANWAppShareController.getInstance().getBufferedBitmapWithKey());
    }

    /**
     * Type of the cursor image on screen. It changes only once that image is found in the cache,
     * so a missing image is looked up again on the next update.
     */
    private String mOldCursorType = "";

    /**
     * Returns whether the controller held cursor data. The data is copied before the image matrix
     * is applied, so the controller's own copy is left unchanged.
     */
    public final boolean appShareCursorUpdated() {
        boolean hasCursor = false;
        if (ANWAppShareController.getInstance().getCursorDataInBuffer() != null) {
            final ANWAppShareController.CursorData newCursorData = ANWAppShareController.getInstance().getCursorDataInBuffer().copy();
            newCursorData.applyMatrix(getImageMatrix());
            hasCursor = true;

            if (!mOldCursorType.equals(newCursorData.getCursorType())) {
                ANWDebug.log(TAG, String.format("Set cursor image: %1$s", newCursorData.getCursorType()));
                ImageController.BitmapWithKey cursor = CacheCursor.CACHE.getCursor(newCursorData.getCursorType());
                if (cursor != null) {
                    getCursorView().setImageBitmap(cursor.bitmap);
                    mOldCursorType = newCursorData.getCursorType();
                }
            }
            // On the first update the old position is set to the new one, so the cursor appears in
            // place instead of sliding in.
            if (mOldCursorData == null)
                mOldCursorData = newCursorData;

            ANWDebug.log(TAG, String.format("Anim cursor moving from (%1$d,%2$d) to (%3$d,%4$d)", mOldCursorData.getLeft(), mOldCursorData.getTop(), newCursorData.getLeft(), newCursorData.getTop()));

            // Values are offsets from the cursor view's layout position. For example, moving from
            // (10,20) to (40,60) slides the cursor 30 pixels right and 40 down over 500 ms.
            final TranslateAnimation animation = new TranslateAnimation(
                    mOldCursorData.getLeft(), newCursorData.getLeft(),
                    mOldCursorData.getTop(), newCursorData.getTop());

            // View.post runs the block on the UI thread. mOldCursorData is replaced only when the
            // block runs, so a second call before then still animates from the earlier point.
            getCursorView().post(() -> {
                animation.setDuration(500);  // animation duration
                // Fill-after keeps the cursor at the end point, which is where the next animation
                // starts.
                animation.setFillAfter(true);
                getCursorView().startAnimation(animation);  // start animation

                mOldCursorData = newCursorData;
            });
        }
        return hasCursor;
    }

    public void refreshView() {
        try {
            final int cWidth = ANWAppShareController.getInstance().getWidth();
            final int cHeight = ANWAppShareController.getInstance().getHeight();
            // The size is applied only when the controller reports positive dimensions and this
            // view still has a zero width or height.
            if (cWidth > 0 && cHeight > 0 && (getWidth() == 0 || getHeight() == 0)) {
                setImageSize(cWidth, cHeight);
            }
        } catch (OutOfMemoryError e) {
            // After an allocation failure is reported, the view still refreshes from its current
            // buffer.
            ANWMemoryController.getInstance().outOfMemoryError(e);
        }
        super.refresh();
    }

    @Override
    public void onAppShareStoppedPreCall(final MainService service, final Bundle args) {
        resetZoom();
    }

    @Override
    public void onAppShareStartedPreCall(final MainService service, final Bundle args) {
    }

    @Override
    public void onAppShareStarted(Bundle args) {
    }

    @Override
    public void onAppShareStopped(final Bundle args) {
    }

    @Override
    public void onAppShareNewCursorPositionPreCall(final MainService service, final Bundle args) {
    }

    @Override
    public void onAppShareNewCursorPosition(final Bundle args) {

    }

    @Override
    public void onAppShareNewFramePreCall(final MainService service, final Bundle args, final Object data) {
        // data must be an ANWAppShareData, or this cast throws ClassCastException.
        mAppShareDataQueue.add((ANWAppShareData) data);
    }

    @Override
    public void onAppShareNewFrame(final Bundle args) {
        // One queued frame is taken per callback, so pre-calls and callbacks pair up in order. An
        // empty queue makes this a no-op.
        final ANWAppShareData data = mAppShareDataQueue.poll();
        if (data != null) {
            ANWDebug.log(TAG, "UPDATE VIEW WITH " + data.getImgFileName(), ANWDebug.eSeverityType.DEBUG);
            updateAppShareData();
        }
    }

    /**
     * Set by the update pre-call after it takes a newer buffer, and cleared by the matching update
     * call, which then redraws.
     */
    boolean mNeedToRefreshAppShareView = false;

    @Override
    public void onAppShareUpdateViewPreCall(final MainService service, final Bundle args, final Object data) {
        if (!isOnPause()) {
            // args must hold an Integer under FramesCount. A missing key makes the unboxing throw
            // NullPointerException.
            final int framesCount = (int) args.get("FramesCount");
            if (data != null) {
                final ANWAppShareController.AppShareData appShareData = (ANWAppShareController.AppShareData) data;
                // Only key frames resize the image, using the controller's current dimensions.
                if (appShareData.getImageData() != null && appShareData.getImageData().isKeyFrame()) {
                    final int cWidth = ANWAppShareController.getInstance().getWidth();
                    final int cHeight = ANWAppShareController.getInstance().getHeight();
                    if (cWidth > 0 && cHeight > 0) {
                        setImageSize(cWidth, cHeight);
                    }
                }
            }
            if (mLastFrameNumber < framesCount) {
                // Takes the controller's current count rather than framesCount, so any frames that
                // arrived after this event are counted as applied too.
                mLastFrameNumber = ANWAppShareController.getInstance().getFramesCount();
                ANWDebug.log(TAG, String.format("onAppShareUpdateView (framesCount = %1$d)", framesCount));
                updateCanvasBuffer();
                mNeedToRefreshAppShareView = true;
            }
        }
    }

    @Override
    public void onAppShareUpdateView(final Bundle args) {
        // Nothing happens while paused, or when the pre-call took no newer frame.
        if (!isOnPause() && mNeedToRefreshAppShareView) {
            mNeedToRefreshAppShareView = false;
            appShareCursorUpdated();
            refreshView();
        }
    }

    @Override
    public void onAppShareUpdateCursorOnlyPreCall(final MainService service, final Bundle args) {
    }

    @Override
    public void onAppShareUpdateCursorOnly(final Bundle args) {
        if (!isOnPause()) {
            final int framesCount = (int) args.get("FramesCount");
            // Uses <= where the frame update uses <, so cursor moves for the frame already shown
            // still apply. For example, with mLastFrameNumber at 5, counts 5 and 6 move the cursor
            // and 4 does not.
            if (mLastFrameNumber <= framesCount) {
                ANWDebug.log(TAG, String.format("onAppShareUpdateCursorOnly (framesCount = %1$d)", framesCount));
                appShareCursorUpdated();
            }
        }
    }

    public final void updateAppShareData() {
    }
}
