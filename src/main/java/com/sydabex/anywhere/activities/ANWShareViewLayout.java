/*
 * Hosts two centred share views, an ANWShareView and an AppShareView, and routes app sharing to
 * one of them while the other is set to GONE. startAppShare picks ANWShareView when
 * ANWOldAppShareController is running, adding its cursor view as an extra child, and AppShareView
 * otherwise. stopAppShare and setAppShareOnPause later read the visible view or the running
 * controller to reach the same one. Annotations, slides, cursor moves, sizing and the restored
 * bitmap are passed straight through to ANWShareView.
 */
package com.sydabex.anywhere.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.sydabex.anywhere.controllers.ANWAppShareController;
import com.sydabex.anywhere.controllers.ANWOldAppShareController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWAppShareData;
import com.sydabex.anywhere.models.ANWCursorMovement;
import com.sydabex.anywhere.shareview.AppShareView;
import com.sydabex.common.service.MainService;
import com.sydabex.common.util.ANWDebug;

import java.util.List;

public class ANWShareViewLayout extends RelativeLayout {

    private static final String TAG = "ANWShareViewLayout";
    /**
     * Target of the pass-through methods, and visible unless AppShareView has taken over for a
     * share.
     */
    private ANWShareView shareView;
    /**
     * Hidden from construction until startAppShare finds the old controller not running; its
     * visibility then tells stopAppShare which view to stop.
     */
    private AppShareView newAppShare;
    /**
     * Read from getWidth and getHeight in the constructor, before any layout pass, and not written
     * again by this class.
     */
    public int displayWidth;
    public int displayHeight;

