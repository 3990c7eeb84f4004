/*
 * Receives a screen-sharing stream from a server and rebuilds it as one bitmap for display. A
 * start command from the main service launches a worker thread that reads the stream one JSON line
 * at a time. Each line becomes an image patch and a cursor position. A key frame creates a new
 * full-size buffer bitmap and later patches are drawn onto it, and listeners are told after each
 * change. The service command thread and the worker thread share the running flag, the open
 * connection and the buffer, so stopping first clears the flag, then interrupts the thread and
 * disconnects the stream.
 */
package com.sydabex.vision.controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Base64;

import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.components.shareview.AppShareView;
import com.sydabex.vision.models.appshare.CacheCursor;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.eventListeners.IConnectionStateListener;
import com.sydabex.vision.service.eventListeners.IMemoryListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a single shared instance, which registers itself with MainServiceController the first
 * time it is fetched. Commands from the service and events on memory or connection state reach it
 * through the implemented listener interfaces.
 */
public class VisionAppShareController implements IControllerUsedByMainService, IMemoryListener, IConnectionStateListener
{
    /**
     * One image patch of the shared screen, placed at (left, top) in buffer coordinates, with an
     * optional decoded bitmap.
     */
    public static class ImageData
    {
        public String getKey()
        {
            return mKey;
        }

        public int getLeft()
        {
            return mLeft;
        }

        public int getTop()
        {
            return mTop;
        }

        public boolean isKeyFrame()
        {
            return mIsKeyFrame;
        }

        private String mKey;
        private int mLeft;
        private int mTop;
        private boolean mIsKeyFrame;
        /**
         * Owned by this patch until recyleBitmap hands it back to VisionImageController.
         */
        private VisionImageController.BitmapWithKey mBitmapWithKey;

        public VisionImageController.BitmapWithKey getBitmapWithKey()
        {
            return mBitmapWithKey;
        }
        /**
         * Returns null when the line carried no image payload; addFrameToBuffer then sends a
         * cursor-only update.
         */
        public Bitmap getBitmap() {
            return mBitmapWithKey == null ? null : mBitmapWithKey.bitmap;
        }

        private void setBitmapWithKey(VisionImageController.BitmapWithKey value) {
            mBitmapWithKey = value;
        }

        /**
         * The key is set before parsing so the patch stays identifiable if parsing fails. "l" and
         * "t" are required: if one is missing, the JSONException is logged and later fields keep
         * their defaults (0 and false). "k" is optional and defaults to false.
         */
        private ImageData(String key, JSONObject json) {
            try
            {
                mKey = key;
                mLeft = json.getInt("l");
                mTop = json.getInt("t");

                if (json.has("k"))
                {
                    mIsKeyFrame = json.getBoolean("k");
                }
                else
                {
                    mIsKeyFrame = false;
                }
            }
            catch (JSONException ex)
            {
                ANWDebug.log(TAG, ex);
            }
        }

        /**
         * Clears the reference before recycling, so a second call finds null and does nothing. The
         * frame key goes to VisionImageController with the bitmap.
         */
        final void recyleBitmap() {
            VisionImageController.BitmapWithKey bitmapWithKey = getBitmapWithKey();
            if (bitmapWithKey != null)
            {
                setBitmapWithKey(null);
                VisionImageController.getInstance().recycleBitmap(bitmapWithKey, getKey());
            }
        }
    }

    /**
     * Cursor type and position taken from the same JSON line as the image patch.
     */
    public static class CursorData
    {
        String mCursorType;
        int mLeft;
        int mTop;

        public String getCursorType()
        {
            return mCursorType;
        }

        public int getLeft()
        {
            return mLeft;
        }

        public int getTop()
        {
            return mTop;
        }

        /**
         * Reads "c", "cl" and "ct". A missing field is logged and leaves the later fields at null
         * or 0.
         */
        private CursorData(JSONObject json)
        {
            try
            {
                mCursorType = json.getString("c");

                mLeft = json.getInt("cl");
                mTop = json.getInt("ct");
            }
            catch (JSONException ex)
            {
                ANWDebug.log(TAG, ex);
            }
        }

        /**
         * Maps the cursor point through the view matrix, then shifts it by the fixed offsets, and
         * truncates toward zero on the int cast. Example with an identity matrix: (100, 50) maps
         * to (100, 50), then becomes (90, 40). The method changes this object, so callers who must
         * keep the stream position use copy first.
         */
        public void applyMatrix(Matrix matrix)
        {
            float[] pts = { getLeft(), getTop() };
            matrix.mapPoints(pts);

            pts[0] -= ecartX;
            pts[1] -= ecartY;

            mLeft = (int) pts[0];
            mTop = (int) pts[1];
        }
        /**
         * Returns a separate object, so applyMatrix on the copy leaves this cursor's position
         * unchanged.
         */
        public CursorData copy() {
            return new CursorData(mCursorType, mLeft, mTop);
        }


