/*
 * Lists the callbacks the vision service can raise. For each it gives the listener interface that
 * receives it (or none), the stem of the method name, and whether the pre-call takes an extra
 * object. Callers read these through the four getters. The names are plain strings, so the
 * compiler does not check them against the interfaces: renaming a listener method means editing
 * the matching string here too. The fields are private and are set only in the constructor, so
 * each constant keeps the values it was declared with.
 */
package com.sydabex.vision.service;

import com.sydabex.vision.service.eventListeners.IAppShareListener;
import com.sydabex.vision.service.eventListeners.IBackgroundManagerListener;
import com.sydabex.vision.service.eventListeners.IConferenceListener;
import com.sydabex.vision.service.eventListeners.IConnectionListener;
import com.sydabex.vision.service.eventListeners.IConnectionStateListener;
import com.sydabex.vision.service.eventListeners.IDialListener;
import com.sydabex.vision.service.eventListeners.IInvitationListener;
import com.sydabex.vision.service.eventListeners.IMainActivityListener;
import com.sydabex.vision.service.eventListeners.IMainServiceControllerListener;
import com.sydabex.vision.service.eventListeners.IMemoryListener;
import com.sydabex.vision.service.eventListeners.IPopupListener;
import com.sydabex.vision.service.eventListeners.ISensorsListener;
import com.sydabex.vision.service.eventListeners.IServerCommandsListener;
import com.sydabex.vision.service.eventListeners.IStreamingListener;
import com.sydabex.vision.service.eventListeners.ITelephonyListener;
import com.sydabex.vision.service.eventListeners.IUserListener;
import com.sydabex.vision.service.eventListeners.IVisionConferenceListener;
import com.sydabex.vision.service.eventListeners.IWebRtcListener;

/**
 * Each constant pairs a listener interface with the name of one of its methods, held as a plain
 * string: MainServiceController calls "method" on the UI thread and "method" + "PreCall" on the
 * raising thread. A constant with a null interface reaches no listener.
 */
public enum VisionMainServiceCallback {

    // Service management
    SERVICE_STARTED(IMainServiceControllerListener.class, "onStartService"),
    /**
     * The foreground start and stop callbacks are separate constants from plain service start and
     * stop. A listener that handles only onStartService is therefore not told when the service
     * enters or leaves the foreground.
     */
    SERVICE_START_FOREGROUND(IMainServiceControllerListener.class, "onStartForeground"),
    SERVICE_STOPPED(IMainServiceControllerListener.class, "onStopService"),
    SERVICE_STOP_FOREGROUND(IMainServiceControllerListener.class, "onStopForeground"),
    ERROR(IMainServiceControllerListener.class, "onError"),

    // Connection to server
    CONNECTION_ON_FAILURE(IConnectionListener.class, "onConnectionOnFailure"),

    // State of connection
    CONNECTION_STATE_ON_LOST_CONNECTION(IConnectionStateListener.class, "onConnectionStateOnLostConnection"),
    /**
     * Lost and resumed connection are a pair. Each one names its own method, so a listener has to
     * implement both to follow the connection going down and coming back.
     */
    CONNECTION_STATE_ON_RESUMED_CONNECTION(IConnectionStateListener.class, "onConnectionStateOnResumedConnection"),
    CONNECTION_STATE_DISCONNECTED_ON_BEGIN(IConnectionStateListener.class, "onConnectionStateDisconnectedOnBegin"),
    CONNECTION_STATE_DISCONNECTED_ON_END(IConnectionStateListener.class, "onConnectionStateDisconnectedOnEnd"),

    // Server Commands
    SERVER_COMMANDS_ACTION_ON_SUCCESS(IServerCommandsListener.class, "onServerCommandActionOnSuccess"),
    SERVER_COMMANDS_ACTION_ON_FAILED(IServerCommandsListener.class, "onServerCommandActionOnFailed"),

    // Streaming actions
    STREAMING_ON_START(IStreamingListener.class, "onStreamingStart"),
    STREAMING_ON_STOP(IStreamingListener.class, "onStreamingStop"),
    STREAMING_ON_REQUEST_RECONNECTION(IStreamingListener.class, "onStreamingRequestReconnection"),
    STREAMING_ON_WAIT_RECONNECTION(IStreamingListener.class, "onStreamingWaitReconnection"),
    STREAMING_ON_REFRESH(IStreamingListener.class, "onStreamingRefresh"),
    STREAMING_ON_SESSION_IS_OVER(IStreamingListener.class, "onStreamingSessionIsOver"),

    // Background manager events
    BACKGROUND_MANAGER_ON_FOREGROUND(IBackgroundManagerListener.class, "onBackgroundManagerOnForeground"),

