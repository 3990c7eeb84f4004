/*
 * Holds the current Vision conference model and turns changes reported about it into service
 * events. Methods such as audioMutedChange, updateUserStatus or mergeUser pack their values into a
 * Bundle and post a MainServiceCommands through MainServiceController. The service later calls
 * handleCommandFromService, whose execute* methods update the model where needed and raise
 * VisionMainServiceCallback events. As a registered service listener, the same singleton also gets
 * the PreCall hooks for those events and uses them to set the local audio mode, send mute-on-entry
 * requests and switch hard privacy mode on or off. Shared state is the conference model built by
 * createConference, the waiting-for-state flags, the first-pairing flag and the hard privacy flag,
 * which is only written under a lock.
 */
package com.sydabex.vision.controllers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.Constants;
import com.sydabex.common.controllers.MWPController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.IControllerUsedByVisionService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.VisionServiceCommands;
import com.sydabex.vision.service.eventListeners.IConferenceListener;
import com.sydabex.vision.service.eventListeners.IConnectionStateListener;
import com.sydabex.vision.service.eventListeners.ITelephonyListener;
import com.sydabex.vision.service.eventListeners.IUserListener;
import com.sydabex.vision.util.VisionRightUtil;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Used as a singleton through getInstance. The first getInstance call also registers it with
 * MainServiceController, so the service both dispatches commands to it and calls its listener
 * hooks.
 */