        private CursorData(String cursorType, int left, int top) {
            mCursorType = cursorType;
            mLeft = left;
            mTop = top;
        }


        /**
         * Subtracted on both axes after mapping in applyMatrix.
         */
        private final static int ecartX = 10;
        private final static int ecartY = 10;
    }

    /**
     * Pairs one image patch with its cursor. It is an inner class, so it is always created from
     * code running on a controller instance.
     */
    public class AppShareData
    {
        private ImageData mImageData;
        private CursorData mCursorData;

        public ImageData getImageData()
        {
            return mImageData;
        }

        public CursorData getCursorData()
        {
            return mCursorData;
        }

        private AppShareData(ImageData imageData, CursorData cursorData)
        {
            mImageData = imageData;
            mCursorData = cursorData;
        }

        /**
         * Positional format arguments 1 to 7 give the cursor type and position, then the frame
         * key, key-frame flag and patch origin.
         */
        public final void log() {
            ANWDebug.log(TAG, String.format("AppShare cursor (%1$s: %2$d x %3$d) - new frame: %4$s(keyFrame: %5$b), %6$d x %7$d",
                    getCursorData().getCursorType(),
                    getCursorData().getLeft(),
                    getCursorData().getTop(),
                    getImageData().getKey(),
                    getImageData().isKeyFrame(),
                    getImageData().getLeft(),
                    getImageData().getTop()));
        }


        /**
         * Releases only the patch bitmap; cursor data holds no bitmap.
         */
        final void recyleBitmap() {
            getImageData().recyleBitmap();
        }
    }

    /**
     * Frame description parsed from a full JSON string. Unlike ImageData, "k" is required and the
     * cursor comes from the first element of the "c" array instead of from top-level fields.
     */
    public class OldImageData
    {
        private String mKey;
        private int mLeft;
        private int mTop;
        private boolean mIsKeyFrame;
        private String mCursorType;
        private int mCursorLeft;
        private int mCursorTop;

        public String getKey()
        {
            return mKey;
        }

        public int getLeft()
        {
            return mLeft;
        }

        public int getTop()
        {
            return mTop;
        }

        public boolean isKeyFrame()
        {
            return mIsKeyFrame;
        }

        public String getCursorType()
        {
            return mCursorType;
        }

        public int getCursorLeft()
        {
            return mCursorLeft;
        }

        public int getCursorTop()
        {
            return mCursorTop;
        }

        /**
         * A malformed string or any missing field is logged and the remaining fields keep their
         * defaults. The key is always set because it is assigned first.
         */
        public OldImageData(String key, String jsonStringData)
        {
            try
            {
                mKey = key;

                JSONObject jsonData = new JSONObject(jsonStringData);

                mLeft = jsonData.getInt("l");
                mTop = jsonData.getInt("t");
                mIsKeyFrame = jsonData.getBoolean("k");

                JSONArray cursorArray = jsonData.getJSONArray("c");
                JSONObject cursorJson = cursorArray.getJSONObject(0);
                mCursorType = cursorJson.getString("c");
                mCursorLeft = cursorJson.getInt("cl");
                mCursorTop = cursorJson.getInt("ct");
            }
            catch (JSONException ex)
            {
                ANWDebug.log(TAG, ex);
            }
        }
    }

    private final static String TAG = "VisionAppShareController";
    private final static String URL_GET_CURSOR = "https://%1$s/appshare/c%2$s.png";

    /**
     * The JVM creates INSTANCE when this holder class is first loaded, which is the first
     * getInstance call.
     */
    private static class LazyHolder {
        static final VisionAppShareController INSTANCE = new VisionAppShareController();
    }
    /**
     * Makes sure the controller registers as a service listener only once.
     */
    private boolean mServiceListenerLoaded = false;
    /**
     * Written by the service command path and read in the worker thread's loops, hence volatile.
     */
    private volatile boolean mIsRunning = false;
    private String mUserId = null;
    private String mInstanceId = null;
    private String mServerUrl = null;
    private String mStreamId = null;
    private String mToken = null;
    /**
     * Set by a sharing-mode switch so the stop that follows does not raise APPSHARE_STOPPED; run
     * resets it in its finally block.
     */
    private boolean mSwitchToOldSharingMode = false;
    /**
     * True when the stored user id equals the local web user id; the worker thread then only idles
     * and opens no stream.
     */
    private boolean mIsMyAppShare;
    private String mPresenterId = null;

    public String getUserId() {
        return mUserId;
    }
    public String getInstanceId() {
        return mInstanceId;
    }
    public String getServerUrl() {
        return mServerUrl;
    }
    public String getStreamId() {
        return mStreamId;
    }
    public String getToken() {
        return mToken;
    }

    public boolean isMyAppShare() {
        return mIsMyAppShare;
    }

    public boolean isRunning()
    {
        return mIsRunning;
    }
    public boolean isRunningFromOther() {
        return isRunning() && !isMyAppShare();
    }


    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Updated only from key frames that carry a bitmap, so they reflect the full shared screen and
     * not a partial patch.
     */
    private int mWidth;
    private int mHeight;

