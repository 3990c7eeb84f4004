/*
 * Receives a remote screen share and draws it into an off-screen bitmap that share views read. The
 * public start, stop and switch methods post commands to the main service, which calls back into
 * handleCommandFromService to run the matching execute method. A background thread reads one JSON
 * frame description per line, decodes the frame's base64 image and cursor, and passes them to
 * addFrameToBuffer. That method paints partial frames onto a canvas that every key frame resets,
 * then raises update events. Replaced buffer bitmaps wait on a pending list and are recycled only
 * once no AppShareView still reports holding them.
 */
package com.sydabex.anywhere.controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Base64;

import com.sydabex.anywhere.models.AppShare.CacheCursor;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IConnectionStateListener;
import com.sydabex.anywhere.service.eventListeners.IMemoryListener;
import com.sydabex.anywhere.shareview.AppShareView;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.common.util.ANWDebug;

import java.io.BufferedReader;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * New appShare : Bufferized, multi thread...
 */
public class ANWAppShareController implements IControllerUsedByMainService, IMemoryListener, IConnectionStateListener
{
    /**
     * Guards the one-time registration with the main service controller, which getInstance
     * performs on its first call.
     */
    private boolean mServiceListenerLoaded = false;

    /**
     * Volatile because the service command path writes it and the share thread's loops read it;
     * clearing it ends those loops.
     */
    private volatile boolean mIsRunning = false;

    /**
     * Session parameters copied from the APPSHARE_START bundle. The token is stored and exposed
     * but is not passed to the runnable.
     */
    private String mUserId = null;
    private String mInstanceId = null;
    private String mServerUrl = null;
    private String mStreamId = null;
    private String mToken = null;

    private static final String TAG = ANWAppShareController.class.getSimpleName();
    private static final String URL_GET_CURSOR = "https://%1$s/appshare/c%2$s.png";

    /**
     * Set by executeSwitchSharingMode and read in the thread's finally block, which then starts
     * the old controller instead of raising APPSHARE_STOPPED, and resets the flag.
     */
    private boolean mSwitchToOldSharingMode = false;
    private String mPresenterId = null;
    private Thread mAppShareThread = null;
    /**
     * Published by streaming so executeStopAppShare, on another thread, can disconnect it and
     * unblock a pending readLine.
     */
    private volatile HttpURLConnection mStreamConnection = null;

    private boolean mIsMyAppShare;

    /**
     * Size of the last key frame's bitmap, updated only in newAppShareData.
     */
    private int mWidth, mHeight;

    /**
     * Views that recyclePendingBufferedBitmaps queries to learn whether a replaced buffer bitmap
     * is still on screen.
     */
    public List<AppShareView> appShareViews = new ArrayList<>();

    /**
     * Full-screen composite bitmap that each frame is drawn onto. Each key frame replaces it, and
     * stopping clears it.
     */
    private ImageController.BitmapWithKey mBufferedBitmapWithKey;
    private Canvas mCanvasBuffer;
    private CursorData mCursorDataInBuffer;
    /**
     * Former composite bitmaps waiting until no view holds them; a bitmap appears here at most
     * once.
     */
    private List<ImageController.BitmapWithKey> mBufferBitmapInPendingToRecyling = new ArrayList<>();
    /**
     * Increases by one for each frame drawn and returns to zero at Integer.MAX_VALUE. It is sent
     * with APPSHARE_UPDATE_VIEW events and left unchanged for cursor-only events.
     */
    private int mFramesCount = 0;
    /**
     * Anti-aliased paint reused for every drawBitmap into the buffer.
     */
    private Paint mPaintBuffer = new Paint(Paint.ANTI_ALIAS_FLAG);

    public String getUserId()
    {
        return mUserId;
    }

    public String getInstanceId()
    {
        return mInstanceId;
    }

    public String getServerUrl()
    {
        return mServerUrl;
    }

    public String getStreamId()
    {
        return mStreamId;
    }

    public String getToken()
    {
        return mToken;
    }

    public boolean isMyAppShare()
    {
        return mIsMyAppShare;
    }

    public boolean isRunning()
    {
        // Combines this controller with the old one. startAppShare refuses to start while either
        // runs, and the thread's loops keep going while either runs.
        return mIsRunning || ANWOldAppShareController.getInstance().isRunning();
    }

