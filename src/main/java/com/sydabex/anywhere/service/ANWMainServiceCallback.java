/*
 * Lists the events the main service can report, tying each one to the listener interface that
 * receives it and to the name of the method to call there. A caller reads these through
 * getmInterfaceType, getMethod, getPreCallMethod and haveObjectParameter. Each method is named as
 * text, so the compiler does not check that it exists on the interface. A few entries have no
 * interface type, and two of them carry a flag for an extra object parameter.
 */
package com.sydabex.anywhere.service;

import com.sydabex.anywhere.service.eventListeners.IAppShareListener;
import com.sydabex.anywhere.service.eventListeners.IBackgroundManagerListener;
import com.sydabex.anywhere.service.eventListeners.IConferenceListener;
import com.sydabex.anywhere.service.eventListeners.IConnectionListener;
import com.sydabex.anywhere.service.eventListeners.IConnectionStateListener;
import com.sydabex.anywhere.service.eventListeners.IDialListener;
import com.sydabex.anywhere.service.eventListeners.IInvitationListener;
import com.sydabex.anywhere.service.eventListeners.IMainServiceControllerListener;
import com.sydabex.anywhere.service.eventListeners.IMemoryListener;
import com.sydabex.anywhere.service.eventListeners.IPopupListener;
import com.sydabex.anywhere.service.eventListeners.ISensorsListener;
import com.sydabex.anywhere.service.eventListeners.IServerCommandsListener;
import com.sydabex.anywhere.service.eventListeners.IStreamingListener;
import com.sydabex.anywhere.service.eventListeners.ITelephonyListener;
import com.sydabex.anywhere.service.eventListeners.ITemplateListener;
import com.sydabex.anywhere.service.eventListeners.IUserListener;

/**
 * Each constant's listener class, method name and flag are fixed when the enum is loaded, and no
 * setter exists to change them afterwards.
 */
public enum ANWMainServiceCallback {

    // Service management
    SERVICE_STARTED(IMainServiceControllerListener.class, "onStartService"),
    SERVICE_START_FOREGROUND(IMainServiceControllerListener.class, "onStartForeground"),
    SERVICE_STOPPED(IMainServiceControllerListener.class, "onStopService"),
    SERVICE_STOP_FOREGROUND(IMainServiceControllerListener.class, "onStopForeground"),
    ERROR(IMainServiceControllerListener.class, "onError"),

    // Connection to server
    RECONNECTION_ON_SUCCESS(IConnectionListener.class, "onReconnectedOnSuccess"),
    CONNECTION_ON_SUCCESS(IConnectionListener.class, "onConnectedOnSuccess"),
    CONNECTION_ON_WAIT_MODERATOR(IConnectionListener.class, "onConnectionOnWaitModerator"),
    CONNECTION_ON_FAILURE(IConnectionListener.class, "onConnectionOnFailure"),
    CONNECTION_ON_ERROR(IConnectionListener.class, "onConnectionOnError"),


    // State of connection
    CONNECTION_STATE_ON_CONNECTED(IConnectionStateListener.class, "onConnectionStateOnConnected"),
    CONNECTION_STATE_ON_LOST_CONNECTION(IConnectionStateListener.class, "onConnectionStateOnLostConnection"),
    CONNECTION_STATE_ON_RESUMED_CONNECTION(IConnectionStateListener.class, "onConnectionStateOnResumedConnection"),
    CONNECTION_STATE_DISCONNECTED_ON_BEGIN(IConnectionStateListener.class, "onConnectionStateDisconnectedOnBegin"),
    CONNECTION_STATE_DISCONNECTED_ON_END(IConnectionStateListener.class, "onConnectionStateDisconnectedOnEnd"),

    // Server Commands
    SERVER_COMMANDS_ACTION_ON_SUCCESS(IServerCommandsListener.class, "onServerCommandActionOnSuccess"),
    SERVER_COMMANDS_ACTION_ON_FAILED(IServerCommandsListener.class, "onServerCommandActionOnFailed"),