    public String getPresenterId() {
        return mPresenterId;
    }

    /**
     * Counts frames that carried a bitmap and is sent with each view update; it wraps to 0 at
     * Integer.MAX_VALUE.
     */
    private int mFramesCount = 0;

    public int getFramesCount() {
        return mFramesCount;
    }

    public Canvas getCanvasBuffer() {
        return mCanvasBuffer;
    }

    public VisionImageController.BitmapWithKey getBufferedBitmapWithKey() {
        return mBufferedBitmapWithKey;
    }

    public CursorData getCursorDataInBuffer() {
        return mCursorDataInBuffer;
    }

    /**
     * The canvas draws into mBufferedBitmapWithKey. Both are replaced on each key frame and
     * cleared on stop.
     */
    private Canvas mCanvasBuffer;
    private VisionImageController.BitmapWithKey mBufferedBitmapWithKey;
    private CursorData mCursorDataInBuffer;

    private Thread mAppShareThread = null;
    /**
     * Holds the open stream so executeStopAppShare, on another thread, can disconnect it and
     * unblock the reader waiting in readLine.
     */
    private volatile HttpURLConnection mStreamConnection = null;

    /**
     * A copy-on-write list: iterating over it in recyclePendingBufferedBitmaps works on a snapshot
     * while views register or unregister, without ConcurrentModificationException.
     */
    public List<AppShareView> appShareViews = new CopyOnWriteArrayList<>();
    /**
     * Old buffer bitmaps waiting to be recycled. It is only touched inside the synchronized
     * methods that follow.
     */
    private List<VisionImageController.BitmapWithKey> mBufferBitmapInPendingToRecyling = new ArrayList<>();

    /**
     * Every access runs checkServiceListener, so the controller is registered before it can
     * receive commands.
     */
    public static VisionAppShareController getInstance()
    {
        VisionAppShareController instance = LazyHolder.INSTANCE;
        instance.checkServiceListener();
        return instance;
    }

    /**
     * Registers this controller to receive service commands and listener callbacks. It runs on the
     * first getInstance call and does nothing after that.
     */
    private void checkServiceListener()
    {
        if (!mServiceListenerLoaded)
        {
            mServiceListenerLoaded = true;
            MainServiceController.getInstance().addServiceListener(this);
        }
    }


    /**
     * Runs the share commands that startAppShare, stopAppShare and switchSharingMode post through
     * MainServiceController. Any other command is ignored.
     */
    @Override
    public void handleCommandFromService(MainService mainS, MainServiceCommands command, Object commandArg, int arg1, int arg2)
    {
        switch (command)
        {
            case APPSHARE_START:
                Bundle bundle = (Bundle) commandArg;
                // The keys must match those written by startAppShare.
                mUserId = (String)bundle.get("userId");
                mInstanceId = (String)bundle.get("instanceId");
                mServerUrl = (String)bundle.get("serverUrl");
                mStreamId = (String)bundle.get("streamId");
                mToken = (String)bundle.get("token");

                // The user id goes in as the presenter id and the instance id as the second
                // argument. executeStartAppShare passes the server URL, stream id and instance id
                // on to the runnable in that order.
                executeStartAppShare(mUserId, mInstanceId, mServerUrl, mStreamId);
                break;
            case APPSHARE_STOP:
                executeStopAppShare();
                break;
            case APPSHARE_SWITCH_SHARING_MODE:
                executeSwitchSharingMode();
                break;
            default:
                break;
        }
    }

    /**
     * Worker body for AppShareThread. Server, stream and instance ids are copied at start, so a
     * later start command does not change the URLs of a running worker.
     */
    private class AppShareRunnable implements Runnable {
        private final String TAG = AppShareRunnable.class.getSimpleName();
        final String mLongPollingRequestInProgressToken = "longPollingRequestInProgressToken";
        boolean mLongPollingRequestInProgress = false;
        String mServerUrl;
        String mStreamId;
        String mInstanceId;

        AppShareRunnable(String serverUrl, String streamId, String instanceId) {
            mServerUrl = serverUrl;
            mStreamId = streamId;
            mInstanceId = instanceId;
        }


        static final String APPSHARE_URL = "https://%1$s/pull/LongPolling?streamId=%2$s&instanceId=%3$s&anwUserId=%4$s&waitingTime=-1&NoCache=%5$s";
        /**
         * Filled with server, stream id, instance id and the local web user id.
         */
        static final String APPSHARE_STREAMING_URL = "https://%1$s/pull/JSON?streamId=%2$s&instanceId=%3$s&anwUserId=%4$s";