    public boolean isRunningFromOther()
    {
        // True when a share is active and the presenter is another user.
        return isRunning() && !isMyAppShare();
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public String getPresenterId()
    {
        return mPresenterId;
    }

    public int getFramesCount()
    {
        return mFramesCount;
    }

    public Canvas getCanvasBuffer()
    {
        return mCanvasBuffer;
    }

    public ImageController.BitmapWithKey getBufferedBitmapWithKey()
    {
        return mBufferedBitmapWithKey;
    }

    public CursorData getCursorDataInBuffer()
    {
        return mCursorDataInBuffer;
    }

    private static class LazyHolder
    {
        /**
         * Holder idiom: the instance is built on the first getInstance call, and class
         * initialization makes that thread-safe.
         */
        static final ANWAppShareController INSTANCE = new ANWAppShareController();
    }

    /**
     * Every call makes sure the service listener is registered before the singleton is returned.
     */
    public static ANWAppShareController getInstance() {
        LazyHolder.INSTANCE.check_Service_ANWEventListener();
        return LazyHolder.INSTANCE;
    }

    /**
     * Registers with the service controller once, so that commands and the connection and memory
     * callbacks reach this object.
     */
    private void check_Service_ANWEventListener() {
        if (!mServiceListenerLoaded)
        {
            mServiceListenerLoaded = true;
            MainServiceController.getInstance().addServiceListener(this);
        }
    }

    /**
     * Runs on the service side for commands posted by startAppShare, stopAppShare and
     * switchSharingMode. For a start, the bundle values are saved in fields before the thread is
     * launched. Other commands are ignored.
     */
    @Override
    public void handleCommandFromService(MainService mainService, MainServiceCommands commandId, Object data, int arg1, int arg2)
    {
        switch (commandId)
        {
            case APPSHARE_START:
                Bundle args = (Bundle) data;
                mUserId = (String)args.get("userId");
                mInstanceId = (String)args.get("instanceId");
                mServerUrl = (String)args.get("serverUrl");
                mStreamId = (String)args.get("streamId");
                mToken = (String)args.get("token");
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
     * Fetches a cursor image asynchronously and stores it in the cursor cache under its type.
     * Decode errors are logged and failures are ignored, so the cache keeps the state it already
     * had for that type.
     */
    private void downloadCursor(final String typeCursor)
    {
        final String url = String.format(URL_GET_CURSOR, ANWHttpClient.HTTP_CLIENT.getServerAddress(), typeCursor);
        HttpRequestHelper httpHelp = new HttpRequestHelper();
        httpHelp.getASync(url, new HttpRequestHelper.Callbacks()
        {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] response)
            {
                try
                {
                    ImageController.BitmapWithKey bitmapWithKey = ImageController.getInstance().createBitmap(response, "downloadCursor");
                    // Recovers the type from the URL text between "appshare/c" and ".png". For
                    // example, .../appshare/cT.png yields T.
                    String sType = url.substring(url.indexOf("appshare/c") + "appshare/c".length());
                    sType = sType.substring(0, sType.indexOf(".png"));
                    ANWDebug.log(TAG, "Cursor " + sType + " downloaded => " + bitmapWithKey);
                    CacheCursor.CACHE.updateCursor(sType, bitmapWithKey);
                }
                catch (Exception ex)
                {
                    ANWDebug.log(TAG, ex);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody, Throwable error)
            {
            }
        });
    }

    /**
     * Queues the current buffer bitmap before it is replaced or dropped, skipping it if already
     * queued, then recycles whatever bitmaps are now free.
     */
    private synchronized void appendBufferedBitmapInPendingToRecyling()
    {
        if (mBufferedBitmapWithKey != null && !mBufferBitmapInPendingToRecyling.contains(mBufferedBitmapWithKey))
            mBufferBitmapInPendingToRecyling.add(mBufferedBitmapWithKey);
        // Try to remove bitmap in mBufferBitmapInPendingToRecyling
        recyclePendingBufferedBitmaps();
    }

    /**
     * Called on every stream line and on each buffer change. Synchronization keeps the list
     * consistent between the share thread and the service path.
     */
    public synchronized void recyclePendingBufferedBitmaps()
    {
        if (mBufferBitmapInPendingToRecyling.size() > 0)
        {
            // Iterate over a copy since entries are removed from the list
            ImageController.BitmapWithKey[] bufferedBitmaps = mBufferBitmapInPendingToRecyling
                    .toArray(new ImageController.BitmapWithKey[mBufferBitmapInPendingToRecyling.size()]);

            // A bitmap that some view still reports as its buffered bitmap stays queued for a
            // later pass. All others are recycled and removed from the list.
            for (ImageController.BitmapWithKey bwk : bufferedBitmaps)
            {
                boolean contains = false;
                for (AppShareView v : appShareViews)
                {
                    if (v.isBufferedBitmap(bwk.bitmap)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    ImageController.getInstance().recycleBitmap(bwk, "RecyclePendingBufferedBitmap");
                    mBufferBitmapInPendingToRecyling.remove(bwk);
                }
            }
        }
    }

    /**
     * The new buffer takes the key frame bitmap's size.
     */
    private void newCanvasBuffer(Bitmap bitmap)
    {
        newCanvasBuffer(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Allocates an ARGB_8888 bitmap and a canvas on it. The old buffer is queued and replaced only
     * after both succeed. On an OutOfMemoryError or another exception, the previous buffer stays
     * in use and the new bitmap is recycled.
     */
    private void newCanvasBuffer(int width, int height)
    {
        ImageController.BitmapWithKey bitmapWithKey = null;
        try
        {
            bitmapWithKey = ImageController.getInstance().createBitmap(width, height, Bitmap.Config.ARGB_8888, "newCanvasBuffer");
            Canvas canvasBuffer = new Canvas(bitmapWithKey.bitmap);
            canvasBuffer.save();
            appendBufferedBitmapInPendingToRecyling();
            mBufferedBitmapWithKey = bitmapWithKey;
            mCanvasBuffer = canvasBuffer;
        }
        catch (OutOfMemoryError e)
        {
            // Memory exhaustion is reported to the memory controller instead of propagating to the
            // stream thread.
            ANWMemoryController.getInstance().outOfMemoryError(e);
            if (bitmapWithKey != null)
                ImageController.getInstance().recycleBitmap(bitmapWithKey, "newCanvasBuffer");
        }
        catch(Exception e)
        {
            ANWDebug.log(TAG, e);
            if (bitmapWithKey != null)
                ImageController.getInstance().recycleBitmap(bitmapWithKey, "newCanvasBuffer");
        }
    }

    /**
     * Only posts the command; the work happens in executeSwitchSharingMode on the service side.
     */
    public void switchSharingMode()
    {
        MainServiceController.getInstance().execute(MainServiceCommands.APPSHARE_SWITCH_SHARING_MODE);
    }

    private void executeSwitchSharingMode()
    {
        // The flag must be set before stopping, so the thread's finally block hands over to the
        // old controller and skips APPSHARE_STOPPED.
        mSwitchToOldSharingMode = true;
        executeStopAppShare();
        ANWOldAppShareController.getInstance().startAppShare();
    }

    /**
     * Does nothing while this controller or the old one is running. Otherwise it packs the
     * parameters into a bundle read back in handleCommandFromService.
     */
    public void startAppShare(String userId, String instanceId, String serverUrl, String streamId, String token)
    {
        if (!isRunning())
        {
            Bundle args = new Bundle();
            args.putSerializable("userId", userId);
            args.putSerializable("instanceId", instanceId);
            args.putSerializable("serverUrl", serverUrl);
            args.putSerializable("streamId", streamId);
            args.putSerializable("token", token);
            MainServiceController.getInstance().execute(MainServiceCommands.APPSHARE_START, args);
        }
    }

    private void executeStartAppShare(String userId, String instanceId, String serverUrl, String streamId)
    {
        // Any earlier share thread is interrupted and dropped before a new one is created, so only
        // one thread is referenced at a time.
        if (mAppShareThread != null)
        {
            mAppShareThread.interrupt();
            mAppShareThread = null;
        }
        mPresenterId = userId;
        // getUserId returns the mUserId just stored from the start bundle. When it equals this
        // user's own web id, the thread only idles in 500 ms sleeps instead of pulling the stream.
        mIsMyAppShare = getInstance().getUserId().equals(ANWConferenceController.getInstance().getMyWebUserId());

        // Set before the thread starts so that its while loop is entered.
        mIsRunning = true;

        AppShareRunnable connexionThread = new AppShareRunnable(serverUrl, streamId, instanceId);
        mAppShareThread = new Thread(connexionThread);
        // Priority 3 is below Thread.NORM_PRIORITY, which is 5.
        mAppShareThread.setPriority(3);
        mAppShareThread.setName("AppShareThread");
        mAppShareThread.start();
    }

    /**
     * An active old controller is stopped directly; otherwise the stop is posted to the service.
     * Exceptions are only logged.
     */
    public void stopAppShare()
    {
        try
        {
            if(ANWOldAppShareController.getInstance().isRunning()){
                ANWOldAppShareController.getInstance().stopAppShare();
            }else{
                MainServiceController.getInstance().execute(MainServiceCommands.APPSHARE_STOP);
            }
        }
        catch(Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    private void executeStopAppShare()
    {
        // Clearing the flag first makes the stream loop and the long-polling callback drop further
        // frames.
        mIsRunning = false;
        ANWDebug.log(TAG, "Interrupt appShare Thread");

        // The buffer is queued before its fields are cleared, so a view still showing it keeps it
        // until it lets go.
        appendBufferedBitmapInPendingToRecyling();

        if (mAppShareThread != null)
            mAppShareThread.interrupt();
        // Read into a local because the stream thread's finally block may set the field to null at
        // the same moment.
        HttpURLConnection streamConnection = mStreamConnection;
        if (streamConnection != null)
            streamConnection.disconnect();
        mPresenterId = null;
        mBufferedBitmapWithKey = null;
        mCanvasBuffer = null;
    }

    private void newAppShareData(AppShareData appShareData)
    {
        // Dimensions come only from key frames that carry a bitmap; partial frames do not change
        // them.
        if (appShareData.getImageData().isKeyFrame() && appShareData.getImageData().getBitmap() != null)
        {
            mWidth = appShareData.getImageData().getBitmap().getWidth();
            mHeight = appShareData.getImageData().getBitmap().getHeight();
        }
        appShareData.log();

        addFrameToBuffer(appShareData);
    }

    /**
     * Draws the frame bitmap at its left/top offset into the composite. For example, a 1280x720
     * key frame creates a new 1280x720 buffer and paints it at (0,0); a later 100x50 frame at
     * (200,300) repaints only that area. A non-key frame that arrives before any buffer exists is
     * not drawn, but the counter still advances and an update is raised.
     */
    private void addFrameToBuffer(AppShareData appShareData)
    {
        ImageData imageData = appShareData.getImageData();
        Bitmap bitmap = imageData.getBitmap();

        Canvas canvasBuffer = getCanvasBuffer();
        // The cursor is recorded for every frame, including frames without an image.
        mCursorDataInBuffer = appShareData.getCursorData();

        // The service instance must exist, since both branches raise an event through it.
        MainService service = MainServiceController.getInstance().getServiceInstance();
        if (bitmap != null)
        {
            ANWDebug.log(TAG, String.format("Add frame to buffer (%1$d): %2$s", mFramesCount, imageData.getKey()));

            if (canvasBuffer == null || imageData.isKeyFrame())
            {
                if (imageData.isKeyFrame())
                {
                    ANWDebug.log(TAG, "Initialize fullscreen buffered image with this key frame: " + imageData.getKey());
                    newCanvasBuffer(bitmap);
                }
                canvasBuffer = getCanvasBuffer();
            }
            if (canvasBuffer != null)
            {
                ANWDebug.log(TAG, "DrawBitmap in canvas buffer (origine: " + imageData.getLeft() + ", " + imageData.getTop() + " / size: " + bitmap.getWidth() + ", " + bitmap.getHeight() + ") - " + imageData.getKey());
                canvasBuffer.drawBitmap(bitmap, imageData.getLeft(), imageData.getTop(), mPaintBuffer);
            }

            // The frame's own bitmap is recycled right after drawing; only the composite buffer
            // keeps its pixels.
            appShareData.recyleBitmap();
            if (mFramesCount < Integer.MAX_VALUE) mFramesCount += 1; else mFramesCount = 0;

            raiseEvent(service, ANWMainServiceCallback.APPSHARE_UPDATE_VIEW, "FramesCount", mFramesCount, appShareData);
        }
        else
        {
            // A frame without a bitmap only moves the cursor, so views get a cursor-only event
            // with an unchanged frame count.
            raiseEvent(service, ANWMainServiceCallback.APPSHARE_UPDATE_CURSOR_ONLY, "FramesCount", mFramesCount);
        }
    }

    private void raiseEvent(MainService service, ANWMainServiceCallback event)
    {
        service.raiseEvent(event);
    }

    private void raiseEvent(MainService service, ANWMainServiceCallback event, String argName, int argValue)
    {
        raiseEvent(service, event, argName, argValue, null);
    }

    private void raiseEvent(MainService service, ANWMainServiceCallback event, String argName, int argValue, Object customObject)
    {
        // Wraps the single int under argName in a bundle, optionally with an object passed beside
        // it.
        Bundle args = new Bundle();
        args.putSerializable(argName, argValue);
        service.raiseEvent(event, args, customObject);
    }

    @Override
    public void onConnectionStateOnLostConnection(Bundle args)
    {

    }

    @Override
    public void onConnectionStateOnLostConnectionPreCall(MainService mainService, Bundle args)
    {

    }

    @Override
    public void onConnectionStateOnResumedConnection(Bundle args)
    {

    }

    @Override
    public void onConnectionStateOnResumedConnectionPreCall(MainService mainService, Bundle args)
    {

    }

    @Override
    public void onConnectionStateDisconnectedOnBegin(Bundle bundle)
    {

    }

    @Override
    public void onConnectionStateDisconnectedOnBeginPreCall(MainService mainService, Bundle bundle)
    {
        // The only connection hook that acts: the start of a disconnection stops the share.
        stopAppShare();
    }

    @Override
    public void onConnectionStateDisconnectedOnEnd(Bundle bundle)
    {

    }

    @Override
    public void onConnectionStateDisconnectedOnEndPreCall(MainService mainService, Bundle bundle)
    {

    }

    @Override
    public void onConnectionStateOnConnected(Bundle bundle)
    {

    }

    @Override
    public void onConnectionStateOnConnectedPreCall(MainService mainService, Bundle bundle)
    {

    }

    @Override
    public void onOutOfMemory(Bundle bundle)
    {

    }

    @Override
    public void onOutOfMemoryPreCall(MainService mainService, Bundle bundle)
    {

    }

    /* Main Thread: Create connexion to current appShare */
    private class AppShareRunnable implements Runnable
    {
        /**
         * Shadows the outer TAG so this runnable logs under its own class name.
         */
        private final String TAG = AppShareRunnable.class.getSimpleName();

        /**
         * Streaming URL: server, stream id, instance id, then this user's web id. The response is
         * read line by line, one JSON frame description per line.
         */
        static final String APPSHARE_STREAMING_URL = "https://%1$s/pull/JSON?streamId=%2$s&instanceId=%3$s&anwUserId=%4$s";
        /**
         * Long-polling URL with the same ids and a random NoCache value, so each request URL
         * differs.
         */
        static final String APPSHARE_URL = "https://%1$s/pull/LongPolling?streamId=%2$s&instanceId=%3$s&anwUserId=%4$s&waitingTime=-1&NoCache=%5$s";

        /**
         * String used only as the lock and wait/notify monitor for the handshake between
         * longPolling and its callback.
         */
        final String mLongPollingRequestInProgressToken = "longPollingRequestInProgressToken";
        boolean mLongPollingRequestInProgress = false;

        String mServerUrl, mStreamId, mInstanceId;

        AppShareRunnable(String serverUrl, String streamId, String instanceId)
        {
            mServerUrl = serverUrl;
            mStreamId = streamId;
            mInstanceId = instanceId;
        }

        /**
         * Opens one streaming connection and reads it until the stream ends, a line has no JSON
         * object, or the share stops. Each line is parsed for position (l, t), key flag (k),
         * base64 image (d) and cursor fields (c, cl, ct). After any return, run calls this again
         * while sharing is still running, which reconnects.
         */
        private void streaming() {

            String id = ANWConferenceController.getInstance().getMyWebUserId();
            String urlStream = String.format(APPSHARE_STREAMING_URL, mServerUrl, mStreamId, mInstanceId, id);

            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try
            {
                ANWDebug.log(TAG, "ZZZ + AppShare streaming send url: "+ urlStream, ANWDebug.eSeverityType.VERBOSE);
                conn = CommonUrlRequests.getInstance().longPollingRequest(urlStream);
                // Exposed so a stop can disconnect it and wake a blocked readLine.
                mStreamConnection = conn;

                String line = null;
                reader = CommonUrlRequests.getInstance().GetBufferedReader(conn);

                if (reader != null)
                {
                    while (isRunning() && (line = reader.readLine()) != null)
                    {
                        if (isRunning())
                        {
                            // Recycle other imageData (Could be used in appShareView)
                            recyclePendingBufferedBitmaps();

                            // A line without a JSON object ends this connection. The finally block
                            // closes the reader and the connection, and run reconnects if still
                            // running.
                            if (line.indexOf("{\"") == -1) {
                                return;
                            }
                            // Drops any text before the object. For example, x{"l":0} becomes
                            // {"l":0}.
                            line = line.substring(line.indexOf("{\""), line.length());
                            ANWDebug.log(TAG, "ZZZ + New streaming line : " + line);

                            // Create the image data from the json line
                            JSONObject json = new JSONObject(line);
                            // A random suffix makes each frame's key distinct for bitmap tracking
                            // and logging.
                            ImageData imageData = new ImageData("AppShare_" + String.valueOf(Math.random()), json);

                            String base64url = null;
                            if(json.has("d")) {
                                base64url = json.getString("d");
                            }

                            // Checked again because a stop may happen while the line is parsed;
                            // the frame is then discarded.
                            if (isRunning()) {
                                // With no "d", or an empty one, the frame has no bitmap and only
                                // carries a cursor move downstream.
                                if(base64url != null && base64url.length() != 0)
                                {
                                    byte[] temp = Base64.decode(base64url, Base64.DEFAULT);
                                    imageData.setBitmapWithKey(ImageController.getInstance().createBitmap(temp, imageData.getKey()));
                                }

                                // Cursor fields come from the same top-level object. An unknown
                                // cursor type triggers a single async download.
                                CursorData cursorData = new CursorData(json);
                                // Check current cursor is downloaded
                                if (CacheCursor.CACHE.getStateCursor(cursorData.getCursorType()) == CacheCursor.CURSOR_UNKNOWN)
                                    downloadCursor(cursorData.getCursorType());

                                // Send update to view
                                AppShareData appShareData = new AppShareData(imageData, cursorData);
                                newAppShareData(appShareData);
                            }
                        }
                    }
                    reader.close();
                }

                conn.disconnect();
            }
            catch (OutOfMemoryError ex)
            {
                ANWMemoryController.getInstance().outOfMemoryError(ex);
            }
            catch (Exception ex)
            {
                ANWDebug.log(TAG, "ZZZ + Request " + urlStream + " on error", ex);
            }
            finally
            {
                // Clears the shared field only if it still points to this connection, so a newer
                // connection is left alone.
                if (mStreamConnection == conn)
                    mStreamConnection = null;
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (Exception ex)
                    {
                        ANWDebug.log(TAG, ex);
                    }
                }
                if (conn != null)
                    conn.disconnect();
            }
        }

        /**
         * Sends one long-polling request and blocks until its callback finishes. The in-progress
         * flag is set before sending, so a callback that completes early is not missed. The caller
         * waits only while the flag is still set, and both callback paths clear it and notify.
         */
        private void longPolling() {

            String id = ANWConferenceController.getInstance().getMyWebUserId();
            String NoCache = String.valueOf(Math.random());
            final String urlLongPolling = String.format(APPSHARE_URL, mServerUrl, mStreamId, mInstanceId, id, NoCache);

            try {
                ANWDebug.log(TAG, "AppShare long polling send url: " + urlLongPolling, ANWDebug.eSeverityType.VERBOSE);

                CommonUrlRequests commonUrlRequests = CommonUrlRequests.getInstance();

                if (isRunning())
                {
                    // Recycle other imageData (Could be used in appShareView)
                    recyclePendingBufferedBitmaps();

                    if(ANWMemoryController.getInstance().isLowMemory())
                    {
                        ANWDebug.log(TAG, "Low memory", ANWDebug.eSeverityType.WARN);
                    }

                    /* Use the mLongPollingRequestInProgress object to prevent "java.lang.IllegalMonitorStateException: Can't wait on monitor when not synchronized" */
                    synchronized (mLongPollingRequestInProgressToken)
                    {
                        mLongPollingRequestInProgress = true;
                    }

                    commonUrlRequests.longPollingRequestImage(urlLongPolling, new Utils.CallbackWithParam()
                    {
                        @Override
                        public void execute(Object param1, Object param2) {
                            try
                            {
                                // param2 holds response header values, and the first cookie named
                                // IMAGE_DATA carries the JSON frame description. param1 is the
                                // decoded bitmap.
                                List<String> allValues = (List<String>) param2;
                                String compressedINT = null;

                                // Look for the first IMAGE_DATA cookie
                                for (String item : allValues)
                                {
                                    // Parse object with the cookie Format
                                    List<HttpCookie> cookies = HttpCookie.parse(item);
                                    for (HttpCookie c : cookies)
                                    {
                                        if (c.getName().equals("IMAGE_DATA"))
                                        {
                                            compressedINT = c.getValue();
                                            break;
                                        }
                                    }

                                    if (compressedINT != null)
                                        break;
                                }

                                ImageController.BitmapWithKey bitmap = (ImageController.BitmapWithKey) param1;
                                longPollingCallback(urlLongPolling, compressedINT, bitmap);
                            }
                            catch (OutOfMemoryError ex)
                            {
                                ANWMemoryController.getInstance().outOfMemoryError(ex);
                            }
                            catch (Exception ex)
                            {
                                ANWDebug.log(TAG, "Request " + urlLongPolling + " on error", ex);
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
                        public void failed(Object param1, Throwable ex)
                        {
                            ANWDebug.log(TAG, "Request " + urlLongPolling + " on error", ex);
                            synchronized (mLongPollingRequestInProgressToken)
                            {
                                mLongPollingRequestInProgress = false;
                                mLongPollingRequestInProgressToken.notifyAll();
                            }
                        }
                    });

                    synchronized (mLongPollingRequestInProgressToken)
                    {
                        // An interrupt during wait throws InterruptedException, which the catch
                        // below logs before returning.
                        if (mLongPollingRequestInProgress)
                            mLongPollingRequestInProgressToken.wait();
                    }
                }
            }
            catch(OutOfMemoryError ex)
            {
                ANWMemoryController.getInstance().outOfMemoryError(ex);
            }
            catch(Exception ex)
            {
                ANWDebug.log(TAG, "Request " + urlLongPolling + " on error", ex);
            }
        }

        /**
         * Builds a frame from the cookie JSON and the received bitmap. Here the cursor is the
         * first element of the "c" array, unlike the top-level cursor fields in streaming. When
         * sharing has stopped, the bitmap is recycled instead of delivered.
         */
        private void longPollingCallback(String urlLongPolling, String compressedINT, ImageController.BitmapWithKey bitmap) throws JSONException
        {
            ANWDebug.log(TAG, "Url receive: " + urlLongPolling, ANWDebug.eSeverityType.VERBOSE);
            if(isRunning())
            {
                // A missing cookie only logs a warning; no frame is produced, and the callback's
                // finally still releases the waiting thread.
                if (Utils.isNull(compressedINT))
                {
                    ANWDebug.log(TAG, "AppShare cookies not found", ANWDebug.eSeverityType.WARN);
                }
                else
                {
                    // Debug appshare
                    ANWDebug.log(TAG, "AppShare cookies: " + compressedINT, ANWDebug.eSeverityType.VERBOSE);
                    JSONObject json = new JSONObject(compressedINT);

                    ImageData imageData = new ImageData("AppShare_" + urlLongPolling, json);
                    if (bitmap != null)
                        imageData.setBitmapWithKey(bitmap);

                    CursorData cursorData = new CursorData(json.getJSONArray("c").getJSONObject(0));

                    // Check current cursor is downloaded
                    if (CacheCursor.CACHE.getStateCursor(cursorData.getCursorType()) == CacheCursor.CURSOR_UNKNOWN)
                        downloadCursor(cursorData.getCursorType());

                    // Send update to view
                    AppShareData appShareData = new AppShareData(imageData, cursorData);
                    newAppShareData(appShareData);
                }
            }
            else
            {
                if (bitmap != null)
                {
                    ImageController.getInstance().recycleBitmap(bitmap, "AppShareStopped");
                }
            }
        }

        /**
         * Raises APPSHARE_STARTED, then loops while running. The presenter sleeps and a viewer
         * keeps reopening the stream. An exception such as an interrupt during sleep ends the
         * loop. The finally block either hands over to the old controller or raises
         * APPSHARE_STOPPED.
         */
        @Override
        public void run()
        {
            MainService service = MainServiceController.getInstance().getServiceInstance();
            try
            {
                ImageController.getInstance().logBitmapsWeakReference("Start appShare");
                raiseEvent(service, ANWMainServiceCallback.APPSHARE_STARTED);
                while (isRunning())
                {
                    if (isMyAppShare())
                        Thread.sleep(500);
                    else {
                        streaming();
                    }
                }
            }
            catch (Exception ex)
            {
                ANWDebug.log(TAG, "Error in long polling connection (URL: " + mServerUrl + ")", ex);
            }
            finally
            {
                ANWDebug.log(TAG, "AppShare long polling end");
                if (mSwitchToOldSharingMode)
                {
                    mSwitchToOldSharingMode = false;
                    ANWOldAppShareController.getInstance().startAppShare();
                }
                else
                {
                    raiseEvent(service, ANWMainServiceCallback.APPSHARE_STOPPED);
                    ImageController.getInstance().logBitmapsWeakReference("AppShare stopped");
                }
            }

        }
    }

    /**
     * Pairs one frame's image with its cursor. The class is not static, so it logs with the outer
     * TAG.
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
         * Logs the cursor type and position, then the frame key, key flag and offset.
         */
        public final void log()
        {
            ANWDebug.log(TAG, String.format("AppShare cursor (%1$s: %2$d x %3$d) - new frame: %4$s(keyFrame: %5$b), %6$d x %7$d",
                    getCursorData().getCursorType(),
                    getCursorData().getLeft(),
                    getCursorData().getTop(),
                    getImageData().getKey(),
                    getImageData().isKeyFrame(),
                    getImageData().getLeft(),
                    getImageData().getTop()
            ));
        }

        /**
         * Delegates to ImageData, which detaches its bitmap before recycling it.
         */
        final void recyleBitmap()
        {
            getImageData().recyleBitmap();
        }
    }

    /**
     * Frame metadata parsed from JSON: offset "l" and "t", plus an optional "k" key-frame flag
     * that defaults to false. If "l" or "t" is missing, the error is logged and the fields not yet
     * read keep their defaults, while the key is already set.
     */
    public static class ImageData
    {
        private String mKey;
        private int mLeft;
        private int mTop;
        private boolean mIsKeyFrame;
        private ImageController.BitmapWithKey mBitmapWithKey;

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

        public ImageController.BitmapWithKey getBitmapWithKey()
        {
            return mBitmapWithKey;
        }

        public Bitmap getBitmap()
        {
            return mBitmapWithKey == null ? null : mBitmapWithKey.bitmap;
        }

        private void setBitmapWithKey(ImageController.BitmapWithKey bitmapWithKey)
        {
            mBitmapWithKey = bitmapWithKey;
        }

        private ImageData(String key, JSONObject data)
        {
            try
            {
                mKey = key;
                mLeft = data.getInt("l");
                mTop = data.getInt("t");
                if(data.has("k"))
                {
                    mIsKeyFrame = data.getBoolean("k");
                }else{
                    mIsKeyFrame = false;
                }
            }
            catch(JSONException ex)
            {
                ANWDebug.log(TAG, ex);
            }
        }

        /**
         * The bitmap is detached before it is recycled, so a second call does nothing.
         */
        final void recyleBitmap()
        {
            ImageController.BitmapWithKey bitmapWithKey = getBitmapWithKey();
            if (bitmapWithKey != null)
            {
                setBitmapWithKey(null);
                ImageController.getInstance().recycleBitmap(bitmapWithKey, getKey());
            }
        }
    }

    public static class CursorData
    {
        /**
         * Pixel offset subtracted from both coordinates after matrix mapping.
         */
        private static final int ecartX = 10;
        private static final int ecartY = 10;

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
         * A missing field is logged, and the fields after it keep defaults: a null type and zero
         * coordinates.
         */
        private CursorData(JSONObject data)
        {
            try
            {
                mCursorType = data.getString("c");
                mLeft = data.getInt("cl");
                mTop = data.getInt("ct");
            }
            catch(JSONException ex)
            {
                ANWDebug.log(TAG, ex);
            }
        }

        private CursorData(String cursorType, int left, int top)
        {
            mCursorType = cursorType;
            mLeft = left;
            mTop = top;
        }

        /**
         * Maps the cursor point through the matrix in place, subtracts 10 on each axis, then
         * truncates to int. For example, (100,50) under a 2x scale gives (200,100), then (190,90).
         * Because this changes the object, call copy first to keep the original.
         */
        public void applyMatrix(Matrix matrix)
        {
            float[] pos = new float[] {getLeft(), getTop()};
            matrix.mapPoints(pos);
            pos[0] = pos[0] - ecartX;
            pos[1] = pos[1] - ecartY;

            mLeft = (int)pos[0];
            mTop = (int)pos[1];
        }

        /**
         * Independent copy, so applyMatrix can be used without changing the stored cursor.
         */
        public CursorData copy()
        {
            return new CursorData(mCursorType, mLeft, mTop);
        }
    }

    /**
     * Parses a full frame description from a JSON string. Here "k" is required, and the cursor is
     * the first element of the "c" array; any missing field is logged, and the fields after it
     * keep defaults.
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

        public OldImageData(String key, String data)
        {
            try
            {
                mKey = key;
                JSONObject json = new JSONObject(data);
                mLeft = json.getInt("l");
                mTop = json.getInt("t");
                mIsKeyFrame = json.getBoolean("k");
                JSONArray cursorInfos = json.getJSONArray("c");
                JSONObject cursorInfo = cursorInfos.getJSONObject(0);
                mCursorType = cursorInfo.getString("c");
                mCursorLeft = cursorInfo.getInt("cl");
                mCursorTop = cursorInfo.getInt("ct");
            }
            catch(JSONException ex)
            {
                ANWDebug.log(TAG, ex);
            }
        }
    }
}
