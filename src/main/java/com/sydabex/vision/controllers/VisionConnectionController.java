package com.sydabex.vision.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.Constants;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.common.models.Settings;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.eventListeners.IServerCommandsListener;
import com.sydabex.vision.service.eventListeners.IStreamingListener;
import com.sydabex.vision.service.eventListeners.IWebRtcListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Responsible of loading / shutting down connection to vision server
 *
 */

public class VisionConnectionController implements IControllerUsedByMainService, IWebRtcListener, IStreamingListener, IServerCommandsListener {

    //Log info
    private static final String TAG = "VisionConnectionController";

    //The context
    private Context mContext;

    /**
     * The holder class is initialised on first access to INSTANCE, and JVM class initialisation
     * runs once, so exactly one controller is built without explicit locking.
     */
    private static class LazyHolder {
        static final VisionConnectionController INSTANCE = new VisionConnectionController();
    }

    /**
     * Constructor and getInstance to achieve singleton pattern
     */
    public VisionConnectionController() {

    }

    public static VisionConnectionController getInstance() {
        VisionConnectionController instance = LazyHolder.INSTANCE;
        // Every call re-runs checkServiceListener, but its flag limits registration with
        // MainServiceController to the first call; later calls only return the instance.
        instance.checkServiceListener();
        return instance;
    }

    /**
     * Set context
     *
     * @param context
     */
    public void setContext(Context context) {
        this.mContext = context;
    }

    //Whether service event listener has been loaded or not
    private boolean mServiceListenerLoaded = false;

    /**
     * Register this controller as a service listener once
     */
    public void checkServiceListener() {
        if (!mServiceListenerLoaded) {
            mServiceListenerLoaded = true;

            //Add service listener
            MainServiceController.getInstance().addServiceListener(this);
        }
    }

    /**
     * Get disconnection in progress
     */
    public boolean getDisconnectingIsInProgress() {
        // Read under the same lock used for writing, so callers on other threads see the latest
        // value.
        synchronized (mConnectionStateToken) {
            return mDisconnectingInProgress;
        }
    }

    /**
     * Get webrtc reconnection in progress state
     *
     * @return
     */
    public boolean getWebRTCReconnectionInProgress() {
        synchronized (mConnectionStateToken) {
            return mWebRTCReconnectionInProgress;
        }
    }

    /**
     * Whether is connected to video server or not
     *
     * @return
     */
    public boolean isConnected() {
        VisionConference conference = VisionConferenceController.getInstance().getConference();
        return conference != null && conference.isConnected();
    }

    /**
     * Disconnection
     *
     * @param isLoggingOut
     */
    public void disconnect(boolean isLoggingOut) {
        disconnect(isLoggingOut, false);
    }