        /**
         * Raises APPSHARE_STARTED, then loops until the running flag clears. The finally block
         * decides whether APPSHARE_STOPPED is raised.
         */
        @Override
        public void run()
        {
            MainService serviceInstance = MainServiceController.getInstance().getServiceInstance();

            try
            {
                VisionImageController.getInstance().logBitmapsWeakReference("Start appShare");
                raiseEvent(serviceInstance, VisionMainServiceCallback.APPSHARE_STARTED);

                // A stream that ends or fails is reopened on the next pass for as long as the
                // share runs.
                while (isRunning())
                {
                    if (VisionAppShareController.this.isMyAppShare()) {
                        // On the presenter's own device, the loop only waits 500 ms between checks
                        // of the running flag. An interrupt from executeStopAppShare ends the wait
                        // early.
                        Thread.sleep(500);
                    } else {
                        streaming();
                    }
                }
            }
            catch (Exception ex)
            {
                // Reached when an interrupt wakes the sleep, since InterruptedException leaves the
                // loop. Errors inside streaming are caught there and do not reach this point.
                ANWDebug.log(TAG, "Error in long polling connection (URL: " + mServerUrl + ")", ex);
            }
            finally
            {
                ANWDebug.log(TAG, "AppShare long polling end");

                // After a sharing-mode switch the stop is not announced, so listeners do not treat
                // it as the end of the share.
                if (!mSwitchToOldSharingMode)
                {
                    raiseEvent(serviceInstance, VisionMainServiceCallback.APPSHARE_STOPPED);
                    VisionImageController.getInstance().logBitmapsWeakReference("AppShare stopped");
                }
                // Cleared so the next stop, one that is not a switch, raises APPSHARE_STOPPED
                // again.
                mSwitchToOldSharingMode = false;
            }
        }




