/*
 * Shows on the phone either the current slide with its annotations or the frames of a screen that
 * a presenter shares. onCreate registers a SlideListener with ANWController and this activity with
 * MainServiceController, and onDestroy removes both. Slide and annotation orders reach the view
 * through runOnUiThread. Sharing frames come in two steps: each PreCall adds its data to a queue,
 * and each onAppShareNewFrame draws the oldest entry. The screen closes when the app stops, when
 * the disconnection begins, and when the sharing stops, unless it was opened from the floating
 * button.
 */
package com.sydabex.anywhere.activities.smartphone;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.ANWShareViewLayout;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWOrdersListener;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWAppShareData;
import com.sydabex.anywhere.models.ANWChatRights;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWCursorMovement;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IAppShareListener;
import com.sydabex.anywhere.service.eventListeners.IConnectionStateListener;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.util.ANWDebug;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The phone's view of the shared content: the slide on show with its annotations, or the screen a
 * presenter shares. Extras: "ELTA", opened from the floating button (else the screen goes when the
 * sharing stops); "EAPS", a sharing runs already.
 */
public class ANWAppShareActivitySP extends ActivityBase implements IAppShareListener, IConnectionStateListener {

    private static final String TAG = "ANWAppShareActivitySP";

    private ANWShareViewLayout shareViewLayout;
    /**
     * From the "ELTA" extra, false when absent; onAppShareStopped reads it to choose between
     * closing the screen and staying open.
     */
    private boolean launchedFromFloating;
    /**
     * FIFO from the PreCall to the frame callback. A ConcurrentLinkedQueue needs no lock for add
     * and poll. A frame callback that finds it empty draws nothing.
     */
    private final ConcurrentLinkedQueue<ANWAppShareData> mAppShareDataQueue = new ConcurrentLinkedQueue<ANWAppShareData>();
    /**
     * The same instance is kept so onDestroy removes exactly the listener that was added.
     */
    private SlideListener slideListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appshare_sp);
        shareViewLayout = (ANWShareViewLayout) findViewById(R.id.main_tb_slide);
        launchedFromFloating = getIntent().getBooleanExtra("ELTA", false);
        final boolean appShareRunning = getIntent().getBooleanExtra("EAPS", false);

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(R.string.anw_sharing);
        }

        slideListener = new SlideListener();
        // Each registration is paired with a removal in onDestroy. Without that, ANWController's
        // list would keep calling into a finished activity.
        ANWController.getInstance().addOrdersListener(slideListener);
        MainServiceController.getInstance().addServiceListener(this);

        // Once laid out, the view takes the size of the screen
        shareViewLayout.post(new Runnable() {
            @Override
            public void run() {
                shareViewLayout.setLayoutSize(shareViewLayout.getWidth(), shareViewLayout.getHeight());
                // With "EAPS" the live sharing starts at once and is marked not paused; otherwise
                // the current slide shows until a sharing starts.
                if (appShareRunning) {
                    shareViewLayout.startAppShare();
                    shareViewLayout.setAppShareOnPause(false);
                } else {
                    showSlide();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed before dispose, so no new order reaches the layout after it is
        // released.
        MainServiceController.getInstance().removeServiceListener(this);
        ANWController.getInstance().removeOrdersListener(slideListener);
        shareViewLayout.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow only closes this screen and returns to the one below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the slide and its annotations from the conference singleton at each call. It is used
     * for the first display and for every slide change.
     */
    private void showSlide() {
        ANWConference conference = ANWConference.getInstance();
        shareViewLayout.displaySlide(conference.getCurrentSlide(), conference.getAnnotationForCurrentSlide());
    }

    /**
     * The slides and their annotations, shown on the main thread.
     */
    private class SlideListener implements ANWOrdersListener {
        /**
         * runOnUiThread runs the job at once when already on the main thread and posts it
         * otherwise. Orders can therefore come from any thread and still touch views safely.
         */
        private void onUi(Runnable job) {
            runOnUiThread(job);
        }

        @Override
        public void documentSharingSlideChanged() {
            onUi(new Runnable() {
                public void run() {
                    showSlide();
                }
            });
        }

        @Override
        public void documentSharingAnnotationAdded(ANWAnnotation annotation, boolean updateDocument) {
            onUi(new Runnable() {
                public void run() {
                    // The annotation argument is ignored: the whole annotation list of the current
                    // slide is redrawn. An annotation added on another slide only redraws the
                    // unchanged list.
                    shareViewLayout.updateAnnotations(ANWConference.getInstance().getAnnotationForCurrentSlide());
                }
            });
        }

        @Override
        public void documentSharingAnnotationDeleted(String instanceId, String annotationId) {
            // Deletion reuses the add handler, which ignores its arguments, so the null annotation
            // is never read.
            documentSharingAnnotationAdded(null, true);
        }

        @Override
        public void chatNewMessage(String userId, String message, String chatType, String chatId, boolean fromAdmin, boolean public_, boolean moderator) {
        }

        @Override
        public void chatPrivate(String userId, String sender, String message, boolean self, boolean admin) {
        }

        @Override
        public void chatClearMessages() {
        }

        @Override
        public void conferenceRightsUpdated(ANWChatRights rights, int chatId, boolean enable) {
            onUi(new Runnable() {
                public void run() {
                    shareViewLayout.updateUserRole();
                }
            });
        }

        @Override
        public void showJoinCall() {
        }

        @Override
        public void showRecording() {
        }

        @Override
        public void documentSharingThumbnailAdded() {
        }

        @Override
        public void documentSharingThumbnailUpdated() {
        }

        @Override
        public void requestProgress(int requestId, int progress, boolean passwordDefined) {
        }

        @Override
        public void requestFinish(boolean result) {
        }

        @Override
        public void loginResultBadCredentials() {
        }

        @Override
        public void loginResultConnectionProblem() {
        }

        @Override
        public void loginResultConferenceNotOpened() {
        }

        @Override
        public void getNextScriptSet() {
        }

        @Override
        public void closeOpenedItems() {
        }

        @Override
        public void closeActionsViews() {
        }

        @Override
        public void cameraPreviewCallback(Bitmap bitmap) {
        }

        @Override
        public void voipStart(String user, String password, String host, String port, String callId) {
        }

        @Override
        public void voipDisconnected() {
        }

        @Override
        public void videoStart(String streamId, String path, String protocol, String host, String port, String username, String password,
                               String resolution, String codec, String bandwidth, String frameRate) {
        }

        @Override
        public void videoPause(String streamId) {
        }

        @Override
        public void videoStopped(String streamId) {
        }

        @Override
        public void compatibilityCheckedError(String errorMessage) {
        }

        @Override
        public void videoPicture(String userId, ImageController.BitmapWithKey bitmap, Boolean updatePresentation) {
        }

        @Override
        public void conferenceRecordingStateUpdated(int state, int subState) {
        }

        @Override
        public void androidAppStopped() {
            // finish() is called directly here, not through onUi.
            finish();
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // The sharing
    // ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAppShareStarted(Bundle dataBundle) {
        // The user is now watching, so the sharing notification icon is cleared, as the floating
        // button does too.
        ANWConference.getInstance().setSharingIconStatus(false);
        // The size is passed again before starting, just as the posted runnable in onCreate does
        // for a sharing already running.
        shareViewLayout.setLayoutSize(shareViewLayout.getWidth(), shareViewLayout.getHeight());
        shareViewLayout.startAppShare();
    }

    /**
     * Opened for the sharing, the screen goes with it.
     */
    @Override
    public void onAppShareStopped(Bundle dataBundle) {
        // Drawing of frames stops in both cases; a screen opened from the floating button stays
        // open on the layout.
        shareViewLayout.stopAppShare();
        if (!launchedFromFloating) {
            finish();
        }
    }

    /**
     * Frames arrive with the PreCall and are drawn one per onAppShareNewFrame, in order.
     */
    @Override
    public void onAppShareNewFramePreCall(MainService service, Bundle dataBundle, Object obj) {
        // obj must be an ANWAppShareData, or the cast throws. Two PreCalls with frames A then B
        // make the next two onAppShareNewFrame calls draw A, then B.
        mAppShareDataQueue.add((ANWAppShareData) obj);
    }

    @Override
    public void onAppShareNewFrame(Bundle dataBundle) {
        // poll returns null when no frame is queued; nothing is drawn then.
        ANWAppShareData data = mAppShareDataQueue.poll();
        if (data != null) {
            shareViewLayout.updateAppShareData(data);
        }
    }

    @Override
    public void onAppShareNewCursorPosition(Bundle dataBundle) {
        try {
            // The bundle must hold a String "cursorType" and Integer "x" and "y". Any exception,
            // such as a value of another type failing its cast, is caught and logged, and the
            // cursor stays where it was.
            shareViewLayout.updateCursor(new ANWCursorMovement((String) dataBundle.get("cursorType"), (Integer) dataBundle.get("x"), (Integer) dataBundle.get("y")));
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onAppShareStartedPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onAppShareStoppedPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onAppShareUpdateCursorOnly(Bundle dataBundle) {
    }

    @Override
    public void onAppShareUpdateCursorOnlyPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onAppShareNewCursorPositionPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onAppShareUpdateView(Bundle dataBundle) {
    }

    @Override
    public void onAppShareUpdateViewPreCall(MainService service, Bundle dataBundle, Object obj) {
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Leaving the conference closes the screen
    // ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onConnectionStateDisconnectedOnBeginPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateDisconnectedOnBegin(Bundle dataBundle) {
        // The start of the disconnection is enough to close the screen; the end and
        // lost-connection events do nothing here.
        finish();
    }

    @Override
    public void onConnectionStateDisconnectedOnEnd(Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateDisconnectedOnEndPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateOnConnected(Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateOnConnectedPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateOnLostConnection(Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateOnLostConnectionPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateOnResumedConnection(Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateOnResumedConnectionPreCall(MainService service, Bundle dataBundle) {
    }
}
