package com.sydabex.vision.controllers;

import android.os.Bundle;
import android.util.Log;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.models.Settings;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.stubs.webrtc.PeerConnection;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The WebRTC call of my video user. The peer connection makes the local SDP offer; once its ICE
 * candidates are gathered the offer is sent to the server (sendConnection), which starts the
 * Pexip stream and answers with sPS/rPS on the event stream (startPexipStream): the answer given
 * to the peer connection brings the call up. It keeps the call state, the mute of my voice and of
 * the speaker, the video state and the low-consumption (audio only) mode, and raises the WEBRTC_*
 * events, both to the service listeners and on the EventBus. The peer connection is the stand-in of
 * stubs/webrtc.
 */
public class WebRTCController implements IControllerUsedByMainService, PeerConnection.Observer {
    private static final String TAG = "WebRTCController";
    private static final String URL_SEND_CONNECTION = "https://%1$s/webmethods.aspx/SendConnection";

    private PeerConnection mPeerConnection;
    private String mLocalSdp;
    private String mCallId;
    private boolean mIceGatheringCompleted = false;
    private boolean mConnected = false;
    private boolean mConnectionLost = false;
    // Set when the call is restarted in the conference: the new offer is then sent from here
    private boolean mReconnecting = false;
    private boolean mLowConsumptionMode = false;
    private boolean mWaitingLowConsumptionMode = false;
    private boolean mVoIPMuted = false;
    private boolean mSpeakerMuted = false;
    private boolean mVideoPaused = false;

    public static WebRTCController getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void handleCommandFromService(MainService service, MainServiceCommands command, Object data, int arg1, int arg2) {
        switch (command) {
            case WEBRTC_INITIALIZATION:
                executeInitializePeerConnection();
                break;
            case WEBRTC_DISPOSE:
                executeDisposePeerConnection(service, arg1 == 1, arg2 == 1);
                break;
            default:
                break;
        }
    }

    // ************************* Connection *************************

    public void initializePeerConnection() {
        MainServiceController.getInstance().execute(MainServiceCommands.WEBRTC_INITIALIZATION);
    }

    /**
     * Closes the call. With recreate, a new peer connection makes a new offer, which this
     * controller sends itself when the call was up. isLoggingOut: the session is closed to log in
     * again, so the call counts as lost until it is back.
     */
    public void disposePeerConnection(boolean isLoggingOut, boolean recreate) {
        MainServiceController.getInstance().execute(MainServiceCommands.WEBRTC_DISPOSE, isLoggingOut ? 1 : 0, recreate ? 1 : 0);
    }

    private synchronized void executeInitializePeerConnection() {
        if (mPeerConnection != null) {
            Log.d(TAG, "Peer connection already initialized");
            return;
        }
        mLocalSdp = null;
        mIceGatheringCompleted = false;
        // The TURN server of the settings; only its relay when the settings force it
        Settings settings = SettingsController.getInstance().settings;
        mPeerConnection = new PeerConnection(!mLowConsumptionMode, settings.turnServerUrl, settings.turnServerUsername, settings.turnServerPassword,
                SharedPreferencesController.getInstance().getForceTurnServerChecked(MainServiceController.getInstance().getServiceInstance()), this);
        applyMediaStates();
        mPeerConnection.createOffer();
    }

    private void executeDisposePeerConnection(MainService service, boolean isLoggingOut, boolean recreate) {
        boolean wasConnected;
        synchronized (this) {
            wasConnected = mConnected;
            // Forgotten before it closes, so its closing report is not taken for a lost call
            if (mPeerConnection != null) {
                PeerConnection peerConnection = mPeerConnection;
                mPeerConnection = null;
                peerConnection.close();
            }
            mConnected = false;
            mLocalSdp = null;
            mCallId = null;
            mIceGatheringCompleted = false;
            mConnectionLost = isLoggingOut && (wasConnected || mConnectionLost);
            mReconnecting = recreate && wasConnected;
        }
        if (recreate) {
            executeInitializePeerConnection();
        } else {
            mWaitingLowConsumptionMode = false;
            raiseEvent(service, VisionMainServiceCallback.WEBRTC_DISPOSED, null);
        }
    }