        /**
         * Opens one streaming request and handles each received line as a frame until the stream
         * ends, the share stops or a line has no JSON object. Errors, including OutOfMemoryError,
         * are handled here, so run simply reconnects.
         */
        private void streaming() {
            String selfAnwUserId = VisionConferenceController.getInstance().getMyWebUserId();
            String finalUrl = String.format(APPSHARE_STREAMING_URL, mServerUrl, mStreamId, mInstanceId, selfAnwUserId);
            HttpURLConnection urlConnection = null;
            BufferedReader bufferedInput = null;
            try
            {
                ANWDebug.log(TAG, "ZZZ + AppShare streaming send url: " + finalUrl, ANWDebug.eSeverityType.VERBOSE);
                CommonUrlRequests commonUrl = CommonUrlRequests.getInstance();
                urlConnection = commonUrl.longPollingRequest(finalUrl);
                // Published before reading so that a stop arriving during a blocking read can
                // disconnect this connection.
                mStreamConnection = urlConnection;
                bufferedInput = commonUrl.GetBufferedReader(urlConnection);
                if (bufferedInput != null)
                {
                    String line;

                    // The loop exits on end of stream or once the running flag clears.
                    // Disconnecting from executeStopAppShare also ends a blocked read, through
                    // null or an exception.
                    do {
                        line = bufferedInput.readLine();

                        if (line == null)
                            break;

                        if (isRunning())
                        {
                            // Runs once per line, so buffers retired earlier are freed as soon as
                            // no view still shows them.
                            VisionAppShareController.this.recyclePendingBufferedBitmaps();

                            // Everything before the first {" is dropped. For example, a line "x:
                            // {\"l\":0}" becomes "{\"l\":0}".
                            int startIndex = line.indexOf("{\"");
                            if (startIndex != -1) {
                                line = line.substring(line.indexOf("{\""), line.length());
                            } else {
                                // A line with no JSON object ends this stream; the finally block
                                // closes it and run opens a new one if the share is still running.
                                return;
                            }
                            ANWDebug.log(TAG, "ZZZ + New streaming line : " + line);

                            JSONObject json = new JSONObject(line);

                            // A random suffix gives each frame its own bitmap key, because the
                            // stream line carries no id.
                            String key = "AppShare_" + String.valueOf(Math.random());

                            ImageData imageData = new ImageData(key, json);
                            String cookieEncoded = null;
                            if (json.has("d")) {
                                cookieEncoded = json.getString("d");
                            }
                            if (VisionAppShareController.this.isRunning()) {
                                // "d" holds the Base64-encoded image bytes. A missing or empty
                                // value leaves the patch without a bitmap, which leads to a
                                // cursor-only update.
                                if (cookieEncoded != null && cookieEncoded.length() != 0) {
                                    byte[] cookieDecoded = Base64.decode(cookieEncoded, Base64.DEFAULT);
                                    imageData.setBitmapWithKey(VisionImageController.getInstance().createBitmap(cookieDecoded, imageData.getKey()));
                                }

                                // Cursor fields come from the same top-level object as the image
                                // fields.
                                CursorData cursorData = new CursorData(json);
                                // Only CURSOR_UNKNOWN from the cursor cache starts a download; every
                                // other state leaves the cache as it is.
                                switch (CacheCursor.CACHE.getStateCursor(cursorData.getCursorType())) {
                                    case CacheCursor.CURSOR_UNKNOWN:
                                        VisionAppShareController.this.downloadCursor(cursorData.getCursorType());
                                        break;
                                    default:
                                        break;
                                }

                                // Sent to the controller, which updates the buffer and notifies
                                // listeners on this worker thread.
                                AppShareData data = new AppShareData(imageData, cursorData);
                                VisionAppShareController.this.newAppShareData(data);
                            }
                        }
                    } while (isRunning());
                    // Reached after a normal end; the finally block closes again and ignores any
                    // IOException.
                    bufferedInput.close();
                }

                urlConnection.disconnect();
            }
            catch (OutOfMemoryError oom) {
                VisionMemoryController.getInstance().outOfMemoryError(oom);
            } catch (Exception ex) {
                ANWDebug.log(TAG, "ZZZ + Request " + finalUrl + " on error", ex);
            } finally {
                // Cleared only if it still refers to this connection, so a newer stream published
                // by another pass is not lost.
                if (mStreamConnection == urlConnection)
                    mStreamConnection = null;
                if (bufferedInput != null) {
                    try {
                        bufferedInput.close();
                    } catch (IOException ignored) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        private void longPolling()
        {
            String selfAnwUserId = VisionConferenceController.getInstance().getMyWebUserId();
            String randomNbr = String.valueOf(Math.random());
            final String finalUrl = String.format(APPSHARE_URL, mServerUrl, mStreamId, mInstanceId, selfAnwUserId, randomNbr);
            try
            {
                ANWDebug.log(TAG, "AppShare long polling send url: " + finalUrl, ANWDebug.eSeverityType.VERBOSE);
                final CommonUrlRequests commonUrl = CommonUrlRequests.getInstance();
                if (isRunning())
                {
                    VisionAppShareController.this.recyclePendingBufferedBitmaps();

                    if (VisionMemoryController.getInstance().isLowMemory()) {
                        ANWDebug.log(TAG, "Low memory", ANWDebug.eSeverityType.WARN);
                    }

                    synchronized (mLongPollingRequestInProgressToken) {
                        mLongPollingRequestInProgress = true;
                    }
                    commonUrl.longPollingRequestImage(finalUrl, new Utils.CallbackWithParam() {
                        @Override
                        public void execute(Object bitmapObj, Object headersObj) {
                            try
                            {
                                List<String> headersCookies = (List<String>) headersObj;
                                String cookieImageData = null;
                                for (String header: headersCookies)
                                {
                                    List<HttpCookie> cookies = HttpCookie.parse(header);
                                    for (HttpCookie cookie : cookies)
                                    {
                                        String key = cookie.getName();
                                        if (key.equals("IMAGE_DATA"))
                                        {
                                            cookieImageData = cookie.getValue();
                                            break;
                                        }
                                    }

                                    if (cookieImageData != null)
                                    {
                                        break;
                                    }
                                }

                                VisionImageController.BitmapWithKey bitmapResult = (VisionImageController.BitmapWithKey)bitmapObj;
                                longPollingCallback(finalUrl, cookieImageData, bitmapResult);
                            }
                            catch (OutOfMemoryError oom)
                            {
                                VisionMemoryController.getInstance().outOfMemoryError(oom);
                            }
                            catch (Exception ex)
                            {
                                ANWDebug.log(TAG, "Request " + finalUrl + " on error", ex);
                            }
                            finally
                            {
                                synchronized (mLongPollingRequestInProgressToken)
                                {
                                    mLongPollingRequestInProgress = false;
                                    mLongPollingRequestInProgressToken.notifyAll();
                                }
                            }
                        }

                        @Override
                        public void failed(Object headersObj, Throwable throwable)
                        {
                            ANWDebug.log(TAG, "Request " + finalUrl + " on error", throwable);
                            synchronized (mLongPollingRequestInProgressToken)
                            {
                                mLongPollingRequestInProgress = false;
                                mLongPollingRequestInProgressToken.notifyAll();
                            }
                        }
                    });
                    // Block until the asynchronous request callback has completed
                    synchronized (mLongPollingRequestInProgressToken)
                    {
                        if (mLongPollingRequestInProgress)
                        {
                            mLongPollingRequestInProgressToken.wait();
                        }
                    }
                }
            }
            catch (OutOfMemoryError oom)
            {
                VisionMemoryController.getInstance().outOfMemoryError(oom);
            }
            catch (Exception ex)
            {
                ANWDebug.log(TAG, "Request " + finalUrl + " on error", ex);
            }
        }

        private void longPollingCallback(String urlAsKey, String cookieImageData, VisionImageController.BitmapWithKey bitmapWithKey) throws JSONException {
            ANWDebug.log(TAG, "Url receive: " + urlAsKey, ANWDebug.eSeverityType.VERBOSE);

            if (VisionAppShareController.this.isRunning())
            {
                if (Utils.isNull(cookieImageData)) {
                    ANWDebug.log(TAG, "AppShare cookies not found", ANWDebug.eSeverityType.WARN);
                } else {
                    ANWDebug.log(TAG, "AppShare cookies: " + cookieImageData, ANWDebug.eSeverityType.VERBOSE);

                    JSONObject jsonCookies = new JSONObject(cookieImageData);

                    String key = "AppShare_" + urlAsKey;

                    ImageData imageData = new ImageData(key, jsonCookies);
                    if (bitmapWithKey != null)
                    {
                        imageData.setBitmapWithKey(bitmapWithKey);
                    }

                    CursorData cursorData = new CursorData(jsonCookies.getJSONArray("c").getJSONObject(0));

                    switch (CacheCursor.CACHE.getStateCursor(cursorData.getCursorType())) {
                        case CacheCursor.CURSOR_UNKNOWN:
                            VisionAppShareController.this.downloadCursor(cursorData.getCursorType());
                            break;
                        default:
                            break;
                    }

                    AppShareData data = new AppShareData(imageData, cursorData);
                    VisionAppShareController.this.newAppShareData(data);
                }
            }
            else if (bitmapWithKey != null)
            {
                VisionImageController.getInstance().recycleBitmap(bitmapWithKey, "AppShareStopped");
            }
        }
    }

    /**
     * Fetches the cursor image asynchronously and stores it in the cursor cache. On failure
     * nothing is stored.
     */
    private void downloadCursor(final String cursorId) {
        final String finalUrl = String.format(URL_GET_CURSOR, VisionHttpClient.HTTP_CLIENT.getServerAddress(), cursorId);
        new HttpRequestHelper().getASync(finalUrl, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                try {
                    VisionImageController.BitmapWithKey bitmapWithKey = VisionImageController.getInstance().createBitmap(responseBody, "downloadCursor");
                    int indexCHack = finalUrl.indexOf("appshare/c");
                    String cursorId = finalUrl.substring(indexCHack + "appshare/c".length());
                    cursorId = cursorId.substring(0, cursorId.indexOf(".png"));
                    ANWDebug.log(TAG, "Cursor " + cursorId + " downloaded => " + bitmapWithKey);
                    // Stores the decoded bitmap under the cursor id so later frames with this type
                    // find it in the cache.
                    CacheCursor.CACHE.updateCursor(cursorId, bitmapWithKey);
                }
                catch (Exception ex) {
                    ANWDebug.log(TAG, ex);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody, Throwable throwable) {
            }
        });
    }

    /**
     * Queues the current buffer bitmap for recycling at most once, since the contains check skips
     * duplicates, then tries to recycle everything queued. It must run before
     * mBufferedBitmapWithKey is replaced or cleared, or the old bitmap would no longer be tracked.
     */
    private synchronized void appendBufferedBitmapInPendingToRecyling() {
        if (mBufferedBitmapWithKey != null && !mBufferBitmapInPendingToRecyling.contains(mBufferedBitmapWithKey)) {
            mBufferBitmapInPendingToRecyling.add(mBufferedBitmapWithKey);
        }
        recyclePendingBufferedBitmaps();
    }

    // Bitmaps still used as buffer by a view are kept until a later call
    public synchronized void recyclePendingBufferedBitmaps()
    {
        // Iterates over an array copy, so entries can be removed from the list during the loop.
        if (mBufferBitmapInPendingToRecyling.size() > 0)
        {
            VisionImageController.BitmapWithKey[] bitmapsPending = mBufferBitmapInPendingToRecyling.toArray(new VisionImageController.BitmapWithKey[mBufferBitmapInPendingToRecyling.size()]);
            for (VisionImageController.BitmapWithKey bitmapPending: bitmapsPending)
            {
                boolean shared = false;
                for (AppShareView view: appShareViews)
                {
                    // A bitmap that any registered view still reports as its buffer is skipped and
                    // retried on the next call.
                    if (view.isBufferedBitmap(bitmapPending.bitmap))
                    {
                        shared = true;
                        break;
                    }
                }
                if (!shared)
                {
                    VisionImageController.getInstance().recycleBitmap(bitmapPending, "RecyclePendingBufferedBitmap");
                    // Removed only after recycling, so a bitmap a view still holds stays queued.
                    mBufferBitmapInPendingToRecyling.remove(bitmapPending);
                }
            }
        }
    }


    /**
     * Shared paint for every patch drawn into the buffer.
     */
    private Paint mPaintBuffer = new Paint(Paint.ANTI_ALIAS_FLAG);

    private void newCanvasBuffer(Bitmap mainCanvasBitmap) {
        newCanvasBuffer(mainCanvasBitmap.getWidth(), mainCanvasBitmap.getHeight());
    }

    /**
     * Creates an ARGB_8888 bitmap of the given size and a canvas over it, then swaps both in as
     * the new buffer. If creation fails, the new bitmap is recycled when it exists, and a failure
     * before the swap leaves the previous buffer in place.
     */
    private void newCanvasBuffer(int width, int height) {
        VisionImageController.BitmapWithKey bitmapWithKey = null;
        try {
            bitmapWithKey = VisionImageController.getInstance().createBitmap(width, height, Bitmap.Config.ARGB_8888, "newCanvasBuffer");
            Canvas canvas = new Canvas(bitmapWithKey.bitmap);
            // Saves the initial canvas state right after creation.
            canvas.save();
            // The previous buffer is queued for recycling, not recycled at once, because views may
            // still be drawing it.
            appendBufferedBitmapInPendingToRecyling();
            mBufferedBitmapWithKey = bitmapWithKey;
            mCanvasBuffer = canvas;
        } catch (OutOfMemoryError e) {
            VisionMemoryController.getInstance().outOfMemoryError(e);
            if (bitmapWithKey != null) {
                VisionImageController.getInstance().recycleBitmap(bitmapWithKey, "newCanvasBuffer");
            }
        } catch (Exception e2) {
            ANWDebug.log(TAG, e2);
            if (bitmapWithKey != null) {
                VisionImageController.getInstance().recycleBitmap(bitmapWithKey, "newCanvasBuffer");
            }
        }
    }

    /**
     * Posts the switch through the service, so it runs on the same path as the start and stop
     * commands.
     */
    public void switchSharingMode() {
        MainServiceController.getInstance().execute(MainServiceCommands.APPSHARE_SWITCH_SHARING_MODE);
    }

    /**
     * The flag must be set before stopping so the worker's finally block skips APPSHARE_STOPPED.
     */
    private void executeSwitchSharingMode() {
        mSwitchToOldSharingMode = true;
        executeStopAppShare();
    }

    /**
     * Does nothing while a share runs. Otherwise it packs the ids into a Bundle under the keys
     * read by handleCommandFromService.
     */
    public void startAppShare(String userId, String instanceId, String serverUrl, String streamId, String token) {
        if (!isRunning()) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("userId", userId);
            bundle.putSerializable("instanceId", instanceId);
            bundle.putSerializable("serverUrl", serverUrl);
            bundle.putSerializable("streamId", streamId);
            bundle.putSerializable("token", token);

            MainServiceController.getInstance().execute(MainServiceCommands.APPSHARE_START, bundle);
        }
    }
    /**
     * Interrupts any previous worker without waiting for it, records the presenter, and starts a
     * new AppShareThread.
     */
    private void executeStartAppShare(String presenterId, String streamId, String serverUrl, String streamId1) {
        if (mAppShareThread != null) {
            mAppShareThread.interrupt();
            mAppShareThread = null;
        }

        mPresenterId = presenterId;
        // Compares the user id stored by APPSHARE_START with the local web user id to decide
        // whether this device is presenting.
        mIsMyAppShare = VisionAppShareController.getInstance().getUserId().equals(VisionConferenceController.getInstance().getMyWebUserId());

        // Set before the thread starts so run's loop condition is already true.
        mIsRunning = true;
        AppShareRunnable methodRunnable = new AppShareRunnable(serverUrl, streamId1, streamId);
        mAppShareThread = new Thread(methodRunnable);
        // Priority 3 is below Thread.NORM_PRIORITY (5), so the stream reader yields to
        // normal-priority threads.
        mAppShareThread.setPriority(3);
        mAppShareThread.setName("AppShareThread");
        mAppShareThread.start();
    }