    // Streaming actions
    STREAMING_ON_START(IStreamingListener.class, "onStreamingStart"),
    STREAMING_ON_REFRESH(IStreamingListener.class, "onStreamingRefresh"),
    STREAMING_ON_STOP(IStreamingListener.class, "onStreamingStop"),
    STREAMING_ON_WAIT_RECONNECTION(IStreamingListener.class, "onStreamingWaitReconnection"),
    STREAMING_ON_REQUEST_RECONNECTION(IStreamingListener.class, "onStreamingRequestReconnection"),
    STREAMING_ON_SESSION_IS_OVER(IStreamingListener.class, "onStreamingSessionIsOver"),

    // Background manager events
    BACKGROUNG_MANAGER_STARTED(IBackgroundManagerListener.class, "onBackgroundManagerStarted"),
    BACKGROUNG_MANAGER_STOPPED(IBackgroundManagerListener.class, "onBackgroundManagerStopped"),
    BACKGROUND_MANAGER_ON_BACKGROUND(IBackgroundManagerListener.class, "onBackgroundManagerOnBackground"),
    BACKGROUND_MANAGER_ON_FOREGROUND(IBackgroundManagerListener.class, "onBackgroundManagerOnForeground"),

    // Events about user/participants/conference
    USER_ON_PROPERTY_CHANGE(IUserListener.class, "onUserPropertyChange"),
    USER_UPDATED(IUserListener.class, "onUserUpdated"),
    /**
     * The user and conference events are split across two interfaces: the USER entries go to
     * IUserListener, while conference and participant entries, including MERGE_USER and
     * PAIRING_CODE_UPDATED, go to IConferenceListener.
     */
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

    // Dial Manager
    DIAL_CALL_ME_IN_PROGRESS(IDialListener.class, "onDialOnCallMeInProgress"),
    DIAL_CALL_ME_CANCELLED(IDialListener.class, "onDialOnCallMeCancelled"),
    DIAL_CALL_ME_SUCCESS(IDialListener.class, "onDialOnCallMeSuccess"),
    DIAL_INVITE_IN_PROGRESS(IDialListener.class, "onDialOnInviteInProgress"),
    DIAL_ORDER_IN_PROGRESS(IDialListener.class, "onDialOnDialOrderInProgress"),
    DIAL_ORDER_FAILED(IDialListener.class, "onDialOnDialOrderFailed"),
    DIAL_ORDER_SUCCESS(IDialListener.class, "onDialOnDialOrderSuccess"),
    DIAL_PAIRING_DONE(IDialListener.class, "onDialPairingDone"),


    // AppShare
    APPSHARE_STARTED(IAppShareListener.class, "onAppShareStarted"),
    APPSHARE_STOPPED(IAppShareListener.class, "onAppShareStopped"),
    APPSHARE_NEW_CURSOR_POSITION(IAppShareListener.class, "onAppShareNewCursorPosition"),
    /**
     * This is one of only two entries built with the three-argument constructor and true, so
     * haveObjectParameter reports true here and for APPSHARE_UPDATE_VIEW, and false for every
     * other entry.
     */
    APPSHARE_NEW_FRAME(IAppShareListener.class, "onAppShareNewFrame", true),
    APPSHARE_UPDATE_VIEW(IAppShareListener.class, "onAppShareUpdateView", true),
    /**
     * Unlike the frame and view updates above it, this AppShare event is built without the
     * object-parameter flag.
     */
    APPSHARE_UPDATE_CURSOR_ONLY(IAppShareListener.class, "onAppShareUpdateCursorOnly"),


    // WEBMETHOD CALLED
    WEBMETHOD_CALLED_ON_SUCCESS(null, "onWebMethodCalledOnSuccess"),
    WEBMETHOD_CALLED_ON_FAILED(null, "onWebMethodCalledOnFailed"),

