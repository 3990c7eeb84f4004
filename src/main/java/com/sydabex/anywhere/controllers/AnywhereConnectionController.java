package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWIPCall;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IServerCommandsListener;
import com.sydabex.anywhere.service.eventListeners.IStreamingListener;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.Settings;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.util.ANWDebug;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Responsible for loading / shutting down the connection to an anywhere conference: once the
 * login screens post LOGIN_ON_SUCCESS of a conference that is not vision, it starts anywhere's
 * main service, loads the rights, creates the conference, starts the event stream and posts
 * CONNECTION_ON_SUCCESS; a disconnection stops the stream, tells the server and cleans up.
 */
public class AnywhereConnectionController implements IControllerUsedByMainService, IStreamingListener, IServerCommandsListener {

    private static final String TAG = "AnywhereConnectionController";

    private Context mContext;

    private static class LazyHolder {
        static final AnywhereConnectionController INSTANCE = new AnywhereConnectionController();
    }

    public static AnywhereConnectionController getInstance() {
        AnywhereConnectionController instance = LazyHolder.INSTANCE;
        instance.checkServiceListener();
        return instance;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    private boolean mServiceListenerLoaded = false;

    private void checkServiceListener() {
        if (!mServiceListenerLoaded) {
            mServiceListenerLoaded = true;
            MainServiceController.getInstance().addServiceListener(this);
        }
    }

    // Synchronization object for the connection state
    private final String mConnectionStateToken = "mConnectionStateToken";
    private boolean mDisconnectingInProgress = false;
    private boolean mCancelledLogin = false;
    private boolean mShutdownCalled = false;
    private boolean mKicked = false;
    private boolean mSessionIsOver = false;
    // The audio user whose hang-up a leave waits for before it stops the stream
    private String mHangUpAudioUserId = null;
    // What waits for the end of the disconnection: a link's login to another conference
    private Runnable mAfterDisconnection = null;

    public boolean getDisconnectingIsInProgress() {
        synchronized (mConnectionStateToken) {
            return mDisconnectingInProgress;
        }
    }

    public boolean isConnected() {
        ANWConference conference = ANWConferenceController.getInstance().getConference();
        return conference != null && conference.isConnected();
    }

    public void disconnect(boolean isLoggingOut) {
        disconnect(isLoggingOut, false);
    }

    /**
     * A login to another conference (a link) while in this one: this one is left first, in its own
     * session, and the login runs once the disconnection ended (shutdownCallback). True when it waits.
     */
    public boolean isRevertingConnection(Runnable login) {
        if (!isConnected()) {
            return false;
        }
        mAfterDisconnection = login;
        disconnect(false);
        return true;
    }

    /**
     * Leaves the conference: my phone is hung up, the stream stops (once the hang-up has answered,
     * as the shutdown that follows cancels the requests under way), and once it has stopped the
     * server is told (DisconnectWebEngine) and everything is cleaned. An internal disconnection
     * (the session is over, or the login was cancelled) cleans up at once.
     */
    public void disconnect(boolean isLoggingOut, boolean internalDisconnect) {
        try {
            if ((!getDisconnectingIsInProgress() && isConnected()) || internalDisconnect) {
                String audioUserId = ANWConferenceController.getInstance().getMyAudioUserId();
                if (audioUserId != null) {
                    mHangUpAudioUserId = internalDisconnect ? null : audioUserId;
                    ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_DISCONNECT, audioUserId);
                }
                ANWSensorsController.getInstance().uninitializeProximitySensor();
                MainServiceController.getInstance().getServiceInstance().raiseEvent(ANWMainServiceCallback.CONNECTION_STATE_DISCONNECTED_ON_BEGIN);
                if (audioUserId == null || internalDisconnect) {
                    closeServersConnection();
                }
            }
            if (internalDisconnect) {
                shutdownCallback();
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * The answer (or failure) of an action 7 on this user: the hang-up of my leave lets it go on.
     */
    private void hangUpAnswered(Object audioUserId) {
        if (audioUserId != null && audioUserId.equals(mHangUpAudioUserId)) {
            mHangUpAudioUserId = null;
            closeServersConnection();
        }
    }

    private void closeServersConnection() {
        boolean isDisconnecting;
        synchronized (mConnectionStateToken) {
            isDisconnecting = mDisconnectingInProgress;
            mDisconnectingInProgress = true;
        }
        if (!isDisconnecting) {
            if (ANWAppShareController.getInstance().isRunning()) {
                ANWAppShareController.getInstance().stopAppShare();
            }
            if (ANWIPCall.getInstance().GetVoipCallState() != ANWIPCall.VoIPCallState.DISCONNECTED) {
                ANWConference.getInstance().disconnectVoipCall();
            }
            // Its STREAMING_ON_STOP leads to the shutdown
            ANWStreamingController.getInstance().stop();
        }
    }

    /**
     * Tells the server once that I leave; its answer (or no network) ends the disconnection.
     */
    private void shutdown(Context context) {
        if (mShutdownCalled) {
            return;
        }
        mShutdownCalled = true;
        if (ANWNetworkController.getInstance().isConnected(context)) {
            ANWWebServicesController.getInstance().callWebMethod(ANWWebServicesController.WebMethodName.WEBMETHODNAME_DISCONNECT_ANYWHERE);
        } else {
            shutdownCallback();
        }
    }

    private void shutdownCallback() {
        Log.d(TAG, "shutdown callback called");
        CommonUrlRequests.shutdown();
        ANWConference conference = ANWConferenceController.getInstance().getConference();
        if (conference != null) {
            conference.cleanInstance();
            conference.setIsConnected(false);
        }
        ConnectionController.getInstance().setIsConnected(false);
        synchronized (mConnectionStateToken) {
            mDisconnectingInProgress = false;
            mCancelledLogin = false;
        }
        MainService service = MainServiceController.getInstance().getServiceInstance();
        if (service != null) {
            service.raiseEvent(ANWMainServiceCallback.CONNECTION_STATE_DISCONNECTED_ON_END);
        }
        Runnable login = mAfterDisconnection;
        mAfterDisconnection = null;
        if (login != null) {
            login.run();
        }
    }

    public void gotKicked(boolean kicked) {
        mKicked = kicked;
    }

    public boolean wasKicked() {
        return mKicked;
    }

    /**
     * Set when the server ended my session (closesession) while I was not leaving.
     */
    public void setSessionIsOver(boolean sessionIsOver) {
        mSessionIsOver = sessionIsOver;
    }

    public boolean wasSessionOver() {
        return mSessionIsOver;
    }

    @Override
    public void handleCommandFromService(MainService service, MainServiceCommands commandCode, Object obj1, int arg1, int arg2) {
    }

    /**
     * The events of the login and of the disconnection, on the common event bus.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventReceived(InternalEvent internalEvent) {
        try {
            Bundle extras = internalEvent.getBundle();
            switch (internalEvent.getType()) {
                case LOGIN_ON_SUCCESS:
                    if (extras != null && extras.getBoolean("isVision")) {
                        return;
                    }
                    Settings settings = SettingsController.getInstance().settings;
                    synchronized (mConnectionStateToken) {
                        mCancelledLogin = false;
                    }
                    mKicked = false;
                    mSessionIsOver = false;
                    ANWHttpClient.HTTP_CLIENT.setServerAddress(settings.urlServer);
                    ANWHttpClient.HTTP_CLIENT.setSecurityKey(settings.loginResponse.SecurityKey);
                    if (MainServiceController.getInstance().isServiceRunning()) {
                        new AnywhereLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        MainServiceController.getInstance().initController(mContext, new AnywhereLaunchTask());
                    }
                    break;

                case CANCEL_LOGIN_IN_PROGRESS:
                    synchronized (mConnectionStateToken) {
                        mCancelledLogin = true;
                    }
                    if (isConnected()) {
                        disconnect(false, true);
                    }
                    break;

                case DISCONNECT:
                    if (!ConnectionController.getInstance().isVision()) {
                        disconnect(extras.getBoolean("connectionLost"), extras.getBoolean("force"));
                    }
                    break;

                case WEBMETHOD_CALLED_ON_SUCCESS:
                case WEBMETHOD_CALLED_ON_FAILED:
                    // The server heard me leave, or cannot be told: the disconnection ends here
                    if (ANWWebServicesController.WebMethodName.getWebMethodNameFromValue((int) extras.get("webmethodName"))
                            == ANWWebServicesController.WebMethodName.WEBMETHODNAME_DISCONNECT_ANYWHERE) {
                        shutdownCallback();
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "onEventReceived error: " + e);
        }
    }

    /**
     * Creates the conference on the service's side, then starts the stream and tells the login
     * screens, unless the login was cancelled meanwhile.
     */
    private class AnywhereLaunchTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            ANWDebug.log(TAG, "AnywhereLaunchTask called");
            final MainService service = MainServiceController.getInstance().getServiceInstance();
            ANWConferenceController.getInstance().createConference(service, new Utils.Callback() {
                @Override
                public void execute(Object obj) {
                    boolean cancelled;
                    synchronized (mConnectionStateToken) {
                        cancelled = mCancelledLogin;
                    }
                    if (cancelled) {
                        disconnect(false, true);
                        return;
                    }
                    mShutdownCalled = false;
                    ANWStreamingController.getInstance().initialization();
                    ANWStreamingController.getInstance().start();
                    ANWSensorsController.getInstance().initializeProximitySensor();
                    ANWConference.getInstance().setIsConnected(true);
                    ConnectionController.getInstance().setIsConnected(true);
                    com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance()
                            .postEventBus(com.sydabex.common.models.InternalMessage.CONNECTION_ON_SUCCESS, new Bundle());
                }

                @Override
                public void failed(Object obj, Throwable throwable) {
                    Log.e(TAG, "Failed to create conference!");
                    // The login screens hear it: a cancelled login shows no popup
                    Bundle bundle = new Bundle();
                    synchronized (mConnectionStateToken) {
                        bundle.putSerializable("cancelledLogin", mCancelledLogin);
                    }
                    disconnect(false, true);
                    com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance()
                            .raiseEvent(com.sydabex.common.service.MainServiceCallback.CONNECTION_ON_FAILURE, bundle);
                }
            });
            return null;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Stream events
    // ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStreamingStopPreCall(MainService service, Bundle bundle) {
        // The stream stops only on a disconnection
        if (getDisconnectingIsInProgress()) {
            shutdown(service);
        }
    }

    @Override
    public void onStreamingStop(Bundle bundle) {
    }

    @Override
    public void onStreamingWaitReconnectionPreCall(MainService service, Bundle bundle) {
        service.raiseEvent(ANWMainServiceCallback.CONNECTION_STATE_ON_LOST_CONNECTION);
        ANWPopupController.getInstance().displayGlobalPopup(ANWPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST);
    }

    @Override
    public void onStreamingWaitReconnection(Bundle bundle) {
    }

    @Override
    public void onStreamingRequestReconnectionPreCall(MainService service, Bundle bundle) {
        service.raiseEvent(ANWMainServiceCallback.CONNECTION_STATE_ON_RESUMED_CONNECTION);
    }

    @Override
    public void onStreamingRequestReconnection(Bundle bundle) {
    }

    /**
     * The server ended my session (kicked, or the conference ended): leave it here too.
     */
    @Override
    public void onStreamingSessionIsOverPreCall(MainService service, Bundle bundle) {
        if (!getDisconnectingIsInProgress()) {
            setSessionIsOver(true);
            disconnect(false, true);
        }
    }

    @Override
    public void onStreamingSessionIsOver(Bundle bundle) {
    }

    @Override
    public void onStreamingStartPreCall(MainService service, Bundle bundle) {
    }

    @Override
    public void onStreamingStart(Bundle bundle) {
    }

    @Override
    public void onStreamingRefreshPreCall(MainService service, Bundle bundle) {
    }

    @Override
    public void onStreamingRefresh(Bundle bundle) {
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Server command events
    // ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Disconnecting everyone ("*") also ends my own connection; the hang-up of my leave lets it go on.
     */
    @Override
    public void onServerCommandActionOnSuccessPreCall(MainService service, Bundle bundle) {
        if (ANWServerCommandsController.ActionCode.getActionCodeFromValue((int) bundle.get("actionCode")) == ANWServerCommandsController.ActionCode.ACTION_DISCONNECT
                && "*".equals(bundle.get("param"))) {
            disconnect(false);
        } else if (ANWServerCommandsController.ActionCode.getActionCodeFromValue((int) bundle.get("actionCode")) == ANWServerCommandsController.ActionCode.ACTION_DISCONNECT) {
            hangUpAnswered(bundle.get("param"));
        }
    }

    @Override
    public void onServerCommandActionOnSuccess(Bundle bundle) {
    }

    /**
     * Even when disconnecting everyone, or the hang-up of my leave, fails, my own connection ends.
     */
    @Override
    public void onServerCommandActionOnFailedPreCall(MainService service, Bundle bundle) {
        Object[] params = (Object[]) bundle.get("param");
        if (ANWServerCommandsController.ActionCode.getActionCodeFromValue((int) bundle.get("actionCode")) == ANWServerCommandsController.ActionCode.ACTION_DISCONNECT
                && params != null && params.length > 0 && "*".equals(params[0])) {
            disconnect(false);
        } else if (ANWServerCommandsController.ActionCode.getActionCodeFromValue((int) bundle.get("actionCode")) == ANWServerCommandsController.ActionCode.ACTION_DISCONNECT
                && params != null && params.length > 0) {
            hangUpAnswered(params[0]);
        }
    }

    @Override
    public void onServerCommandActionOnFailed(Bundle bundle) {
    }
}
