package com.sydabex.vision.controllers;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;

/**
 * Long-polling stream with at most one pull in flight. Each successful response body is fed line by line to
 * the event parser, and a new pull is issued when it ends, as long as mConnected holds.
 */
public class VisionStreamingController {
    private final String TAG = VisionStreamingController.class.getSimpleName();

    /**
     * guid is the current time in milliseconds, so each request URL differs.
     */
    private static final String  URL_PULL = "https://%1$s/action.pull?scriptset=%2$s&guid=%3$s&WaitingTime=30000&isFlushable=True";

    // Variables for creating Streaming response
    private OkHttpClient mHttpClient;

    private String mScriptset;
    private String mServerAddress;

    private boolean mConnected = false;
    private volatile boolean pullRequestRunning = false;

    private boolean mSessionIsOver;
    /**
     * A poll failed: the stream waits for the reconnection, polling again after this delay.
     */
    private boolean mReconnecting = false;
    private static final long RECONNECTION_RETRY_DELAY = 1000;

    private static VisionStreamingController mInstance = null;

    /**
     * Created on first call, without locking.
     */
    public static VisionStreamingController getInstance() {
        if (mInstance == null) {
            mInstance = new VisionStreamingController();
        }
        return mInstance;
    }

    private VisionStreamingController() {
    }

    final void setServerAddress(String serverAddress){
        mServerAddress = serverAddress;
        Log.d(TAG, "Set server address : "+mServerAddress);
    }
    /**
     * Read when the next pull URL is built.
     */
    final void setNextScriptset(String scriptset){
        Log.d(TAG, "NextScriptSet = "+scriptset);
        mScriptset = scriptset;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Starts streaming
     */
    public void start() {
        Log.d(TAG, "XXX Starting streaming");

        MainServiceController.getInstance().registerToEventBus(this);

        mHttpClient = ConnectionController.getInstance().getHttpClient(false);
        // Each start begins again from scriptset "0".
        mScriptset = "0";
        mConnected = false;
        pullRequestRunning = false;
        mReconnecting = false;

        mConnected = true;
        runPullRequest();

        // Raise is ready
        MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.STREAMING_ON_START);
    }

    /**
     * Regenerate a new pull request
     */
    private synchronized void runPullRequest() {
        // This guard is what keeps a single pull outstanding. The flag is cleared in both
        // callbacks.
        if (pullRequestRunning) {
            Log.v(TAG, "Pull request is already running");
            return;
        }
        final String url = String.format(URL_PULL, mServerAddress, mScriptset, Long.toString(System.currentTimeMillis()));

        Log.d(TAG, "Run pull request " + url);
        boolean isNetworkAvailable = VisionNetworkController.getInstance().checkConnection(true);
        // With no network nothing is queued and the flag stays false, so a later call can still
        // start a pull.
        if (isNetworkAvailable) {
            pullRequestRunning=true;
            Request request = new Request.Builder().url(url).build();
            mHttpClient.newCall(request).enqueue(new GetStreamingCallback());
        }
    }

    /**
     * Stop all streaming activity
     */
    public final void stop() {
        // Stop all other queues
        Log.d(TAG, "Stop called");

        VisionEventParserManager.getInstance().dispose();
        // This cancels every queued and running call on the client obtained from
        // ConnectionController, not only pulls.
        mHttpClient.dispatcher().cancelAll();

        // Set is connected false, send event STREAMING_ON_STOP
        mConnected = false;
        MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.STREAMING_ON_STOP);
    }

    void requestReconnection() {
        try {
            // Take care of lost connection
            Bundle b = new Bundle();
            b.putSerializable("connectionServerLost", true);
            MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.STREAMING_ON_REQUEST_RECONNECTION, b);
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    void sessionIsOver() {
        try {
            mSessionIsOver = true;
            // The conference is cleaned before the command is posted, and any exception is only
            // logged.
            VisionConferenceController.getInstance().getConference().cleanInstance();
            Bundle b = new Bundle();
            b.putSerializable("reconnection", true);
            Log.d(TAG,"broadcasting STREAMING_SESSION_IS_OVER called");
            MainServiceController.getInstance().execute(MainServiceCommands.STREAMING_SESSION_IS_OVER, b);
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    boolean isSessionIsOver() {
        return mSessionIsOver;
    }

    @Subscribe
    public void onEventReceived(InternalEvent event) {
        Log.d(TAG,"onEventReceived "+event.getType());
        switch (event.getType()) {
            case NETWORK_AVAILABLE:
                // Polling resumes only between start() and stop().
                if (mConnected) runPullRequest();
                break;
        }
    }

    /**
     * Implementation of the Callback class from OkHttp
     * Launched when data is available or connection cut has occurred
     */
    private class GetStreamingCallback implements Callback {

        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            // The server out of reach: wait for the reconnection and poll again while the stream
            // runs (stop() cancels the call); the first answer requests the reconnection. A poll
            // that only timed out is asked again at once.
            Log.e(TAG, "GetStreamingCallback onFailure called: " + e);
            pullRequestRunning=false;
            if (!mConnected || call.isCanceled()) return;
            if (!(e instanceof SocketTimeoutException)) {
                if (!mReconnecting) {
                    mReconnecting = true;
                    MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.STREAMING_ON_WAIT_RECONNECTION);
                }
                try {
                    Thread.sleep(RECONNECTION_RETRY_DELAY);
                } catch (InterruptedException ex) {
                    return;
                }
            }
            if (mConnected) runPullRequest();
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) {
            try {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Streaming response error: " + response.code());
                    Thread.sleep(RECONNECTION_RETRY_DELAY);
                    return;
                }
                InputStream is = response.body().byteStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                // A response arriving means the session is live again.
                mSessionIsOver = false;
                // The server answers again after a failed poll
                if (mReconnecting) {
                    mReconnecting = false;
                    requestReconnection();
                }
                // Load first line
                line = reader.readLine();
                Log.d(TAG, "Reading line :" + line);
                VisionEventParserManager.getInstance().enqueueData(line);

                while ((line = reader.readLine()) != null) {
                    Log.d(TAG, "Reading line :" + line);
                    VisionEventParserManager.getInstance().enqueueData(line);
                }

            } catch (Exception ex) {
                Log.e(TAG, "Error in Streaming response:" + ex);
            } finally {
                // The flag must be cleared before runPullRequest, or its guard would return
                // without issuing the next pull.
                pullRequestRunning=false;
                response.body().close();
                Log.d(TAG, "Response closed");
                if (mConnected) {
                    // Relaunch call
                    runPullRequest();
                }
            }
        }

    }

}