    public ANWShareViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Both children are built with the same context, attributes and style as this layout
        // before being attached.
        shareView = new ANWShareView(context, attrs, defStyle);
        newAppShare = new AppShareView(context,attrs,defStyle);
        addShareview();
        displayWidth = getWidth();
        displayHeight =  getHeight();
    }

    public ANWShareViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        shareView = new ANWShareView(context, attrs);
        newAppShare = new AppShareView(context, attrs);
        addShareview();
        displayWidth = getWidth();
        displayHeight =  getHeight();
    }

    public ANWShareViewLayout(Context context) {
        super(context);

        shareView = new ANWShareView(context);
        newAppShare = new AppShareView(context);
        addShareview();
        displayWidth = getWidth();
        displayHeight =  getHeight();
    }


    private void addShareview() {
        // One wrap-content, centred parameter set serves both children, so they overlap in the
        // middle of the layout.
        RelativeLayout.LayoutParams shareViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        shareViewLayoutParams.addRule(CENTER_IN_PARENT);
        this.addView(shareView, shareViewLayoutParams);
        this.addView(newAppShare, shareViewLayoutParams);
        // Starting hidden leaves ANWShareView as the only visible child until an app share begins.
        newAppShare.setVisibility(GONE);
    }

    public final ANWShareView.ShareMode getShareMode() {
        return shareView.getShareMode();
    }

    public final void updateUserRole() {
        shareView.updateUserCanInteract();
    }

    public final void setAnnotations(List<ANWAnnotation> annotationList, boolean isEndOfListOfAnnotations) {
        shareView.setAnnotations(annotationList, isEndOfListOfAnnotations);
    }

    public final void updateAppShareData(final ANWAppShareData data) {
        shareView.updateAppShareData(data);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only on tablets does a size change resize ANWShareView; otherwise its size comes through
        // setLayoutSize.
        if (MainService.isTablet) {
            shareView.setLayoutSize(w, h);
        }
    }

    private void addCursorView() {
        boolean isCursorInParent = false;
        // Children are compared by identity; adding a view that already has a parent throws
        // IllegalStateException, so a repeated startAppShare must not add the cursor again.
        for(int i=0;i<this.getChildCount();++i) {
            if (((this.getChildAt(i))  == shareView.getCursorView() )) {
                isCursorInParent = true;
                break;
            }
        }
        //add only if is is not child yet
        if (!isCursorInParent)
        {
            this.addView(shareView.getCursorView());
        }
    }

    public final void startAppShare() {

        try{
                // Controller state picks the path: the old share runs in ANWShareView with its
                // cursor overlay, any other share runs in AppShareView.
                if(ANWOldAppShareController.getInstance().isRunning()){
                    newAppShare.setVisibility(GONE);
                    shareView.setVisibility(VISIBLE);
                    shareView.startAppShare();
                    // Added after the share starts, the cursor view is the last child and is drawn
                    // above both share views.
                    addCursorView();
                }
                else{
                    shareView.setVisibility(GONE);
                    newAppShare.setVisibility(VISIBLE);
                    newAppShare.startAppShare();
                }
        }
        catch(Exception e){
            // A failure in either path is logged and the cursor view is detached; a failure while
            // detaching is only logged.
            ANWDebug.log(TAG,e);
            try
            {
                this.removeView(shareView.getCursorView());
            }
            catch (Exception e1)
            {
                ANWDebug.log(TAG,e1);
            }
        }
    }

    public final void stopAppShare() {
        // AppShareView's visibility shows which path startAppShare took; ANWShareView is made
        // visible again so the layout returns to its initial state.
        if(newAppShare.getVisibility() == VISIBLE){
            newAppShare.setVisibility(GONE);
            shareView.setVisibility(VISIBLE);
            newAppShare.stopAppShare();
        }
        else {
            // Old path: stop ANWShareView and detach the cursor view that addCursorView attached.
            shareView.stopAppShare();
            this.removeView(shareView.getCursorView());
        }
    }

    public final void setAppShareOnPause(boolean isSharePaused) {
        if(ANWOldAppShareController.getInstance().isRunning() ){
            if (isSharePaused) {
                // Pausing the old share hands the controller a restored bitmap with its width and
                // height from ANWShareView; resuming needs nothing from the view.
                ANWOldAppShareController.getInstance().appSharePause(shareView.createRestoredBitmap(),shareView.getRestoredWidth(),shareView.getRestoredHeight());
            } else {
                ANWOldAppShareController.getInstance().appShareResume();
            }
        }
        else if(ANWAppShareController.getInstance().isRunning()){
            newAppShare.setOnPause(isSharePaused);
        }
    }

    public final void updateAnnotations(List<ANWAnnotation> annotationsList) {
        shareView.updateAnnotations(annotationsList);
    }

    public final void displaySlide(ImageController.BitmapWithKey bitmapData, List<ANWAnnotation> annotationList) {
        shareView.displaySlide(bitmapData, annotationList);
    }

    public final void setLayoutSize(int layoutWidth, int layoutHeight) {
        shareView.setLayoutSize(layoutWidth, layoutHeight);
    }

    public final void recycleBitmaps() {
        shareView.recycleBitmaps();
    }

    /**
     * The screen goes: the view of the streamed sharing stops hearing it.
     */
    public final void dispose() {
        // Only AppShareView is disposed; ANWShareView's bitmaps are released separately through
        // recycleBitmaps.
        newAppShare.dispose();
    }

    public Canvas getCanvasBuffer(){
        return shareView.getCanvasBuffer();
    }

    public final ImageController.BitmapWithKey createRestoredBitmap() {
        try {
          return shareView.createRestoredBitmap();
        }
        catch (Exception e) {
            // Any failure yields null; the message is logged only when it is not null.
            if (e.getMessage() != null) {
                ANWDebug.log(TAG,e.getMessage());
            }
        }
        return null;
    }

    public final void setRestoredBitmap(ImageController.BitmapWithKey restoredBitmapWithData) {
        shareView.setRestoredBitmapWithKey(restoredBitmapWithData);
    }

    public final int getRestoredWidth() {
        return shareView.getRestoredWidth();
    }

    public final void setRestoredWidth(int restoredWidth) {
        shareView.setRestoredWidth(restoredWidth);
    }

    public final int getRestoredHeight() {
        return shareView.getRestoredHeight();
    }

    public final void setRestoredHeight(int restoredHeight) {
        shareView.setRestoredHeight(restoredHeight);
    }

    public final void updateCursor(ANWCursorMovement cursorMovement) {
        shareView.updateCursor(cursorMovement);
    }
}