    // Events about user/participants/conference
    USER_ON_PROPERTY_CHANGE(IUserListener.class, "onUserPropertyChange"),
    USER_UPDATED(IUserListener.class, "onUserUpdated"),
    CONFERENCE_CREATED(IConferenceListener.class, "onConferenceCreated"),
    PARTICIPANT_ADDED(IConferenceListener.class, "onParticipantAdded"),
    PARTICIPANT_LEAVE(IConferenceListener.class, "onParticipantLeave"),
    MERGE_USER(IConferenceListener.class, "onMergeUser"),
    PAIRING_CODE_UPDATED(IConferenceListener.class, "onPairingCodeUpdated"),
    CONFERENCE_MUTE_UPDATED(IConferenceListener.class, "onConferenceMuteUpdated"),
    CONFERENCE_LOCK_UPDATED(IConferenceListener.class, "onConferenceLockUpdated"),
    CONFERENCE_RECORDING_UPDATED(IConferenceListener.class, "onConferenceRecordingUpdated"),
    CONFERENCE_ONHOLD_UPDATED(IConferenceListener.class, "onConferenceOnHoldUpdated"),
    CONFERENCE_PROPERTY_CHANGE(IConferenceListener.class, "onConferenceOnPropertyChange"),
    VISION_CONFERENCE_START_HARD_PRIVACY_MODE(IVisionConferenceListener.class, "onVisionConferenceStartHardPrivacyMode"),
    VISION_CONFERENCE_STOP_HARD_PRIVACY_MODE(IVisionConferenceListener.class, "onVisionConferenceStopHardPrivacyMode"),

    // Dial Manager (IDialListener has no dial order methods: these reach no listener)
    DIAL_CALL_ME_IN_PROGRESS(IDialListener.class, "onDialOnCallMeInProgress"),
    DIAL_CALL_ME_CANCELLED(IDialListener.class, "onDialOnCallMeCancelled"),
    DIAL_CALL_ME_SUCCESS(IDialListener.class, "onDialOnCallMeSuccess"),
    /**
     * The two-argument constructor stores the method name even when the interface is null. So
     * getMethod and getPreCallMethod still return strings for these three constants, the same as
     * for any other.
     */
    DIAL_ORDER_IN_PROGRESS(null, "onDialOnDialOrderInProgress"),
    DIAL_ORDER_FAILED(null, "onDialOnDialOrderFailed"),
    DIAL_ORDER_SUCCESS(null, "onDialOnDialOrderSuccess"),
    DIAL_PAIRING_DONE(IDialListener.class, "onDialPairingDone"),

    // Main activity
    MAIN_ACTIVITY_TOGGLE_CHANGE_MODE_CALLBACK(IMainActivityListener.class, "onChangeModeCallback"),
    MAIN_ACTIVITY_TOGGLE_CHANGE_MODE_SCROLL_CALLBACK(IMainActivityListener.class, "onChangeModeScrollCallback"),
    MAIN_ACTIVITY_INIT_CAMERA_ERROR_CALLBACK(IMainActivityListener.class, "onInitCameraErrorCallback"),
    MAIN_ACTIVITY_DIALOG_OPENED(IMainActivityListener.class, "onMainActivityDialogOpened"),
    MAIN_ACTIVITY_DIALOG_CLOSED(IMainActivityListener.class, "onMainActivityDialogClosed"),
    MAIN_ACTIVITY_ASK_OPEN_CLOSE_LOW_CONSUMPTION_CONFIRM(IMainActivityListener.class, "onAskOpenCloseLowConsumptionConfirmCallback"),
    MAIN_ACTIVITY_ASK_CLOSE_CHAT_CALLBACK(IMainActivityListener.class, "onAskCloseChatCallback"),
    MAIN_ACTIVITY_ASK_OPEN_CHAT_CALLBACK(IMainActivityListener.class, "onAskOpenChatCallback"),
    MAIN_ACTIVITY_ASK_DISCONNECTION_CALLBACK(IMainActivityListener.class, "onAskDisconnectionCallback"),
    MAIN_ACTIVITY_TOGGLE_PARTICIPANTS_VIEW_CALLBACK(IMainActivityListener.class, "onToggleParticipantsViewCallback"),
    MAIN_ACTIVITY_LOW_CONSUMPTION_MODE_CHANGED(IMainActivityListener.class, "onLowConsumptionModeChanged"),

    // AppShare
    APPSHARE_STARTED(IAppShareListener.class, "onAppShareStarted"),
    APPSHARE_STOPPED(IAppShareListener.class, "onAppShareStopped"),
    /**
     * The pre-call of this one also gets the frame object raised with it.
     */
    APPSHARE_UPDATE_VIEW(IAppShareListener.class, "onAppShareUpdateView", true),
    /**
     * This constant is built with the two-argument constructor, so haveObjectParameter is false.
     * Unlike APPSHARE_UPDATE_VIEW above, its pre-call receives no object.
     */
    APPSHARE_UPDATE_CURSOR_ONLY(IAppShareListener.class, "onAppShareUpdateCursorOnly"),