public class VisionConferenceController
        implements
        IControllerUsedByMainService,
        IControllerUsedByVisionService,
        IUserListener,
        IConferenceListener,
        ITelephonyListener,
        IConnectionStateListener
{
    // Constants
    private final static String TAG = "VisionConferenceController";
    /**
     * The positional placeholder %1$s is filled with settings.urlServer in getConferenceRights.
     * The page that comes back is handed to parseConferenceRights.
     */
    private static final String URL_CONF = "https://%1$s/nvs_Conf.aspx";

    // Fields
    private VisionConference mConference = null;
    /**
     * Set by setWaiting* when a change is requested. Cleared by the matching execute* method,
     * when the server reports the state, whatever its value, or by recordingChange for codes 20-22.
     */
    private boolean mWaitingForLockState = false;
    private boolean mWaitingForMuteAllState = false;
    private boolean mWaitingForRecordingState = false;
    /**
     * Reset to true by createConference. executePairingCodeUpdated clears it on the first pairing
     * code of a conference and skips the viewer cleanup for that first code only.
     */
    private boolean firstTimePairing = true;
    /**
     * Keeps the registration with MainServiceController to at most one. checkServiceListener sets
     * it and removeServiceListener clears it, so a getInstance call after a disconnect registers
     * the singleton again.
     */
    private boolean mServiceListenerLoaded = false;
    /**
     * Written only inside synchronized blocks on mHardPrivacyModeIsActiveToken: in
     * updateHardPrivacyModeState and when a new conference is created.
     */
    private boolean mHardPrivacyModeIsActive = false;
    /**
     * Saved by startHardPrivacyMode and read by stopHardPrivacyMode. True means the video user was
     * already muted before the mode started, so leaving the mode must not unmute it.
     */
    private boolean mHardPrivacyModeOldMuteState;
    /**
     * True when video was running as hard privacy mode started; only then does stopHardPrivacyMode
     * resume video.
     */
    private boolean mHardPrivacyModeOldVideoState;

    /**
     * Lock object for every synchronized block that touches mHardPrivacyModeIsActive.
     */
    private final String mHardPrivacyModeIsActiveToken = "hardPrivacyModeIsActiveToken";

    public VisionConference getConference() {
        return mConference;
    }

    public VisionUser getUserById(String userId) {
        // Delegates to the conference model. Before createConference has set mConference,
        // getConference() returns null and this throws a NullPointerException; the same holds for
        // the other delegating getters below.
        return getConference().getUserById(userId);
    }

    public final VisionUser getWebUserWithId(String webId) {
        return getConference().getWebUserWithId(webId);
    }

    /**
     * Get the user matching the id. The webID could be given, if that fail
     * the audioId is used.
     */
    public VisionUser getReferenceUserWithId(String id) {
        // Lookup order: web id first, then plain id. If the plain-id user has its own audio user
        // id that differs from id, the user stored under that audio id is returned instead.
        // Example: "v1" is not a web id, and user "v1" has audio id "a1", so the result is
        // getUserById("a1").
        VisionUser user = getWebUserWithId(id);
        if(user == null) {
            user = getUserById(id);
            if(user != null && user.getAudioUserID() != null && !user.getAudioUserID().equals(id)) {
                user = getUserById(user.getAudioUserID());
            }
        }
        return user;
    }

    public boolean isMe(String userId) {
        return getConference().isMe(userId);
    }

    public VisionUser getMyWebUser() {
        return getConference().getMyWebUser();
    }

    public String getMyWebUserId() {
        return getConference().getMyWebUserId();
    }

    public VisionUser getMyAudioUser() {
        return getConference().getMyAudioUser();
    }

    String getMyAudioUserId() {
        return getConference().getMyAudioUserId();
    }

    public boolean isWaitingForLockState() {
        return mWaitingForLockState;
    }

    void setWaitingForLockState() {
        mWaitingForLockState = true;
    }

    public boolean isWaitingForMuteAllState() {
        return mWaitingForMuteAllState;
    }

    void setWaitingForMuteAllState() {
        mWaitingForMuteAllState = true;
    }

    public boolean isWaitingForRecordingState() {
        return mWaitingForRecordingState;
    }

    void setWaitingForRecordingState() {
        mWaitingForRecordingState = true;
    }

    /**
     * Initialization-on-demand holder: a thread safe lazy singleton
     */
    private static class LazyHolder {
        static final VisionConferenceController INSTANCE = new VisionConferenceController();
    }

    /**
     * An instance made with new here is separate from the LazyHolder singleton and is not
     * registered as a service listener.
     */
    public VisionConferenceController() {
    }

    public static VisionConferenceController getInstance() {
        // Every call re-checks the registration, so callers never need to register the listener
        // themselves.
        VisionConferenceController instance = LazyHolder.INSTANCE;
        instance.checkServiceListener();
        return instance;
    }

    private void checkServiceListener() {
        if(!mServiceListenerLoaded) {
            mServiceListenerLoaded = true;
            MainServiceController.getInstance().addServiceListener(this);
        }
    }

    /**
     * Called from the end-of-disconnect hook. The singleton then gets no more commands or events
     * until the next getInstance call registers it again.
     */
    public void removeServiceListener() {
        if(mServiceListenerLoaded) {
            mServiceListenerLoaded = false;
            MainServiceController.getInstance().removeServiceListener(this);
        }
    }

    /**
     * The shared ack counter on ConnectionController is incremented before sending, so each
     * raise-flag action carries a fresh number as its text value.
     */
    void sendAction_sendAck() {
        ConnectionController.getInstance().myAckNumber++;
        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_RAISEFLAG, "users", Integer.toString(ConnectionController.getInstance().myAckNumber), 1000);
    }

    @Override
    public void onUserPropertyChange(Bundle bundle) {
        // Only IS_MUTED is handled, and only for my own video user. Muting always mutes VoIP.
        // Unmuting turns VoIP back on only when my user has no audio user, matching initAudioMode,
        // which keeps VoIP muted while an audio user exists.
        UserController.UserProperty property = (UserController.UserProperty) bundle.get("property");
        String userId = (String) bundle.get("userId");
        switch(property) {
            case IS_MUTED :
                boolean isMuted = (Boolean) bundle.get("value");
                if(userId.equals(VisionConferenceController.getInstance().getMyVideoUserId())) {
                    if(isMuted) {
                        WebRTCController.getInstance().muteSelfVoIP();
                    } else if(!myUserHasAudioUser()) {
                        WebRTCController.getInstance().unmuteSelfVoIP();
                    }
                }
                break;
        }
    }

    @Override
    public void onConnectionStateDisconnectedOnBegin(Bundle bundle) {

    }

    @Override
    public void onConnectionStateDisconnectedOnBeginPreCall(MainService context, Bundle bundle) {

    }

    @Override
    public void onConnectionStateOnLostConnection(Bundle bundle) {

    }

    @Override
    public void onConnectionStateOnResumedConnection(Bundle bundle) {

    }

    /**
     * Tears down at the end of a disconnect: the main activity controller is uninitialized, then
     * this controller stops listening to the service.
     */
    @Override
    public void onConnectionStateDisconnectedOnEndPreCall(MainService context, Bundle bundle) {
        MainActivityController.getInstance().uninitialize();
        removeServiceListener();
    }

    @Override
    public void onConnectionStateOnConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionStateDisconnectedOnEnd(Bundle bundle) {

    }

    @Override
    public void onConnectionStateOnLostConnectionPreCall(MainService context, Bundle bundle) {

    }

    @Override
    public void onConnectionStateOnResumedConnectionPreCall(MainService context, Bundle bundle) {

    }

    @Override
    public void onConnectionStateOnConnectedPreCall(MainService context, Bundle bundle) {

    }

    @Override
    public void onConferenceCreated(Bundle bundle) {

    }

    @Override
    public void onConferenceCreatedPreCall(MainService context, Bundle bundle) {
        // A new conference starts with hard privacy mode off. Only the flag is reset here; no mute
        // or video state is restored.
        synchronized(mHardPrivacyModeIsActiveToken) {
            mHardPrivacyModeIsActive = false;
        }
    }

    @Override
    public void onConferenceOnPropertyChange(Bundle bundle) {

    }

    @Override
    public void onConferenceOnPropertyChangePreCall(MainService context, Bundle bundle) {

    }

    @Override
    public void onPairingCodeUpdated(Bundle bundle) {

    }

    @Override
    public void onPairingCodeUpdatedPreCall(MainService context, Bundle bundle) {

    }

    @Override
    public void onParticipantAdded(Bundle bundle) {

    }

    @Override
    public void onParticipantLeave(Bundle bundle) {

    }

    @Override
    public void onMergeUser(Bundle bundle) {

    }

    @Override
    public void onConferenceMuteUpdated(Bundle bundle) {

    }

    @Override
    public void onConferenceRecordingUpdated(Bundle bundle) {

    }

    @Override
    public void onConferenceLockUpdated(Bundle bundle) {

    }

    @Override
    public void onParticipantAddedPreCall(MainService context, Bundle bundle) {
        String userId = (String) bundle.get("userId");
        if(userId.equals(getMyVideoUserId())) {
            initAudioMode(context);
        }
    }

    @Override
    public void onParticipantLeavePreCall(MainService context, Bundle bundle) {
        ANWDebug.log(TAG, "onParticipantLeave called");
        String userId = (String) bundle.get("userId");
        VisionUser myUser = VisionConferenceController.getInstance().getMyWebUser();

        // The backup audio user is matched by id against my web user. After VoIP is forced muted,
        // the server is told my video user is muted ("1"), and hard privacy mode is re-evaluated
        // because my audio situation changed.
        if(myUser != null && userId.equals(myUser.getBackupAudioUserID())) {
            // My backup audio user left: fall back to muted VoIP
            initAudioMode(context, true);
            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_MUTESTATUS, myUser.getVideoUserID(), "1");
            updateHardPrivacyModeState(context);
        }
    }

    @Override
    public void onMergeUserPreCall(MainService context, Bundle bundle) {
        // Any exception in this hook is caught and logged so it does not reach the service that is
        // dispatching the event.
        try {
            String userId = (String) bundle.get("userId");
            String mergedUserId = (String) bundle.get("mergedUserId");
            ANWDebug.log(TAG, String.format("onMergeUserPreCall called with users (%s,%s)", userId, mergedUserId));

            // Check preferences on entry mute
            sendMuteOnEntry(context, userId, mergedUserId);
            if (VisionConferenceController.getInstance().getMyWebUserId().equals(userId)) {
                // Me was paired
                initAudioMode(context);
                updateHardPrivacyModeState(context);
            }

            ANWDebug.log(TAG, "onMergeUserPreCall ended");
        } catch (Exception e) {
            ANWDebug.log(TAG, "onMergeUserPreCall error " + e);
        }
    }

    @Override
    public void onConferenceMuteUpdatedPreCall(MainService context, Bundle bundle) {

    }

    @Override
    public void onConferenceRecordingUpdatedPreCall(MainService context, Bundle bundle) {

    }

    @Override
    public void onConferenceLockUpdatedPreCall(MainService context, Bundle bundle) {

    }

    @Override
    public void onConferenceOnHoldUpdated(Bundle bundle) {

    }

    @Override
    public void onConferenceOnHoldUpdatedPreCall(MainService context, Bundle bundle) {

    }

    /**
     * Second half of the post-and-dispatch round trip. Each case casts data to a Bundle whose keys
     * must match the ones written by the posting method, for example updateUserStatus for
     * UPDATE_USER_STATUS.
     */
    @Override
    public void handleCommandFromService(MainService mainService, MainServiceCommands command, Object data, int arg1, int arg2) {
        switch(command) {
            case ADD_USER :
                Bundle bundle = (Bundle)data;
                executeAddUser(mainService, (String) bundle.get("userId"));
                break;
            case REMOVE_USER :
                bundle = (Bundle)data;
                executeRemoveUser(mainService, (String) bundle.get("userId"));
                break;
            case MERGE_USER :
                bundle = (Bundle)data;
                executeMergeUser(mainService, (String) bundle.get("userId"), (String) bundle.get("mergedUserId"));
                break;
            case UPDATE_USER_STATUS :
                bundle = (Bundle)data;
                // The boxed Integer and Boolean values are unboxed into primitive parameters, so a
                // missing key throws a NullPointerException here.
                executeUpdateUserStatus(
                        mainService,
                        (String)bundle.get("userWebId"),
                        (String)bundle.get("userAudioId"),
                        (Integer) bundle.get("callType"),
                        (Boolean)bundle.get("isMuted"),
                        (Boolean)bundle.get("isHeldOn"),
                        (Boolean)bundle.get("isMoving"),
                        (Boolean)bundle.get("isInLobby")
                );
                break;
            case PAIRING_CODE :
                bundle = (Bundle)data;
                executePairingCodeUpdated(mainService, (String) bundle.get("pairingCode"));
                break;
            case CONFERENCE_MUTE_CHANGE :
                bundle = (Bundle)data;
                executeAudioMutedChange(mainService, (Boolean) bundle.get("audioMuted"));
                break;
            case CONFERENCE_LOCK_CHANGE :
                bundle = (Bundle)data;
                executeAudioLockedChange(mainService, (Boolean) bundle.get("audioLocked"));
                break;
            case CONFERENCE_ONHOLD_CHANGE :
                bundle = (Bundle)data;
                executeAudioOnHoldChange(mainService, (Boolean) bundle.get("audioOnHold"));
                break;
            case CONFERENCE_RECORDING_CHANGE :
                bundle = (Bundle)data;
                executeRecordingChange(mainService, (Boolean) bundle.get("recording"), (Boolean) bundle.get("changed"));
                break;
            case CONFERENCE_TITLE_CHANGE :
                bundle = (Bundle)data;
                executeSetMeetingTitle(mainService, (String) bundle.get("title"));
                break;
        }
    }

    /**
     * Only the header-line command is handled. Its "title" key is the one written by
     * setMeetingHeaderLine.
     */
    @Override
    public void handleCommandFromVisionService(MainService context, VisionServiceCommands command, Object data, int arg1, int arg2) {
        switch(command) {
            case CONFERENCE_HEADERLINE_CHANGE :
                Bundle bundle = (Bundle)data;
                executeSetMeetingHeaderLine(context, (String) bundle.get("title"));
                break;
        }
    }

    private void executeAddUser(MainService context, String userId) {

    }

    /**
     * The title is already stored on the model by setMeetingHeaderLine, so this only notifies
     * listeners with CONFERENCE_PROPERTY_CHANGE.
     */
    private void executeSetMeetingHeaderLine(MainService context, String title) {
        raiseEvent(context, VisionMainServiceCallback.CONFERENCE_PROPERTY_CHANGE);
    }

    /**
     * Put the audio mode into <code>NO_CALL</code> and mute voip and speaker if my user has an audio user,<br/>
     * otherwise unmute the speaker and put the audio mode into <code>HIGH_SPEAKER</code>.
     */
    private void initAudioMode(Context context) {
        initAudioMode(context, false);
    }

    /**
     * Put the audio mode into <code>NO_CALL</code> and mute voip and speaker if my user has an audio user,<br/>
     * otherwise unmute the speaker and put the audio mode into <code>HIGH_SPEAKER</code>.
     * @param muteVoIP if the voip has to stay muted when my user has no audio user
     */
    private void initAudioMode(Context context, boolean muteVoIP) {
        Log.d(TAG, "initAudioMode");
        // The branch depends on whether my audio user id is non-empty. With an audio user, sound
        // goes through that user and both local VoIP and the speaker are silenced.
        if (myUserHasAudioUser()) {
            //Audio Blocked
            WebRTCController.getInstance().muteSelfVoIP();
            WebRTCController.getInstance().muteSpeaker();
            VisionDialController.getInstance().setAudioMode(context, VisionDialController.eAudioMode.NO_CALL);
        } else {

            if(muteVoIP) {
                WebRTCController.getInstance().muteSelfVoIP();
            } else {
                WebRTCController.getInstance().unmuteSelfVoIP();
            }
            WebRTCController.getInstance().unmuteSpeaker();
            //Speaker
            VisionDialController.getInstance().setAudioMode(context, VisionDialController.eAudioMode.HIGH_SPEAKER);
        }
    }

    /**
     * Every property is set on the user stored under userAudioId. sendEventIfUserIsUpdated is
     * called once, after all five properties are set.
     */
    private void executeUpdateUserStatus(MainService context,
                                         String userWebId,
                                         String userAudioId,
                                         int callType,
                                         boolean isMuted,
                                         boolean isHeldOn,
                                         boolean isMoving,
                                         boolean isInLobby) {
        UserController userController = UserController.getInstance();

        userController.setProperty(UserController.UserProperty.CALL_TYPE, userAudioId, callType);
        userController.setProperty(UserController.UserProperty.IS_MOVING, userAudioId, isMoving);
        userController.setProperty(UserController.UserProperty.IS_MUTED, userAudioId, isMuted);
        userController.setProperty(UserController.UserProperty.IS_HOLDON, userAudioId, isHeldOn);
        userController.setProperty(UserController.UserProperty.IS_IN_LOBBY, userAudioId, isInLobby);
        userController.sendEventIfUserIsUpdated(userAudioId);

    }

    /**
     * Sends an asynchronous GET for the conference page. On success the body is parsed into
     * conference rights and the callback then runs with the service. On failure
     * CONNECTION_ON_FAILURE is raised with cancelledLogin false, and the callback is not run. An
     * exception while building the request is only logged.
     */
    private void getConferenceRights(final MainService serviceContext, final Utils.Callback callback)  {
        try {
            String url;
            HttpRequestHelper request = new HttpRequestHelper();
            url = String.format(URL_CONF, SettingsController.getInstance().settings.urlServer);
            Log.d(TAG, "Getting conference rights on " + url);
            request.getASync(url, new HttpRequestHelper.Callbacks() {
                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                    // The byte array is decoded with the platform default charset.
                    String text = new String(body);
                    VisionConferenceController.getInstance().parseConferenceRights(text);
                    if (callback != null) {
                        callback.execute(serviceContext);
                    }
                }

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] data, Throwable error) {
                    Log.e(TAG, "Connection failed", error);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("cancelledLogin", false);
                    serviceContext.raiseEvent(VisionMainServiceCallback.CONNECTION_ON_FAILURE, bundle);
                }
            });
        } catch(Exception ex) {
            Log.e(TAG, "" + ex);
        }
    }

    /**
     * With enable false nothing happens. Otherwise my web user is marked as waiting for a mute
     * state only if it is not muted yet, and local VoIP is muted either way.
     */
    public void muteOnEntry(boolean enable) {
        // Check preferences on entry mute
        if(enable) {
            if (getMyWebUser() != null && !getMyWebUser().isMuted()) {
                getMyWebUser().setWaitingForMuteState(true);
            }
            WebRTCController.getInstance().muteSelfVoIP();
        }
    }


    /**
     * Runs only when the muteOnEntry setting is on and one of the two merged users is me, and it
     * needs my web user to have a video user id. With an audio user id, the audio user is muted
     * only in DIALIN or ALREADYCONNECTED mode, or in DIALOUT mode while that user is in the lobby
     * or moving. Without an audio user id, the video user is muted. Example: DIALOUT with the
     * audio user neither in lobby nor moving sends nothing.
     */
    private void sendMuteOnEntry(Context context, String userId, String mergedUserId) {
        if (SettingsController.getInstance().settings.muteOnEntry) {
            VisionConference conference = VisionConferenceController.getInstance().getConference();
            VisionUser user1 = conference.getUserById(userId);
            VisionUser user2 = conference.getUserById(mergedUserId);

            if ((user1 != null && user1.isMe()) || (user2 != null && user2.isMe())) {
                VisionUser myUser =  VisionConferenceController.getInstance().getMyWebUser();
                if (!Utils.isEmpty(myUser.getVideoUserID())) {
                    VisionUser muteUser;
                    if(!Utils.isEmpty(myUser.getAudioUserID())) {
                        muteUser = VisionConferenceController.getInstance().getMyAudioUser();
                        if(!(SettingsController.getInstance().settings.audioMode == Constants.AudioMode.DIALIN
                                || SettingsController.getInstance().settings.audioMode == Constants.AudioMode.ALREADYCONNECTED
                                || (SettingsController.getInstance().settings.audioMode == Constants.AudioMode.DIALOUT && (muteUser.isInLobby() || muteUser.isMoving())))) {
                            muteUser = null;
                        }
                    } else {
                        muteUser = VisionConferenceController.getInstance().getMyVideoUser();
                    }

                    // The mute action ("1") is sent only if the chosen user is not already muted.
                    if(muteUser != null && !muteUser.isMuted()) {
                        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_MUTESTATUS, muteUser.getUserID(), "1");
                    }
                }
            }
        }
    }

    /**
     * With enable true, local video is paused; otherwise nothing changes.
     */
    public void videoOnEntry(boolean enable) {
        // Check preferences on entry video stop
        if(enable) {
            WebRTCController.getInstance().pauseVideo();

        }
    }

    boolean hardPrivacyModeIsActive() {
        return mHardPrivacyModeIsActive;
    }

    public void updateHardPrivacyModeState(Context context) {
        if(VisionTelephonyController.getInstance().isActive() &&
                VisionConferenceController.getInstance().getMyAudioUser() == null &&
                WebRTCController.getInstance().isConnected()) {

            synchronized(mHardPrivacyModeIsActiveToken) {
                if(!mHardPrivacyModeIsActive) {
                    mHardPrivacyModeIsActive = true;
                    startHardPrivacyMode(context);
                }
            }
        } else {
            if (!VisionBackgroundController.getInstance().isInBackground()) {
                synchronized(mHardPrivacyModeIsActiveToken) {
                    if(mHardPrivacyModeIsActive) {
                        mHardPrivacyModeIsActive = false;
                        stopHardPrivacyMode(context);
                    }
                }
            }
        }
    }

    /**
     * Saves the current state before silencing. Self-mute goes both to local VoIP and to the
     * server, and only if the video user was not already muted. The speaker is always muted, and
     * video is paused only if it was running.
     */
    private void startHardPrivacyMode(Context context) {
        VisionUser videoUser = VisionConferenceController.getInstance().getMyVideoUser();
        if(videoUser != null) {
            if(videoUser.isMuted()) {
                this.mHardPrivacyModeOldMuteState = true;
            } else {
                this.mHardPrivacyModeOldMuteState = false;
                WebRTCController.getInstance().muteSelfVoIP();
                VisionServerCommandsHelper.selfMuteToggle(true);
            }
        }

        WebRTCController.getInstance().muteSpeaker();

        if(WebRTCController.getInstance().isVideoEnabled()) {
            this.mHardPrivacyModeOldVideoState = true;
            WebRTCController.getInstance().pauseVideo();
        } else {
            this.mHardPrivacyModeOldVideoState = false;
        }

        raiseEvent(VisionMainServiceCallback.VISION_CONFERENCE_START_HARD_PRIVACY_MODE);
    }

    /**
     * Restores what startHardPrivacyMode saved. The server unmute is sent only when the user was
     * not muted before the mode and a video user still exists. The speaker is always unmuted, and
     * video resumes only if it was running before.
     */
    private void stopHardPrivacyMode(Context context) {
        if(!mHardPrivacyModeOldMuteState && VisionConferenceController.getInstance().getMyVideoUser() != null) {
            VisionServerCommandsHelper.selfMuteToggle(false);
        }

        WebRTCController.getInstance().unmuteSpeaker();

        if(mHardPrivacyModeOldVideoState) {
            WebRTCController.getInstance().resumeVideo();
        }

        raiseEvent(VisionMainServiceCallback.VISION_CONFERENCE_STOP_HARD_PRIVACY_MODE);
    }

    /**
     * Order matters. The model is replaced and the pairing flag reset before anything reads them.
     * The header line is set only when the string resource is non-empty and not the literal
     * DefaultHeadline. The DDI lookup, the OTM check and the rights request are asynchronous, and
     * CONFERENCE_CREATED is raised at once without waiting for them.
     */
    void createConference(MainService context, Utils.Callback callback) {
        Log.d(TAG," XXX Creating Vision conference");
        mConference = new VisionConference();
        firstTimePairing = true;
        String defHeaderLine = context.getString(R.string.vision_default_meeting_header_line);
        if (!TextUtils.isEmpty(defHeaderLine) && !defHeaderLine.equals("DefaultHeadline")) {
            setMeetingHeaderLine(defHeaderLine);
        }

        mConference.getDDIPhoneNumberList(null);
        setIsOTMCapable(null);
        getConferenceRights(context, callback);
        raiseEvent(context, VisionMainServiceCallback.CONFERENCE_CREATED);
    }

    /**
     * Stores the title on the model first, then posts the command that leads to
     * executeSetMeetingHeaderLine. mConference must already be set.
     */
    void setMeetingHeaderLine(String title) {
        mConference.setMeetingHeaderLine(title);
        Bundle bundle = new Bundle();
        bundle.putSerializable("title", title);
        MainServiceController.getInstance().execute(VisionServiceCommands.CONFERENCE_HEADERLINE_CHANGE, bundle);
    }


    /**
     * Pulls the object literal assigned to jsonInformations out of the page text. Group 1 includes
     * the braces, and the lazy .*? ends the match at the first closing brace. If nothing matches,
     * the rights are not initialized and CONFERENCE_RIGHTS_CREATED is not raised.
     */
    private void parseConferenceRights(String xmlStr) {
        try {
            Matcher m = Utils.regexPattern("var\\sjsonInformations\\s=\\s(\\{(.*?)\\})", xmlStr);
            if ((m != null) && (m.find()) && (m.groupCount() > 0)) {
                Log.d(TAG, "Conference rights" + m.group(1));
                RSPConferenceRights.Initialize(m.group(1));
                MainServiceController.getInstance().raiseEvent(InternalMessage.CONFERENCE_RIGHTS_CREATED, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * The model is updated here, before posting. The command then reaches executeAudioMutedChange
     * through handleCommandFromService.
     */
    void audioMutedChange(boolean audioMuted) {
        try {
            getConference().setAudioMuted(audioMuted);
            Bundle bundle = new Bundle();
            bundle.putSerializable("audioMuted", audioMuted);
            MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_MUTE_CHANGE, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Clears the waiting flag, then announces the new state on two channels: the internal message
     * bus and the service callback. Both carry the value with "now" set to true.
     */
    private void executeAudioMutedChange(MainService context, boolean audioMuted) {
        mWaitingForMuteAllState = false;
        Bundle bundle = new Bundle();
        bundle.putSerializable("value", audioMuted);
        bundle.putSerializable("now", true);
        MainServiceController.getInstance().raiseEvent(InternalMessage.CONFERENCE_MUTE_UPDATED, bundle);
        raiseEvent(context, VisionMainServiceCallback.CONFERENCE_MUTE_UPDATED, audioMuted, true);
    }

    /**
     * Same store-then-post pattern as audioMutedChange, ending in executeAudioLockedChange.
     */
    public void audioLockedChange(boolean audioLocked) {
        try {
            Log.d(TAG, "audioLockedChange called");
            getConference().setAudioLocked(audioLocked);
            Bundle bundle = new Bundle();
            bundle.putSerializable("audioLocked", audioLocked);
            MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_LOCK_CHANGE, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Mirrors executeAudioMutedChange for the lock state, including clearing its waiting flag.
     */
    private void executeAudioLockedChange(MainService context, boolean audioLocked) {
        mWaitingForLockState = false;
        Bundle bundle = new Bundle();
        bundle.putSerializable("value", audioLocked);
        bundle.putSerializable("now", true);
        MainServiceController.getInstance().raiseEvent(InternalMessage.CONFERENCE_LOCK_UPDATED, bundle);
        raiseEvent(context, VisionMainServiceCallback.CONFERENCE_LOCK_UPDATED, audioLocked, true);
    }

    /**
     * Code 4 means recording. Codes 20, 21 and 22 are raised straight onto the internal bus as
     * failed, interrupted or locked notices; they do not go through the service command and do not
     * change the model's recording state. For any other code, "changed" compares the old model
     * state with the new one before storing it. Example: model false and code 4 gives changed
     * true; a second 4 then gives changed false.
     */
    public void recordingChange(int recState) {
        try {
            Bundle bundle = new Bundle();
            bundle.putSerializable("recording", recState == 4);
            if(recState == 20 || recState == 21 || recState == 22){
                bundle.putSerializable("locked", recState == 22);
                bundle.putSerializable("interrupted", recState == 21);
                bundle.putSerializable("failed", recState == 20);
                bundle.putSerializable("now", true);
                mWaitingForRecordingState = false;
                MainServiceController.getInstance().raiseEvent(InternalMessage.CONFERENCE_RECORDING_UPDATED, bundle);
            } else {
                // The notice is for a change (a start, a stop, or arriving while it records).
                bundle.putSerializable("changed", getInstance().getConference().isRecordingState() != (recState == 4));
                getInstance().getConference().setRecordingState(recState == 4);
                MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_RECORDING_CHANGE, bundle);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Only the bus message carries "changed"; the service callback gets just the value and "now".
     */
    private void executeRecordingChange(MainService context, boolean recState, boolean changed) {
        // Like the mute and lock changes, on the EventBus too, where the toast waits for it.
        mWaitingForRecordingState = false;
        Bundle bundle = new Bundle();
        bundle.putSerializable("value", recState);
        bundle.putSerializable("now", true);
        bundle.putSerializable("changed", changed);
        MainServiceController.getInstance().raiseEvent(InternalMessage.CONFERENCE_RECORDING_UPDATED, bundle);
        raiseEvent(context, VisionMainServiceCallback.CONFERENCE_RECORDING_UPDATED, recState, true);
    }

    /**
     * Same store-then-post pattern, ending in executeAudioOnHoldChange.
     */
    void audioOnHoldChange(boolean audioOnHold) {
        try {
            getInstance().getConference().setAudioOnHold(audioOnHold);
            Bundle bundle = new Bundle();
            bundle.putSerializable("audioOnHold", audioOnHold);
            MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_ONHOLD_CHANGE, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Hold has no waiting flag and no internal bus message; only the service callback is raised.
     */
    private void executeAudioOnHoldChange(MainService context, boolean audioOnHold) {
        raiseEvent(context, VisionMainServiceCallback.CONFERENCE_ONHOLD_UPDATED, audioOnHold, true);
    }

    /**
     * The title is stored before posting, so executeSetMeetingTitle only has to notify.
     */
    void setMeetingTitle(String title) {
        try {
            getInstance().getConference().setMeetingTitle(title);
            Bundle bundle = new Bundle();
            bundle.putSerializable("title", title);
            MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_TITLE_CHANGE, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    private void executeSetMeetingTitle(MainService context, String title) {
        raiseEvent(context, VisionMainServiceCallback.CONFERENCE_PROPERTY_CHANGE);
    }


    /**
     * Passed to createUserIfNotExist. NONE registers the user under the raw id only; the other
     * values register the id under that type as well.
     */
    public enum AttendeeIdType {
        NONE, AUDIO, VIDEO, WEB
    }

    /**
     * An existing user is returned as it is, with no event. A new user is added under id and, for
     * a type other than NONE, also under that typed id; PARTICIPANT_ADDED is then raised through
     * the current service instance. Any exception is logged and gives null.
     */
    public VisionUser createUserIfNotExist(Context context, String id, AttendeeIdType idType) {
        try {
            VisionConference conference = getInstance().getConference();

            VisionUser newUser = conference.getUserById(id);
            if (newUser == null) {
                newUser = conference.addUserById(id);
                // We add the audioUserId or VideoUserId too, to identify the user
                if (idType != AttendeeIdType.NONE) {
                    conference.addUserById(id, idType);
                }

                raiseEventWithUserId(MainServiceController.getInstance().getServiceInstance(), VisionMainServiceCallback.PARTICIPANT_ADDED, id);
            }
            return newUser;
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return null;
        }
    }

    /**
     * Unlike audioMutedChange, the model is not touched here. The merge happens later in
     * executeMergeUser, on the service side.
     */
    void mergeUser(String userId, String mergedUserId) {
        try {
            Bundle bundle = new Bundle();
            bundle.putSerializable("userId", userId);
            bundle.putSerializable("mergedUserId", mergedUserId);
            MainServiceController.getInstance().execute(MainServiceCommands.MERGE_USER, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * The model is merged before MERGE_USER is raised, so onMergeUserPreCall already sees the
     * merged users.
     */
    private void executeMergeUser(MainService context, String userId, String mergedUserId) {
        getInstance().getConference().mergeUser(userId, mergedUserId);
        raiseMergeUserEvent(context, userId, mergedUserId);
    }

    /**
     * The removal is deferred to executeRemoveUser, which changes the model before raising
     * PARTICIPANT_LEAVE.
     */
    public void removeUser(String userId) {
        try {
            Bundle bundle = new Bundle();
            bundle.putSerializable("userId", userId);
            MainServiceController.getInstance().execute(MainServiceCommands.REMOVE_USER, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    private void executeRemoveUser(MainService context, String userId) {
        getInstance().getConference().removeUser(userId);
        raiseEventWithUserId(context, VisionMainServiceCallback.PARTICIPANT_LEAVE, userId);
    }

    /**
     * Stores the code on the model, then posts it for executePairingCodeUpdated.
     */
    void pairingCodeUpdated(String pairingCode) {
        try {
            getInstance().getConference().setPairingCode(pairingCode);
            Bundle bundle = new Bundle();
            bundle.putSerializable("pairingCode", pairingCode);
            MainServiceController.getInstance().execute(MainServiceCommands.PAIRING_CODE, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * The first code after createConference only clears firstTimePairing. On later codes, a paired
     * web user whose role is not "0", while attendees are hidden, loses its audio user from the
     * model, and no PARTICIPANT_LEAVE is raised for it. PAIRING_CODE_UPDATED is raised in every
     * case.
     */
    private void executePairingCodeUpdated(MainService context, String pairingCode) {
        if(firstTimePairing) {
            firstTimePairing = false;
        } else {
            VisionUser user = mConference.getMyWebUser();
            if(user != null && !user.getUserRole().equals("0") && !VisionRightUtil.showAttendees() && user.IsPaired())
            {
                // A paired viewer: remove the audio user that may still be listed
                mConference.removeUser(user.getAudioUserID());
            }
        }
        raisePairingCodeUpdatedEvent(context, pairingCode);
    }

    /**
     * These helpers build the Bundle keys that the listener hooks read back, for example "userId"
     * in onParticipantLeavePreCall.
     */
    private void raiseEvent(MainService context, VisionMainServiceCallback eventName) {
        context.raiseEvent(eventName);
    }

    private void raiseEventWithUserId(MainService context, VisionMainServiceCallback eventName, String userId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("userId", userId);
        context.raiseEvent(eventName, bundle);
    }

    private void raiseEvent(MainService context, VisionMainServiceCallback eventName, boolean value, boolean now) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("value", value);
        bundle.putSerializable("now", now);
        context.raiseEvent(eventName, bundle);
    }

    private void raiseMergeUserEvent(MainService context, String userId, String mergedUserId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("userId", userId);
        bundle.putSerializable("mergedUserId", mergedUserId);
        context.raiseEvent(VisionMainServiceCallback.MERGE_USER, bundle);
    }

    private void raisePairingCodeUpdatedEvent(MainService context, String pairingCode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("pairingCode", pairingCode);
        context.raiseEvent(VisionMainServiceCallback.PAIRING_CODE_UPDATED, bundle);
    }

    /**
     * Boxes the primitives into the Bundle. Its keys must match the ones handleCommandFromService
     * reads for UPDATE_USER_STATUS.
     */
    void updateUserStatus(String userWebId, String userAudioId, int callType, boolean isMuted, boolean isHeldOn, boolean isMoving, boolean isInLobby) {
        try {
            Bundle bundle = new Bundle();
            bundle.putSerializable("userWebId", userWebId);
            bundle.putSerializable("userAudioId", userAudioId);
            bundle.putSerializable("callType", callType);
            bundle.putSerializable("isMuted", isMuted);
            bundle.putSerializable("isHeldOn", isHeldOn);
            bundle.putSerializable("isMoving", isMoving);
            bundle.putSerializable("isInLobby", isInLobby);
            MainServiceController.getInstance().execute(MainServiceCommands.UPDATE_USER_STATUS, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Only stores the string on the conference model; nothing is sent.
     */
    void sendAction_setdReconnectionString(String reconnectionString) {
        getConference().setReconnectionString(reconnectionString);
    }

    // *************** Private raiseEvent methods ***************

    private void raiseEvent(VisionMainServiceCallback eventName){
        // Used where no MainService is passed in, such as the hard privacy start and stop; the
        // service instance is fetched from MainServiceController.
        MainServiceController.getInstance().getServiceInstance().raiseEvent(eventName);
    }

    /**
     * Unlike the other getters here, this one gives false instead of throwing when no conference
     * exists yet.
     */
    public boolean isWaitingForModerator(){
        boolean toReturn = false;
        if(getConference() != null) {
            toReturn = getConference().isWaitingForModerator();
        }

        return toReturn;
    }

    final boolean myUserHasAudioUser() {
        // Drives the audio routing in initAudioMode and the unmute rule in onUserPropertyChange.
        return !Utils.isEmpty(getMyAudioUserId());
    }

    private VisionUser getMyVideoUser() {
        return getConference().getMyVideoUser();
    }

    final String getMyVideoUserId() {
        return getConference().getMyVideoUserId();
    }

    private void setIsOTMCapable(Context context) {
        setIsOTMCapable(context, null);
    }

    /**
     * Asks MWPController asynchronously. On success the Boolean result is stored in the settings;
     * on failure it is logged. In both cases the optional callback runs with null, so a caller
     * waiting on it always goes on. createConference passes a null context and no callback.
     */
    private void setIsOTMCapable(Context context, final Utils.Callback callback) {
        MWPController.getInstance().isOTMCapable(context, new Utils.Callback() {
            @Override
            public void execute(Object data) {
                SettingsController.getInstance().settings.isOTMCapable = (Boolean) data;
                if(callback != null) {
                    callback.execute(null);
                }
            }

            @Override
            public void failed(Object data, Throwable exception) {
                Log.e(TAG, "Error setting IsOTMCapable " + exception);
                if(callback != null) {
                    callback.execute(null);
                }
            }
        });
    }

    @Override
    public void onTelephonyStateChange(Bundle bundle) {

    }

    @Override
    public void onTelephonyStateChangePreCall(MainService context, Bundle bundle) {
        // Every telephony change re-evaluates hard privacy mode; this is what turns it on and off
        // around phone calls.
        updateHardPrivacyModeState(context);
    }

    @Override
    public void onUserUpdated(Bundle bundle) {

    }

    @Override
    public void onUserUpdatedPreCall(MainService context, Bundle bundle) {

    }

    @Override
    public void onUserPropertyChangePreCall(MainService context, Bundle bundle) {

    }
}