    /**
     * Posts a stop command through the service. Errors while posting are logged and not thrown.
     */
    public void stopAppShare()
    {
        try
        {
            MainServiceController.getInstance().execute(MainServiceCommands.APPSHARE_STOP);
        }
        catch (Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Runs on the service command path.
     */
    private void executeStopAppShare()
    {
        // Cleared first so the worker loops exit as soon as they next check the flag.
        mIsRunning = false;
        ANWDebug.log(TAG, "Interrupt appShare Thread");
        // The buffer is queued before its reference is cleared below, so it can still be recycled
        // once no view holds it.
        appendBufferedBitmapInPendingToRecyling();
        if (mAppShareThread != null)
        {
            // Wakes the worker if it is waiting in the 500 ms sleep.
            mAppShareThread.interrupt();
        }
        // Read once into a local, because the worker may set the field to null at the same time.
        HttpURLConnection streamConnection = mStreamConnection;
        if (streamConnection != null)
            streamConnection.disconnect();
        mPresenterId = null;
        // Views that already hold the old buffer keep using it; the pending list frees it once
        // they release it.
        mBufferedBitmapWithKey = null;
        mCanvasBuffer = null;
    }

    // AppShareData parsing tools
    private void newAppShareData(AppShareData data) {
        // Width and height change only on key frames that carry a bitmap. For example, a 1280x720
        // key frame sets 1280 and 720, and a later 200x100 patch leaves them unchanged.
        if (data.getImageData().isKeyFrame() && data.getImageData().getBitmap() != null) {
            mWidth = data.getImageData().getBitmap().getWidth();
            mHeight = data.getImageData().getBitmap().getHeight();
        }

        data.log();
        addFrameToBuffer(data);
    }

    /**
     * Draws a frame's patch into the buffer and notifies listeners. A patch arriving before any
     * buffer exists is not drawn, but it is still counted and announced.
     */
    private void addFrameToBuffer(AppShareData data) {
        // Update data
        ImageData imageData = data.getImageData();
        Bitmap bitmap = imageData.getBitmap();
        Canvas canvas = getCanvasBuffer();
        // Stored even when the frame has no bitmap, so cursor-only updates expose the latest
        // position.
        mCursorDataInBuffer = data.getCursorData();

        MainService serviceInstance = MainServiceController.getInstance().getServiceInstance();

        if (bitmap != null)
        {
            ANWDebug.log(TAG, String.format("Add frame to buffer (%1$d): %2$s", mFramesCount, imageData.getKey()));

            // Add frame to buffer
            if (canvas == null || imageData.isKeyFrame()) {
                // A key frame starts a new buffer the size of its own bitmap. A non-key patch with
                // no buffer falls through and the canvas stays null.
                if (imageData.isKeyFrame())
                {
                    ANWDebug.log(TAG, "Initialize fullscreen buffered image with this key frame: " + imageData.getKey());
                    newCanvasBuffer(bitmap);
                }
                // Read again because newCanvasBuffer may have replaced the buffer or failed and
                // kept the old one.
                canvas = getCanvasBuffer();
            }
            // Null when no key frame has arrived yet, or when creating the buffer failed without
            // an earlier buffer.
            if (canvas != null)
            {
                ANWDebug.log(TAG, "DrawBitmap in canvas buffer (origine: " + imageData.getLeft() + ", " + imageData.getTop() + " / size: " + bitmap.getWidth() + ", " + bitmap.getHeight() + ") - " + imageData.getKey());
                canvas.drawBitmap(bitmap, imageData.getLeft(), imageData.getTop(), mPaintBuffer);
            }
            // The pixels are now copied into the buffer, so the patch bitmap is released right
            // away.
            data.recyleBitmap();

            // Update state
            if (mFramesCount < Integer.MAX_VALUE) {
                // Counting stops short of overflow: at Integer.MAX_VALUE the next frame sets 0,
                // not a negative value.
                mFramesCount++;
            } else {
                mFramesCount = 0;
            }

            // Show buffer
            raiseEvent(serviceInstance, VisionMainServiceCallback.APPSHARE_UPDATE_VIEW, "FramesCount", mFramesCount, data);
        } else {
            // The frame count is sent unchanged; only the cursor needs redrawing.
            raiseEvent(serviceInstance, VisionMainServiceCallback.APPSHARE_UPDATE_CURSOR_ONLY, "FramesCount", mFramesCount);
        }
    }


    // Raise event tools
    private void raiseEvent(MainService serviceInstance, VisionMainServiceCallback event) {
        // Sends the event with no data.
        serviceInstance.raiseEvent(event);
    }

    /**
     * Sends the event with the int in a Bundle and no object.
     */
    private void raiseEvent(MainService serviceInstance, VisionMainServiceCallback event, String bundleName, int arg) {
        raiseEvent(serviceInstance, event, bundleName, arg, null);
    }

    /**
     * The int goes in a Bundle under bundleName; objArg is passed alongside it, carrying the
     * AppShareData for view updates and null otherwise.
     */
    private void raiseEvent(MainService serviceInstance, VisionMainServiceCallback event, String bundleName, int arg, Object objArg) {
        Bundle b = new Bundle();
        b.putSerializable(bundleName, arg);
        serviceInstance.raiseEvent(event, b, objArg);
    }

    @Override
    public void onOutOfMemory(Bundle data)
    {

    }

    @Override
    public void onOutOfMemoryPreCall(MainService mainService, Bundle data)
    {

    }

    @Override
    public void onConnectionStateOnConnected(Bundle data) {

    }


    @Override
    public void onConnectionStateOnConnectedPreCall(MainService mainService, Bundle data) {

    }

    @Override
    public void onConnectionStateDisconnectedOnBegin(Bundle data) {

    }


    @Override
    public void onConnectionStateDisconnectedOnBeginPreCall(MainService mainService, Bundle data) {
        // A share is stopped as soon as disconnection begins, which also disconnects any open
        // stream.
        stopAppShare();
    }

    @Override
    public void onConnectionStateDisconnectedOnEnd(Bundle data) {

    }


    @Override
    public void onConnectionStateDisconnectedOnEndPreCall(MainService mainService, Bundle data) {

    }

    @Override
    public void onConnectionStateOnResumedConnection(Bundle data) {

    }


    @Override
    public void onConnectionStateOnResumedConnectionPreCall(MainService mainService, Bundle data) {

    }

    @Override
    public void onConnectionStateOnLostConnection(Bundle data) {

    }


    @Override
    public void onConnectionStateOnLostConnectionPreCall(MainService mainService, Bundle data) {

    }
}