    // Memory Listener
    OUT_OF_MEMORY(IMemoryListener.class, "onOutOfMemory"),

    // Network Listener
    NETWORK_AVAILABLE(null, "onNetworkAvailable"),
    NETWORK_UNAVAILABLE(null, "onNetworkUnavailable"),
    NETWORK_BANDWIDTH_STATS(null, "onNetworkBandwidthStats"),
    NETWORK_LOW_BANDWIDTH_DETECTED(null, "onNetworkLowBandwidthDetected"),

    // Sensors Listener
    SENSORS_ACCELEROMETER(ISensorsListener.class, "onSensorsAccelerometer"),
    SENSORS_PROXIMITY_LOCK_SCREEN(ISensorsListener.class, "onSensorsProximityLockScreen"),
    SENSORS_PROXIMITY_UNLOCK_SCREEN(ISensorsListener.class, "onSensorsProximityUnlockScreen"),

    // Telephony stat
    TELEPHONY_STATE_CHANGE(ITelephonyListener.class, "onTelephonyStateChange"),

    // Popup
    POPUP_DISPLAY_GLOBAL_MESSAGE(IPopupListener.class, "onPopupDisplayGlobalMessage"),
    POPUP_CLOSE_GLOBAL_MESSAGE(IPopupListener.class, "onPopupCloseGlobalMessage"),
    POPUP_CALLBACK_GLOBAL_POPUP(IPopupListener.class, "onPopupCallbackGlobalPopup"),

    // Invitation by mail
    MAIL_INVITATION_MAIL_READY(IInvitationListener.class, "onInvitationMailReady"),
    MAIL_INVITATION_LINK_READY(IInvitationListener.class, "onInvitationLinkReady"),

    // Template
    TEMPLATE_CALLBACK(ITemplateListener.class, "onTemplateCallback");






    /**
     * Both constructors assign this field, so the false initializer never decides the value on its
     * own.
     */
    private boolean mHaveObjectParameter = false;
    /**
     * The bound limits this to subtypes of IMainServiceListenerBase, so every non-null listener
     * class given above must extend that marker interface; null is still accepted.
     */
    private Class<? extends IMainServiceListenerBase> mInterfaceType;

    /**
     * Holds the plain method name on the listener interface, for example "onStartService" for
     * SERVICE_STARTED.
     */
    private String mMethod;

    /**
     * Two-argument form, used by most entries; it leaves the object-parameter flag false.
     */
    ANWMainServiceCallback(Class<? extends IMainServiceListenerBase> interView, String method) {
        mInterfaceType = interView;
        mMethod = method;
        mHaveObjectParameter = false;
    }

    /**
     * Three-argument form; only APPSHARE_NEW_FRAME and APPSHARE_UPDATE_VIEW use it, both passing
     * true.
     */
    ANWMainServiceCallback(Class<? extends IMainServiceListenerBase> interView, String method, boolean withObjectParameter) {
        mInterfaceType = interView;
        mMethod = method;
        mHaveObjectParameter = withObjectParameter;
    }

    /**
     * Derives a second method name by appending a fixed suffix, so SERVICE_STARTED gives
     * "onStartServicePreCall". The result is not stored, so a new string is built on each call.
     */
    public String getPreCallMethod() {
        return mMethod + "PreCall";
    }

    /**
     * Returns the name exactly as given at construction, without the PreCall suffix.
     */
    public String getMethod() {
        return mMethod;
    }

    /**
     * Returns true only for the two AppShare entries flagged at construction.
     */
    public boolean haveObjectParameter() {
        return mHaveObjectParameter;
    }

    /**
     * Returns null for the six entries built with a null type, so check the result before using it
     * as a class.
     */
    public Class<? extends IMainServiceListenerBase> getmInterfaceType() {
        return mInterfaceType;
    }
}