    public String getLocalSdpGenerated() {
        return mLocalSdp;
    }

    public boolean isIceGatheringCompleted() {
        return mIceGatheringCompleted;
    }

    /**
     * Sends my offer to the server, which answers on the event stream (sPS).
     */
    public void sendConnection(final MainService service, String sdp) {
        try {
            JSONObject json = new JSONObject();
            json.put("Sdp", sdp);
            json.put("LowConsumption", mLowConsumptionMode);
            String url = String.format(URL_SEND_CONNECTION, VisionHttpClient.HTTP_CLIENT.getServerAddress());
            Log.d(TAG, "Sending the SDP offer to " + url);
            new HttpRequestHelper().postAsync(url, json, new HttpRequestHelper.Callbacks() {
                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                    Log.d(TAG, "SDP offer received by the server");
                }

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] body, Throwable error) {
                    Log.e(TAG, "SDP offer refused: " + statusCode, error);
                    raiseEvent(service, mReconnecting ? VisionMainServiceCallback.WEBRTC_RECONNECTION_FAILED : VisionMainServiceCallback.WEBRTC_CONNECTION_FAILED, null);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            raiseEvent(service, VisionMainServiceCallback.WEBRTC_CONNECTION_FAILED, null);
        }
    }

    /**
     * The server started the stream of my call (sPS) or restarted it (rPS): its answer goes to the
     * peer connection.
     */
    public synchronized void startPexipStream(String id, String turnUri, String stream, String sdp) {
        Log.d(TAG, "Pexip stream " + id + " (" + stream + ") started");
        if (mPeerConnection == null) {
            Log.w(TAG, "No peer connection for the stream " + id);
            return;
        }
        mCallId = id;
        mPeerConnection.setRemoteDescription(sdp);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * What the peer connection reports of the call; null without a call.
     */
    public synchronized String getStats() {
        return mPeerConnection == null ? null : mPeerConnection.getStats();
    }

    public boolean isConnectionLost() {
        return mConnectionLost;
    }

    @Override
    public void onIceGatheringComplete(PeerConnection connection) {
        boolean sendNow;
        String sdp;
        synchronized (this) {
            if (connection != mPeerConnection) return;
            sdp = mLocalSdp = connection.getLocalDescription();
            mIceGatheringCompleted = true;
            // A call restarted in the conference, or made again after the session was lost
            sendNow = mReconnecting || mConnectionLost;
        }
        MainService service = MainServiceController.getInstance().getServiceInstance();
        raiseEvent(service, VisionMainServiceCallback.WEBRTC_ICE_GATHERING_COMPLETE, null);
        // Otherwise the lobby's presenter sends it
        if (sendNow) {
            synchronized (this) {
                // Closed or replaced meanwhile: its offer is stale
                if (connection != mPeerConnection) return;
                sendConnection(service, sdp);
            }
        }
    }

    @Override
    public void onConnectionChange(PeerConnection connection, boolean connected) {
        VisionMainServiceCallback event;
        boolean lowConsumptionModeReached = false;
        synchronized (this) {
            if (connection != mPeerConnection) return;
            if (connected) {
                event = mReconnecting || mConnectionLost ? VisionMainServiceCallback.WEBRTC_RECONNECTED : VisionMainServiceCallback.WEBRTC_CONNECTED;
                mConnected = true;
                mConnectionLost = false;
                mReconnecting = false;
                lowConsumptionModeReached = mWaitingLowConsumptionMode;
                mWaitingLowConsumptionMode = false;
            } else if (mConnected) {
                event = VisionMainServiceCallback.WEBRTC_DISCONNECTED;
                mConnected = false;
                mConnectionLost = true;
            } else {
                event = mReconnecting ? VisionMainServiceCallback.WEBRTC_RECONNECTION_FAILED : VisionMainServiceCallback.WEBRTC_CONNECTION_FAILED;
            }
        }
        Log.d(TAG, "Call " + mCallId + ": " + event);
        MainService service = MainServiceController.getInstance().getServiceInstance();
        if (lowConsumptionModeReached) {
            VisionPopupController.getInstance().closeGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_WAIT_LOW_CONSUMPTION);
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", mLowConsumptionMode);
            service.raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_LOW_CONSUMPTION_MODE_CHANGED, bundle);
        }
        raiseEvent(service, event, null);
    }

    // ************************* Audio *************************

    public synchronized void muteSelfVoIP() {
        mVoIPMuted = true;
        applyMediaStates();
    }

    public synchronized void unmuteSelfVoIP() {
        mVoIPMuted = false;
        applyMediaStates();
    }

    public synchronized void muteSpeaker() {
        mSpeakerMuted = true;
        applyMediaStates();
    }

    public synchronized void unmuteSpeaker() {
        mSpeakerMuted = false;
        applyMediaStates();
    }

    private synchronized void applyMediaStates() {
        if (mPeerConnection != null) {
            mPeerConnection.setAudioEnabled(!mVoIPMuted);
            mPeerConnection.setRemoteAudioEnabled(!mSpeakerMuted);
            mPeerConnection.setVideoEnabled(isVideoEnabled());
        }
    }

    // ************************* Video *************************

    /**
     * No video is sent in low-consumption mode, or while it is paused.
     */
    public boolean isVideoEnabled() {
        return !mLowConsumptionMode && !mVideoPaused;
    }

    /**
     * @return the new state: true when the video is sent
     */
    public boolean toggleVideo() {
        setVideoPaused(isVideoEnabled());
        return isVideoEnabled();
    }

    public void pauseVideo() {
        setVideoPaused(true);
    }

    public void resumeVideo() {
        setVideoPaused(false);
    }

    private void setVideoPaused(boolean paused) {
        synchronized (this) {
            mVideoPaused = paused;
            applyMediaStates();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("value", !isVideoEnabled());
        raiseEvent(MainServiceController.getInstance().getServiceInstance(), VisionMainServiceCallback.WEBRTC_VIDEOSTATE_CHANGED, bundle);
    }

    public boolean isWaitingLowConsumptionMode() {
        return mWaitingLowConsumptionMode;
    }

    /**
     * Low-consumption mode: the call has no video. Changed during a call, the call is made again
     * in the new mode, with the waiting popup shown until it is back; changed before it, a peer
     * connection already made is made again in the new mode, for its offer.
     */
    public void setLowConsumptionMode(boolean lowConsumptionMode) {
        boolean restart;
        boolean rebuild;
        synchronized (this) {
            restart = mConnected && mLowConsumptionMode != lowConsumptionMode;
            rebuild = !mConnected && mPeerConnection != null && mLowConsumptionMode != lowConsumptionMode;
            mLowConsumptionMode = lowConsumptionMode;
            if (restart) mWaitingLowConsumptionMode = true;
            if (rebuild) {
                // Forgotten before it closes, as a disposal does
                PeerConnection peerConnection = mPeerConnection;
                mPeerConnection = null;
                peerConnection.close();
                mLocalSdp = null;
                mIceGatheringCompleted = false;
            }
        }
        if (rebuild) initializePeerConnection();
        if (restart) {
            VisionPopupController.getInstance().displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_WAIT_LOW_CONSUMPTION);
            disposePeerConnection(false, true);
        }
    }

    // ************************* Events *************************

    /**
     * To the service listeners, and on the EventBus under the same name.
     */
    private void raiseEvent(MainService service, VisionMainServiceCallback event, Bundle bundle) {
        if (bundle == null) bundle = new Bundle();
        if (service != null) service.raiseEvent(event, bundle);
        MainServiceController.getInstance().raiseEvent(InternalMessage.valueOf(event.name()), bundle);
    }

    private static class LazyHolder {
        static final WebRTCController INSTANCE = new WebRTCController();
    }
}