    /**
     * Disconnection
     *
     * @param isLoggingOut
     * @param internalDisconnect
     */
    public void disconnect(boolean isLoggingOut, boolean internalDisconnect) {
        try {
            //If not disconnecting and connection is valid, launch closing procedure
            if ((!getDisconnectingIsInProgress() && isConnected()) || internalDisconnect) {
                //Send ACTION_DISCONNECT
                String audioUserId = VisionConferenceController.getInstance().getMyAudioUserId();
                // Without an audio user id, no ACTION_DISCONNECT is sent, but local teardown still
                // runs.
                if (audioUserId != null)
                    VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_DISCONNECT, audioUserId);

                //Stop proximity sensor in case of interrupted phone call
                VisionSensorsController.getInstance().uninitializeProximitySensor();

                // ON_BEGIN is raised before teardown starts; the matching ON_END is raised from
                // shutdownCallback.
                MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.CONNECTION_STATE_DISCONNECTED_ON_BEGIN);

                closeServersConnection(isLoggingOut);

            }
            // An internal disconnect finishes the shutdown here directly, even when the teardown
            // above was skipped, without waiting for the disconnect web method.
            if (internalDisconnect) {
                shutdownCallback(MainServiceController.getInstance().getServiceInstance());
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so callers never see a failed disconnect.
            Log.e(TAG, "" + e);
        }
    }

    //Synchronization object for the connection state
    private final String mConnectionStateToken = "mConnectionStateToken";
    private boolean mLoginSucceeded = false;
    //Boolean indicating a disconnection is in progress
    private boolean mDisconnectingInProgress = false;
    private boolean mWebRTCReconnectionInProgress = false;
    private boolean mDisconnectAll = false;
    private boolean mConnectAttemptWhileDisconnectionNotEnded = false;
    private boolean mCancelledLogin = false;

    /**
     * Internal disconnection method
     * Frees all resources
     */
    void closeServersConnection(boolean isLoggingOut) {
        Log.d(TAG, "closeServersConnection called");

        //Do not launch if currently disconnecting
        boolean isDisconnecting;
        // Test-and-set under the connection lock so only one caller runs the teardown below. The
        // flag stays true until shutdownCallback clears it, so repeated disconnects in between are
        // no-ops.
        synchronized (mConnectionStateToken) {
            isDisconnecting = mDisconnectingInProgress;
            if (!mDisconnectingInProgress)
                mDisconnectingInProgress = true;
        }

        if (!isDisconnecting) {
            // Screen sharing is stopped only on Android 5.0 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //Android 5.0 and more
                Log.d(TAG, "[SHARING]closeServersConnection");
                ScreenSharingController.getInstance().stopSharing(false);
            }

            if (VisionAppShareController.getInstance().isRunning()) {
                VisionAppShareController.getInstance().stopAppShare();
            }


            VisionStreamingController.getInstance().stop();

            MainServiceController.getInstance().raiseEvent(InternalMessage.MAIN_ACTIVITY_FINISHED, null);

            ///////////////// Disconnection procedure. Common to phone and tablet ///////////////

            if (!isLoggingOut) {
                Log.d(TAG, "Cancel reconnection in progress if normal disconnection occurs during reconnection");
                mWebRTCReconnectionInProgress = false;
            }

            // Disposing the peer connection leads to onWebRtcDisposedPreCall, which calls shutdown
            // once streaming and app share have also stopped; shutdownCallback then ends the
            // sequence.
            WebRTCController.getInstance().disposePeerConnection(isLoggingOut, false);
        }
    }

    /**
     * Shutdown callback
     *
     * @param context
     */
    private void shutdownCallback(Context context) {
        Log.d(TAG, "shutdown callback called");

        CommonUrlRequests.shutdown();

        //Update video conference
        VisionConference conference = VisionConferenceController.getInstance().getConference();
        if (conference != null) {
            conference.cleanInstance();
            conference.setIsConnected(false);
            ConnectionController.getInstance().setIsConnected(false);
        }

        Log.d(TAG, "Send event CONNECTION_STATE_DISCONNECTED_ON_END");
        //Raise event telling the disconnection has ended
        MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.CONNECTION_STATE_DISCONNECTED_ON_END);

        //Retrieve connection state.
        //If during a connection attempt, the connection should be launched at the end of the disconnection sequence
        boolean shouldReconnect = false;

        // Clear the disconnecting flag and decide on a restart under one lock, so a concurrent
        // isRevertingConnection either records its attempt before this point or connects directly
        // afterwards. The login itself is started outside the lock.
        synchronized (mConnectionStateToken) {
            Log.d(TAG, "shutdownCallback --> mDisconnectingInProgress = false, mConnectAttemptWhileDisconnectionNotEnded=" + mConnectAttemptWhileDisconnectionNotEnded + ", mCancelledLogin=" + mCancelledLogin);
            mDisconnectingInProgress = false;

            // A restart happens only when an attempt was recorded during the disconnection and the
            // login was not cancelled. Both login flags are reset whatever the outcome.
            if (mConnectAttemptWhileDisconnectionNotEnded && !mCancelledLogin) {
                mConnectAttemptWhileDisconnectionNotEnded = false;
                shouldReconnect = true;

                // A restart that follows a lost WebRTC connection is flagged as a reconnection.
                if (WebRTCController.getInstance().isConnectionLost()) {
                    //Mark the reconnection as in progress when restarting after a lost connection
                    mWebRTCReconnectionInProgress = true;
                }
            }
            mCancelledLogin = false;
            mLoginSucceeded = false;
        }

        Runnable login = mAfterDisconnection;
        mAfterDisconnection = null;
        if (login != null) {
            login.run();
        }

        if (shouldReconnect) {
            Log.d(TAG, "Restart connection after disconnection");
            // The server URL is read from preferences at restart time; it is not part of the
            // recorded parameters.
            String url = SharedPreferencesController.getInstance().getServerUrl(MainServiceController.getInstance().getServiceInstance());
            ConnectionController.getInstance().loginAttempt(url, mConnectUserName, mConnectWebLogin, mConnectPinCode, mConnectOTMCode, mConnectModerator, false,
                    mConnectSaveSettings, true);
        }
    }

    /**
     * User is disconnecting all users
     */
    public void disconnectAll() {
        // Set before the wildcard disconnect so the lost-server event caused by our own
        // disconnection does not trigger a reconnect.
        mDisconnectAll = true;
        // "*" targets all users. The action success and failure handlers match on "*" to also tear
        // down this device's connection.
        VisionServerCommandsHelper.disconnectUser("*");
    }

    //Shutdown flag
    private boolean mShutdownCalled = false;

    /**
     * Shutdown method
     *
     * @param context
     */
    private void shutdown(Context context) {
        Log.d(TAG, "XXX shutdown called");

        // Runs at most once until reInitShutdownCalled resets the flag, which VisionLaunchTask
        // does after a conference is created.
        if (mShutdownCalled)
            return;

        mShutdownCalled = true;

        // When the network is up, shutdownCallback is deferred to the web method result event;
        // onEventReceived calls it on both success and failure, so teardown always completes.
        if (VisionNetworkController.getInstance().isConnected(context)) {
            VisionWebServicesController.getInstance().callWebMethod(VisionWebServicesController.WebMethodName.WEBMETHODNAME_DISCONNECT_VISION);   //The web method result event launches the callback
        } else
            shutdownCallback(context);    //If cannot signal, launch callback manually
    }

    /**
     * Reconnection attempt
     */
    private void reconnect() {

        //Clean resources, sessionIsOver
        closeServersConnection(true);
        VisionStreamingController.getInstance().sessionIsOver();

        //Retrieve video conference and update states
        VisionConference videoConference = VisionConferenceController.getInstance().getConference();
        if (videoConference != null) {
            videoConference.cleanInstance();
            videoConference.setIsConnected(false);
            ConnectionController.getInstance().setIsConnected(false);
        }

        //Login. In case of admin, no more user name
        Settings settings = SettingsController.getInstance().settings;
        // A moderator logs in again with an empty user name.
        String userName = settings.moderator ? "" : settings.userName;
        // closeServersConnection has just left mDisconnectingInProgress set, so this call normally
        // queues the login, and shutdownCallback starts it once teardown ends.
        isRevertingConnection(userName, settings.loginResponse.ConferenceRef, settings.loginResponse.PinCode, settings.loginResponse.OTMCode, settings.moderator, settings.saveSettings);
    }

    /**
     * A login to another conference (a link) while in this one: this one is left first, as Leave
     * leaves it, and the login runs once the disconnection ended (shutdownCallback). True when it
     * waits.
     */
    public boolean isRevertingConnection(Runnable login) {
        if (!isConnected()) {
            return false;
        }
        mAfterDisconnection = login;
        disconnect(false);
        return true;
    }

    private Runnable mAfterDisconnection = null;

    //Connection parameters recorded for the restart after disconnection
    private String mConnectUserName;
    private String mConnectWebLogin;
    private String mConnectPinCode;
    private String mConnectOTMCode;
    private boolean mConnectModerator;
    private boolean mConnectSaveSettings;

    /**
     * Return whether the connection is reverting or not
     *
     * @param userName
     * @return
     */
    public boolean isRevertingConnection(String userName, String webLogin, String pinCode, String OTMCode, boolean moderator, boolean saveSettings) {
        // Returns true when the caller must not connect now: the parameters are stored and
        // replayed by shutdownCallback. A later call during the same disconnection overwrites the
        // earlier parameters. Returns false when no disconnection is pending.
        synchronized (mConnectionStateToken) {
            //If a disconnection is in progress, wait for disconnection to end to open new connection
            if (mDisconnectingInProgress) {
                Log.d(TAG, "Trying to connect while previous disconnection has not ended yet");
                mConnectAttemptWhileDisconnectionNotEnded = true;
                mLoginSucceeded = false;
                mCancelledLogin = false;

                //Record connection parameters
                mConnectUserName = userName;
                mConnectWebLogin = webLogin;
                mConnectPinCode = pinCode;
                mConnectOTMCode = OTMCode;
                mConnectModerator = moderator;
                mConnectSaveSettings = saveSettings;

                return true;
            }
        }
        return false;
    }

    /**
     * StreamingController event on streaming start
     * Marks streaming as running
     *
     * @param bundle
     */
    @Override
    public void onStreamingStart(Bundle bundle) {
        Log.d(TAG, "XXX onStreamingStart called");
        synchronized (mAllServersClosedToken) {
            mStreamingIsRunning = true;
        }
    }

    @Override
    public void handleCommandFromService(MainService service, MainServiceCommands commandCode, Object obj1, int arg1, int arg2) {

    }

    /**
     * StreamingController event on streaming stop
     *
     * @param service
     * @param bundle
     */
    @Override
    public void onStreamingStopPreCall(MainService service, Bundle bundle) {

        Log.d(TAG, "XXX onStreamingStopPreCall called");

        //Call shutdown procedure if necessary
        boolean shutdownCall;
        synchronized (mAllServersClosedToken) {
            mStreamingIsRunning = false;
            // Shutdown starts only when the last of streaming, app share and WebRTC stops. For
            // example, if WebRTC is disposed first while streaming still runs, nothing happens;
            // the later streaming stop triggers the shutdown.
            shutdownCall = !mAppshareIsRunning && !mWebRTCRunning;
        }

        if (shutdownCall)
            shutdown(service);

    }

    @Override
    public void onStreamingStop(Bundle bundle) {
        //Unused
    }

    @Override
    public void onStreamingRefresh(Bundle bundle) {
        //Unused
    }

    /**
     * StreamingController event used when streaming runs in waitReconnection mode to request a reconnection
     *
     * @param bundle
     */
    @Override
    public void onStreamingRequestReconnectionPreCall(MainService service, Bundle bundle) {
        Log.d(TAG, "onStreamingRequestReconnectionPreCall called");
        MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.CONNECTION_STATE_ON_RESUMED_CONNECTION);

        // The bundle must carry connectionServerLost; a missing value fails the unboxing cast, and
        // the exception propagates to the caller.
        boolean connectionServerLost = (boolean) bundle.get("connectionServerLost");
        //Call reconnection if necessary (ignore event if we wanted to disconnect and it is because we have closed the connection that we lost the server connection and got this event)
        if (connectionServerLost && !mDisconnectAll) {
            // Reconnect only when the server connection was lost and not after a disconnect-all
            // issued by this user.
            reconnect();
            mDisconnectAll = false;
        }
    }

    @Override
    public void onStreamingRequestReconnection(Bundle bundle) {
        //Unused
    }

    /**
     * StreamingController event used when streaming runs in waitReconnection mode to wait for the server to restart session
     *
     * @param service the calling service
     * @param bundle
     */
    @Override
    public void onStreamingWaitReconnectionPreCall(MainService service, Bundle bundle) {
        //Notify the lost connection
        MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.CONNECTION_STATE_ON_LOST_CONNECTION);

        //Display connection lost popup
        Log.d(TAG, "onStreamingWaitReconnectionPreCall called, displaying connection lost popup");
        VisionPopupController.getInstance().displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST);
    }

    @Override
    public void onStreamingWaitReconnection(Bundle bundle) {
        //Unused
    }

    @Override
    public void onStreamingSessionIsOver(Bundle bundle) {
        //Unused
    }

    @Override
    public void onStreamingSessionIsOverPreCall(MainService service, Bundle bundle) {
        //Unused
    }

    @Override
    public void onStreamingStartPreCall(MainService service, Bundle bundle) {
        //Bound to onStreamingStart
    }

    @Override
    public void onStreamingRefreshPreCall(MainService service, Bundle bundle) {
        //Bound to onStreamingRefresh
    }

    //Synchronization object for the running states
    private final String mAllServersClosedToken = "mAllServersClosedToken";
    private boolean mWebRTCRunning = false;
    private boolean mStreamingIsRunning = false;
    private boolean mAppshareIsRunning = false;
    private boolean mKicked = false;

    /**
     * WebRTC event on connected
     *
     * @param service
     * @param bundle
     */
    @Override
    public void onWebRtcConnectedPreCall(MainService service, Bundle bundle) {
        synchronized (mAllServersClosedToken) {
            mWebRTCRunning = true;
            // A successful connection ends any WebRTC reconnection in progress.
            mWebRTCReconnectionInProgress = false;
        }
    }

    @Override
    public void onWebRtcConnected(Bundle bundle) {
        //Unused
    }

    @Override
    public void onWebRtcIceGatheringCompletePreCall(MainService service, Bundle bundle) {
        //Unused
    }

    @Override
    public void onWebRtcIceGatheringComplete(Bundle bundle) {
        //Unused
    }

    /**
     * WebRTC event on reconnected
     *
     * @param service
     * @param bundle
     */
    @Override
    public void onWebRtcReconnectedPreCall(MainService service, Bundle bundle) {
        synchronized (mAllServersClosedToken) {
            mWebRTCRunning = true;
            mWebRTCReconnectionInProgress = false;
        }
    }

    @Override
    public void onWebRtcReconnected(Bundle bundle) {
        //Unused
    }

    @Override
    public void onWebRtcDisconnectedPreCall(MainService service, Bundle bundle) {

    }

    @Override
    public void onWebRtcDisconnected(Bundle bundle) {

    }

    /**
     * WebRTC event on disposed
     * Cleaning resources
     *
     * @param service
     * @param bundle
     */
    @Override
    public void onWebRtcDisposedPreCall(MainService service, Bundle bundle) {
        Log.d(TAG, "XXX onWebRtcDisposedPreCall called");

        boolean shutdownCall;
        synchronized (mAllServersClosedToken) {
            mWebRTCRunning = false;
            mWebRTCReconnectionInProgress = false;
            // Same rule as in onStreamingStopPreCall: only the last running component to stop
            // triggers the shutdown.
            shutdownCall = !mAppshareIsRunning && !mStreamingIsRunning;
        }

        if (shutdownCall)
            shutdown(service);
    }

    @Override
    public void onWebRtcDisposed(Bundle bundle) {
        //Unused
    }

    @Override
    public void onWebRtcConnectionFailedPreCall(MainService service, Bundle bundle) {

    }

    @Override
    public void onWebRtcConnectionFailed(Bundle bundle) {

    }

    @Override
    public void onWebRtcReconnectionFailedPreCall(MainService service, Bundle bundle) {

    }

    @Override
    public void onWebRtcReconnectionFailed(Bundle bundle) {

    }

    @Override
    public void onWebRtcVideoStateChangedPreCall(MainService service, Bundle bundle) {

    }

    @Override
    public void onWebRtcVideoStateChanged(Bundle bundle) {

    }

    @Override
    public void onServerCommandActionOnSuccessPreCall(MainService service, Bundle bundle) {
        VisionServerCommandsController.ActionCode actionCode = VisionServerCommandsController.ActionCode.getActionCodeFromValue((int) bundle.get("actionCode"));

        switch (actionCode) {
            case ACTION_DISCONNECT:
                String param = (String) bundle.get("param");
                // On success the param is a String. On failure it arrives as an Object[] whose
                // first element holds the value.
                if (!TextUtils.isEmpty(param)) {
                    // Only the wildcard disconnect also closes this device's own connection;
                    // disconnecting a single user does not.
                    if (param.equals("*")) {
                        disconnect(false);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onServerCommandActionOnSuccess(Bundle bundle) {
        //Unused
    }

    @Override
    public void onServerCommandActionOnFailedPreCall(MainService service, Bundle bundle) {
        VisionServerCommandsController.ActionCode actionCode = VisionServerCommandsController.ActionCode.getActionCodeFromValue((int) bundle.get("actionCode"));

        switch (actionCode) {
            case ACTION_DISCONNECT:
                Object[] paramName = (Object[]) bundle.get("param");
                String dataName = paramName[0].toString();      //Expected param value behind
                if (!TextUtils.isEmpty(dataName)) {
                    if (dataName.equals("*")) {
                        // Our own session is closed even when the disconnect-all request fails.
                        disconnect(false);
                    }
                }
                break;

            default:
                break;

        }

    }

    @Override
    public void onServerCommandActionOnFailed(Bundle bundle) {
        //Unused
    }

    /**
     * Called when kicked
     * @param bReconnect
     */
    public void gotKicked(boolean bReconnect) {
        // The stored value is the reconnect flag passed in, not merely the fact of being kicked.
        mKicked = bReconnect;
    }

    /**
     * Whether was kicked
     * @return
     */
    public boolean wasKicked() {
        return mKicked;
    }

    public void reInitShutdownCalled() {
        mShutdownCalled = false;
    }

    /**
     * Called when the app receives a command of type calculate server permissions
     *
     * @param internalEvent the event of the internal message
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventReceived(InternalEvent internalEvent) {
        Log.d(TAG, "onEventReceived called: " + internalEvent.getType());

        try {
            // EventBus ASYNC mode delivers this on a background thread separate from the posting
            // thread, so blocking work is allowed here.
            Bundle extras = internalEvent.getBundle();

            switch (internalEvent.getType()) {
                case CALCULATE_PERMISSIONS:
                    //Retrieve the parameters
                    boolean isVision = extras.getBoolean("isVision");
                    String url = extras.getString("url");
                    String securityKey = extras.getString("securityKey");

                    //Check null  parameters
                    if (!isVision || TextUtils.isEmpty(url)) {
                        // Non-vision events and events without a URL are ignored. An empty
                        // security key is still accepted.
                        return;
                    }

                    // A new conference: a disconnection while away belongs to the one before
                    mKicked = false;
                    mDisconnectAll = false;
                    //Start the main service if necessary and begin loading conference things when possible
                    if (MainServiceController.getInstance().isServiceRunning()) {
                        (new VisionLaunchTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // When the service is not running, the task is handed to initController
                        // instead of being executed here.
                        MainServiceController.getInstance().initController(mContext, (new VisionLaunchTask()));
                    }

                    //Set server address and security key
                    VisionHttpClient.HTTP_CLIENT.setServerAddress(url);
                    VisionHttpClient.HTTP_CLIENT.setSecurityKey(securityKey);
                    VisionStreamingController.getInstance().setServerAddress(url);

                    // Vision conferences always use VOIP audio.
                    SettingsController.getInstance().settings.audioMode = Constants.AudioMode.VOIP;
                    break;

                case WEBMETHOD_CALLED_ON_SUCCESS:
                    VisionWebServicesController.WebMethodName webMethodOnSuccess = VisionWebServicesController.WebMethodName.getWebMethodNameFromValue((int) extras.get("webmethodName"));
                    switch (webMethodOnSuccess) {
                        //WebMethodDisconnectVision is successful
                        case WEBMETHODNAME_DISCONNECT_VISION:
                            // Success and failure of the disconnect web method both finish the
                            // shutdown.
                            shutdownCallback(MainServiceController.getInstance().getServiceInstance().getApplicationContext());
                            break;

                        default:
                            break;

                    }
                    break;

                case WEBMETHOD_CALLED_ON_FAILED:
                    VisionWebServicesController.WebMethodName webMethodOnFailed = VisionWebServicesController.WebMethodName.getWebMethodNameFromValue((int) extras.get("webmethodName"));
                    switch (webMethodOnFailed) {
                        //WebMethodDisconnectVision failed, finish the shutdown anyway
                        case WEBMETHODNAME_DISCONNECT_VISION:
                            shutdownCallback(MainServiceController.getInstance().getServiceInstance().getApplicationContext());
                            break;

                        default:
                            break;

                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            // Errors, including bad bundle casts, are logged only.
            Log.e(TAG, "XXX onEventReceived error: " + e);
        }

    }

    /**
     * Private task launching the vision conference
     */
    private class VisionLaunchTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            ANWDebug.log(TAG, "VisionLaunchTask called");

            VisionConferenceController.getInstance().createConference(MainServiceController.getInstance().getServiceInstance(), new Utils.Callback() {
                @Override
                public void execute(Object obj) {
                    // Read before start(): the first poll's answer clears the flag.
                    boolean sessionIsOver = VisionStreamingController.getInstance().isSessionIsOver();
                    VisionStreamingController.getInstance().start();
                    // Global video tweak mode is the inverse of the video right: enabled whenever
                    // vision video is not allowed.
                    SettingsController.getInstance().settings.globalVideoTweakMode = !RSPConferenceRights.isVisionVideoAllowed;
                    // After reconnect() has marked the session over, the peer connection is
                    // rebuilt and the conference is marked connected again.
                    if (sessionIsOver) {
                        Log.d(TAG, "SessionIsOver case");
                        WebRTCController.getInstance().initializePeerConnection();
                        VisionConferenceController.getInstance().getConference().setIsConnected(true);
                    } else if (SettingsController.getInstance().settings.loginFromLink && RSPConferenceRights.isVisionVideoAllowed) {
                        WebRTCController.getInstance().setLowConsumptionMode(false);
                    }
                    // Allows the next shutdown to run for this new conference.
                    reInitShutdownCalled();

                    VisionConferenceController.getInstance().sendAction_sendAck();

                    //Initialize proximity mode sensor
                    VisionSensorsController.getInstance().initializeProximitySensor();
                }

                @Override
                public void failed(Object obj, Throwable throwable) {
                    Log.e(TAG, "Failed to create conference!");
                }
            });

            // Both connected flags are set as soon as createConference returns; the failed
            // callback only logs, so these flags do not depend on its outcome.
            VisionConferenceController.getInstance().getConference().setIsConnected(true);
            ConnectionController.getInstance().setIsConnected(true);

            return null;
        }
    }
}