    // WEBMETHOD CALLED
    WEBMETHOD_CALLED_ON_FAILED(null, "onWebMethodCalledOnFailed"),

    // Memory Listener
    OUT_OF_MEMORY(IMemoryListener.class, "onOutOfMemory"),

    // Network
    NETWORK_AVAILABLE(null, "onNetworkAvailable"),
    /**
     * Like NETWORK_AVAILABLE this has a null interface, so getmInterfaceType returns null for it.
     * Any code that uses the interface type has to check for null first.
     */
    NETWORK_UNAVAILABLE(null, "onNetworkUnavailable"),

    // Sensors Listener
    SENSORS_ACCELEROMETER(ISensorsListener.class, "onSensorsAccelerometer"),
    SENSORS_PROXIMITY_LOCK_SCREEN(ISensorsListener.class, "onSensorsProximityLockScreen"),
    SENSORS_PROXIMITY_UNLOCK_SCREEN(ISensorsListener.class, "onSensorsProximityUnlockScreen"),

    // Telephony state
    TELEPHONY_STATE_CHANGE(ITelephonyListener.class, "onTelephonyStateChange"),

    // Popup
    POPUP_DISPLAY_GLOBAL_MESSAGE(IPopupListener.class, "onPopupDisplayGlobalMessage"),
    POPUP_CLOSE_GLOBAL_MESSAGE(IPopupListener.class, "onPopupCloseGlobalMessage"),
    POPUP_CALLBACK_GLOBAL_POPUP(IPopupListener.class, "onPopupCallbackGlobalPopup"),

    // Invitation
    INVITATION_MAIL_READY(IInvitationListener.class, "onInvitationMailReady"),
    INVITATION_LINK_READY(IInvitationListener.class, "onInvitationLinkReady"),

    // WebRTC
    WEBRTC_ICE_GATHERING_COMPLETE(IWebRtcListener.class, "onWebRtcIceGatheringComplete"),
    WEBRTC_CONNECTED(IWebRtcListener.class, "onWebRtcConnected"),
    WEBRTC_DISCONNECTED(IWebRtcListener.class, "onWebRtcDisconnected"),
    WEBRTC_RECONNECTED(IWebRtcListener.class, "onWebRtcReconnected"),
    WEBRTC_DISPOSED(IWebRtcListener.class, "onWebRtcDisposed"),
    WEBRTC_RECONNECTION_FAILED(IWebRtcListener.class, "onWebRtcReconnectionFailed"),
    WEBRTC_CONNECTION_FAILED(IWebRtcListener.class, "onWebRtcConnectionFailed"),
    /**
     * The semicolon closes the constant list, so new constants go before it. Each new string must
     * match its interface's method name exactly, and a matching method with the PreCall suffix
     * must also exist.
     */
    WEBRTC_VIDEOSTATE_CHANGED(IWebRtcListener.class, "onWebRtcVideoStateChanged");

    /**
     * This defaults to false. Among the declared constants, only APPSHARE_UPDATE_VIEW passes true
     * through the three-argument constructor.
     */
    private boolean mHaveObjectParameter = false;
    /**
     * The bound on IMainServiceListenerBase means a constant can name only an interface of that
     * family, or null.
     */
    private Class<? extends IMainServiceListenerBase> mInterfaceType;

    /**
     * This is the stem shared by both calls. The UI-thread call uses it unchanged, and the
     * pre-call appends the suffix to it.
     */
    private String mMethod;

    VisionMainServiceCallback(Class<? extends IMainServiceListenerBase> interView, String method) {
        // This delegates with false, so every constant declared without a third argument reports
        // no object parameter.
        this(interView, method, false);
    }

    VisionMainServiceCallback(Class<? extends IMainServiceListenerBase> interView, String method, boolean withObjectParameter) {
        // There is no setter and no other assignment, so these three values are fixed for the life
        // of the process.
        mInterfaceType = interView;
        mMethod = method;
        mHaveObjectParameter = withObjectParameter;
    }

    /**
     * For example "onAppShareUpdateView" gives "onAppShareUpdateViewPreCall".
     */
    public String getPreCallMethod() {
        // Each call builds a new string. Callers that compare the result against other names
        // should use equals, not ==.
        return mMethod + "PreCall";
    }

    public String getMethod() {
        // This returns the bare stem without any suffix, for example "onWebRtcConnected" for
        // WEBRTC_CONNECTED.
        return mMethod;
    }

    public boolean haveObjectParameter() {
        // This tells the caller whether the pre-call takes the raised object as an argument. A
        // method looked up or invoked with the wrong number of arguments would not match the
        // interface.
        return mHaveObjectParameter;
    }

    /**
     * May return null for constants declared without an interface.
     */
    public Class<? extends IMainServiceListenerBase> getmInterfaceType() {
        return mInterfaceType;
    }
}
