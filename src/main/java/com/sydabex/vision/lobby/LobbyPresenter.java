package com.sydabex.vision.lobby;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.controllers.VisionNetworkController;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.service.MainServiceController;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;

/**
 * Drives the lobby. After an optional wait it sends the local SDP once the conference, my web user
 * and ICE gathering are ready. For ECO mode or a changed TURN server it first disposes the peer
 * connection and retries. It listens on the EventBus from construction until WEBRTC_CONNECTED or
 * unregisterToEventBus.
 */
public class LobbyPresenter
    implements
        LobbyContract.Presenter {

    /*
        Constants & Variables
     */

    // This variables is set to the battery percentage that we want to be available in order to force ECO MODE
    private static final float  BATTERY_PERCENTAGE_FORCE_ECO_MODE   = 30;

    private final String        TAG                                 = LobbyPresenter.class.getSimpleName();

    // Views
    private LobbyContract.View  mView;

    // ConnectionTask
    private ConnectionTask      mConnectionTask                     = null;
    // This boolean tell us when the connection has been cancelled
    private boolean             mAutoConnectionCancelled            = false;
    // This boolean is updated to true when the attendee sends the SDP or to false when the connection is established
    private boolean             mSdpSent                            = false;
    /**
     * True while a ConnectionTask has been started and not yet resolved. Only a dispose,
     * cancelConnectionAttempt or WEBRTC_CONNECTED clears it, and until then no second task starts.
     */
    private boolean             mWaitForConnection                  = false;
    // Set to true when the attendee enters manually
    private boolean             mManualEnter;

    // Lock used to create only one ConnectionTask at a time
    private final String        mConnectionToken                    = "mConnectionToken";

    private boolean             mIsEnteringInEcoMode                = false;

    // True after the peer connection was disposed, so the SDP can be sent again
    private boolean             mReconnectingAfterDispose           = false;
    // When true, the peer connection is disposed and recreated in ECO Mode before entering the conference
    private boolean             disposePeerConnectionBeforeEnteringConf    = false;

    // We want to wait this amount of time before sending the SDP, and this boolean will be true when is waited for first time
    private boolean             mAlreadyWaitedOnce                  = false;

    /**
     * Makes sure connectionError reaches the view at most once per start().
     */
    private boolean             mConnectionErrorSent                = false;

    // Phone number
    private String              phoneNumberToCall                   = "";

    // Set to true when the turn server has changed, the peer connection is then disposed before entering
    private boolean             disposePeerConnectionBeforeEnteringConfForTurnServer= false;

    // Time to wait before send SDP
    private static final int    AUTOLOGIN_TIME                      = 5000;


    /*
        Constructor
     */

    LobbyPresenter(
            @NonNull LobbyContract.View view
    ) {
        mView = view;

        mView.setPresenter( this );

        MainServiceController.getInstance().registerToEventBus( this );
    }

    @Override
    public void start() {

        Log.d( TAG,  "start called" );

        mView.startConnectionAnimation();

        // Resetting these lets a restarted lobby wait AUTOLOGIN_TIME again and report a network
        // error again. mSdpSent is cleared only by WEBRTC_CONNECTED.
        mAutoConnectionCancelled                                    = false;

        mAlreadyWaitedOnce                                          = false;

        mConnectionErrorSent                                        = false;

        // The battery and network check below can still override this by switching low-consumption
        // mode on before a reconnect.
        WebRTCController.getInstance().setLowConsumptionMode( SettingsController.getInstance().settings.globalVideoTweakMode );

        // The conference's rights may have come before this lobby registered: their TURN server
        // goes into the peer connection built below, which has nothing to dispose then
        if ( RSPConferenceRights.conferenceRef != null ) checkTurnServer();
        disposePeerConnectionBeforeEnteringConfForTurnServer = false;

        WebRTCController.getInstance().initializePeerConnection();

        // Establish the conference using ECO Mode if the battery is lower than a BATTERY_PERCENTAGE_FORCE_ECO_MODE

        IntentFilter filter = new IntentFilter( Intent.ACTION_BATTERY_CHANGED );
        // With a null receiver this only returns the sticky battery intent and registers nothing.
        Intent batteryStatus = MainServiceController.getInstance().getServiceInstance().registerReceiver(null, filter);
        int level = -1;
        int scale = -1;
        if ( batteryStatus != null ) {
            level       = batteryStatus.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
            scale       = batteryStatus.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );
        }

        // Example: level 27 with scale 100 gives 27.0, below 30, so ECO is forced. With no battery
        // intent the value is 0, which also forces ECO.
        float batteryPct = batteryStatus != null ? ( level / (float) scale ) * 100 : 0;

        // Get if it is using neither WIFI nor 4G
        boolean notUsingWifiOr4G = !VisionNetworkController.getInstance().isUsingWIFI( null ) && !VisionNetworkController.getInstance().getNetworkClass(null).equals( "4G" );

        // Enter in ECO Mode if it is using neither WIFI nor 4G or the battery is less than BATTERY_PERCENTAGE_FORCE_ECO_MODE
        if ( batteryPct < BATTERY_PERCENTAGE_FORCE_ECO_MODE || notUsingWifiOr4G ) {
            mIsEnteringInEcoMode                                    = true;
            // Only marks the disposal. Automatic entry performs it in ConnectionTask after the
            // wait, and manual entry performs it in sendSdpIfReady.
            disposePeerConnectionBeforeEnteringConf                 = true;
            mView.forceEcoMode();
        }
    }

    @Override
    public void sendSdpIfReady( boolean manualEnter ) {

        Log.d( TAG, "sendSdpIfReady called" );
        // Once set, manual entry stays in effect for later automatic calls too.
        if ( manualEnter ) {
            mManualEnter = true;
        }

        VisionConference conference = VisionConferenceController.getInstance().getConference();

        // Exit if my user is missing, if am in lobby and the conference is locked, if the connection
        // was cancelled (unless entering manually or reconnecting) or if the SDP has already been sent
        if ( conference == null || conference.getMyWebUser() == null
                || ( conference.getMyWebUser().isParticipant() && conference.isLockState() )
                || ( mAutoConnectionCancelled && !mManualEnter && !mReconnectingAfterDispose )
                || mSdpSent ) {
            Log.d( TAG, "XXX Not connecting, mAutoConnectionCancelled=" + mAutoConnectionCancelled + ", manualOrDial=" + manualEnter + ", mSdpSent=" + mSdpSent + ", mReconnectingAfterDispose=" + mReconnectingAfterDispose );
            return;
        }

        String sdp          = WebRTCController.getInstance().getLocalSdpGenerated();

        // Exit if the webrtc is not initialised
        if ( TextUtils.isEmpty( sdp ) ) {
            return;
        }

        // Get candidates
        boolean candidatesOk        = WebRTCController.getInstance().isIceGatheringCompleted();

        // Restarted even when ICE gathering is incomplete and nothing else happens on this call.
        mView.startConnectionAnimation();

        // Disposal wins over sending. ECO disposal happens here only for manual entry, while a
        // TURN change always disposes. No SDP is sent on this call.
        if ( ( disposePeerConnectionBeforeEnteringConf && mManualEnter ) || disposePeerConnectionBeforeEnteringConfForTurnServer ) {

            if ( disposePeerConnectionBeforeEnteringConf ) {
                // Low-consumption mode is switched on only for ECO, not for a TURN-only change.
                WebRTCController.getInstance().setLowConsumptionMode( true );
            }
            // The task still waiting holds the disposed connection's SDP: it goes, as on a
            // cancel, so that the fresh offer is the one sent.
            if ( mConnectionTask != null ) {
                mConnectionTask.cancel( true );
                mConnectionTask = null;
            }
            WebRTCController.getInstance().disposePeerConnection( false, true );
            mWaitForConnection                          = false;
            disposePeerConnectionBeforeEnteringConf     = false;

            // Reset disposePeerConnectionBeforeEnteringConfForTurnServer
            if ( disposePeerConnectionBeforeEnteringConfForTurnServer ) {
                Log.d( TAG, "disposePeerConnection Before Entering Conf For TurnServer" );
                disposePeerConnectionBeforeEnteringConfForTurnServer = false;
            }
            // Lets the next call through the cancelled check, and the cleared mWaitForConnection
            // allows a new task.
            mReconnectingAfterDispose                   = true;

        }
        else if ( candidatesOk ) {
            // Makes the check and the task start atomic, so only one ConnectionTask exists at a
            // time.
            synchronized ( mConnectionToken ) {
                // mConnectionTask clears when the task ends, while mWaitForConnection stays set
                // until the connection resolves. After a send, nothing restarts before
                // WEBRTC_CONNECTED.
                if ( mConnectionTask == null && !mWaitForConnection ) {
                    mConnectionTask = new LobbyPresenter.ConnectionTask();
                    // The pool executor keeps the AUTOLOGIN_TIME sleep off the default serial
                    // AsyncTask executor.
                    mConnectionTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, sdp );
                    mWaitForConnection = true;
                }
            }
        }

    }

    @Override
    public boolean cancelConnectionAttempt( boolean force ) {

        Log.d( TAG, "XXX cancelConnectionAttempt called" );

        // Acts at most once until start() or WEBRTC_CONNECTED clears mAutoConnectionCancelled.
        // Without force it does nothing once the SDP is sent.
        synchronized ( mConnectionToken ) {
        if ( ( force || !mSdpSent ) && !mAutoConnectionCancelled ) {

                if ( mSdpSent ) {
                    // Only a forced cancel after sending has a connection to disconnect.
                    VisionConnectionController.getInstance().disconnect( false );
                }

                mView.stopConnectionAnimation();

                if ( mConnectionTask != null ) {
                    // Interrupts the AUTOLOGIN_TIME sleep, and doInBackground then sends nothing.
                    mConnectionTask.cancel(true);
                    mConnectionTask = null;
                }
                mWaitForConnection                      = false;
                mAutoConnectionCancelled                = true;
            }

        // Reflects mSdpSent even when nothing was cancelled on this call.
        return !mSdpSent;
        }
    }

    @Override
    public void unregisterToEventBus() {
        MainServiceController.getInstance().unregisterToEventBus( this );
    }

    @Override
    public boolean isEnteringInEcoMode() {
        return mIsEnteringInEcoMode;
    }

    @Override
    public void setEnteringInEcoMode( boolean isEnteringInEcoMode ) {
        mIsEnteringInEcoMode                    = isEnteringInEcoMode;
        // Turning ECO on schedules a disposal, and turning it off drops a pending one. A disposal
        // that already happened is not undone.
        disposePeerConnectionBeforeEnteringConf = isEnteringInEcoMode;
    }

    @Override
    public boolean isSdpSent() {
        return mSdpSent;
    }

    /*
        Private methods
     */

    /**
     * @return the availability of Vision2 SERVER to receive the SDP without sending it
     */
    private boolean canSendSdpIfReady() {

        VisionConference conference = VisionConferenceController.getInstance().getConference();
        boolean candidatesOk        = WebRTCController.getInstance().isIceGatheringCompleted();

        // A lighter precheck. The lock state and cancellation are checked again inside
        // sendSdpIfReady.
        return conference != null && ( conference.getMyWebUser() != null ) && candidatesOk && !mSdpSent;
    }

    /*
        Events
     */

    @Subscribe
    public void onEventReceived( InternalEvent event ) {

        Log.d( TAG, "onEventReceived, " + event.getType() );

        // Receive an event and call methods to connect the attendee with the conference
        switch ( event.getType() ) {

            case USER_UPDATED:
                if ( canSendSdpIfReady() ) {
                    sendSdpIfReady( false );
                }
                break;

            case NETWORK_UNAVAILABLE:

                // Only the first NETWORK_UNAVAILABLE since start() reaches the view.
                if ( !mConnectionErrorSent ) {
                    mView.connectionError();
                    mConnectionErrorSent = true;
                }
                break;

            case WEBRTC_ICE_GATHERING_COMPLETE:

                // When the ICE gathering is complete, try to connect with the conference
                if ( canSendSdpIfReady() ) {
                    sendSdpIfReady( false );
                }
                break;

            case WEBRTC_CONNECTED:

                // Enter in the conference
                mView.goToMainActivity();

                // Clears the attempt state, so a later start() on this presenter begins fresh.
                mWaitForConnection          = false;
                mAutoConnectionCancelled    = false;
                mSdpSent                    = false;

                // Stops later events from re-entering the send logic after entry.
                unregisterToEventBus();

                break;

            case CONFERENCE_RIGHTS_CREATED:

                checkTurnServer();

                break;
        }
    }

    // Updates the stored turn server settings with the pexip turn params of the conference rights when they differ,
    // and marks the peer connection to be disposed before entering
    private void checkTurnServer() {

        // StringUtils.compare treats two nulls as equal and null as different from any string, so
        // a null on only one side counts as a change.
        if ( StringUtils.compare( SettingsController.getInstance().settings.turnServerUrl,      RSPConferenceRights.pexipTurnUrl ) != 0
                || StringUtils.compare( SettingsController.getInstance().settings.turnServerUsername, RSPConferenceRights.pexipTurnUsername ) != 0 || StringUtils.compare( SettingsController.getInstance().settings.turnServerPassword, RSPConferenceRights.pexipTurnPassword ) != 0 ) {

            Log.d( TAG, "TurnServer have changed : " + RSPConferenceRights.pexipTurnUrl );

            SettingsController.getInstance().settings.turnServerUrl      = RSPConferenceRights.pexipTurnUrl;
            SettingsController.getInstance().settings.turnServerUsername = RSPConferenceRights.pexipTurnUsername;
            SettingsController.getInstance().settings.turnServerPassword = RSPConferenceRights.pexipTurnPassword;
            SharedPreferencesController.getInstance().setTurnServer( mView.getContext(), RSPConferenceRights.pexipTurnUrl, RSPConferenceRights.pexipTurnUsername, RSPConferenceRights.pexipTurnPassword );
            // Takes effect at the next sendSdpIfReady, which disposes instead of sending. A
            // ConnectionTask already waiting checks only the ECO flag.
            disposePeerConnectionBeforeEnteringConfForTurnServer    = true;
        }
    }

    /*
        Classes
     */

    // This thread is used to wait AUTOLOGIN_TIME, send the SDP to the Conference and is also in charge
    // of dispose webrtc connection when disposePeerConnectionBeforeEnteringConf is true
    private class ConnectionTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground( String... sdp ) {
            try {
                Log.d( TAG, "XXX Lobby ConnectionTask start" );
                // Wait only once, and not when entering manually
                if ( !mManualEnter && !mAlreadyWaitedOnce ) {
                    // Only the first automatic attempt after start() waits 5000 ms. Retries after
                    // a disposal go straight on.
                    Thread.sleep( AUTOLOGIN_TIME );
                    mAlreadyWaitedOnce = true;
                }
                Log.d( TAG, "XXX Lobby ConnectionTask continuing" );
                // Cancellation that happened during the wait is checked again here. Manual entry
                // overrides it.
                synchronized ( mConnectionToken ) {
                    if ( mAutoConnectionCancelled && !mManualEnter ) {
                        Log.d( TAG, "XXX Not sending SDP, mAutoConnectionCancelled=" + mAutoConnectionCancelled + ", manualEnter " + mManualEnter  );
                    }
                    else if ( disposePeerConnectionBeforeEnteringConf ) {

                        Log.d( TAG, "XXX disposePeerConnectionBeforeEnteringConf" );

                        // The captured SDP belongs to the disposed connection, so it is not sent. The
                        // flags below let the next sendSdpIfReady start a fresh task.
                        WebRTCController.getInstance().disposePeerConnection( false, true );
                        WebRTCController.getInstance().setLowConsumptionMode( true );
                        disposePeerConnectionBeforeEnteringConf = false;
                        mReconnectingAfterDispose               = true;
                        mWaitForConnection                      = false;
                    }
                    else {
                        Log.d( TAG, "XXX sendConnection called" );
                        // sdp[0] is the SDP captured when sendSdpIfReady created this task.
                        WebRTCController.getInstance().sendConnection( MainServiceController.getInstance().getServiceInstance(), sdp[ 0 ] );

                        // If sendConnection throws, the generic catch logs it and mSdpSent stays
                        // false.
                        mSdpSent = true;
                        mReconnectingAfterDispose = false;
                    }
                }
            }
            catch ( InterruptedException e ) {
                // Raised when cancel(true) interrupts the sleep. Nothing is sent.
                Log.d( TAG, "Autologin cancelled by user" );
            }
            catch ( Exception e ) {
                Log.e( TAG, "" + e );
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread and only for tasks that were not cancelled.
            // cancelConnectionAttempt clears the reference itself.
            mConnectionTask = null;
        }

    }

}
