/*
 * Holds the state of one conference participant: its id, linked audio and video ids, role, call
 * type, status flags, arrival time and contact fields. Most setters compare the new value with the
 * stored one (two nulls count as equal), return whether anything changed, and on a change set
 * isUpdated, which callers read and reset through getIsUpdated and setIsUpdated. The linked audio
 * and video ids point to other user objects, looked up through VisionConferenceController, so
 * isMuted reads from them and setWaitingForMuteState writes into them. Role codes are short
 * strings that getUserRoleString turns into localized labels.
 */
package com.sydabex.vision.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sydabex.common.tools.Utils;
import com.sydabex.vision.R;
import com.sydabex.vision.controllers.VisionConferenceController;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VisionUser {
    /**
     * Call type codes stored by setCallType; this class only compares them for equality and never
     * interprets them.
     */
    public static final int CALL_TYPE_NO_CALL = 0;
    public static final int CALL_TYPE_INCOMING_CALL = 1;
    public static final int CALL_TYPE_OUTGOING_CALL = 2;
    public static final int CALL_TYPE_CALL_IN_PROGRESS = 3;

    private static final String TAG = "User";

    /**
     * Written not only through the setter on this object but also directly on linked user objects
     * by another instance's setWaitingForMuteState.
     */
    private boolean mWaitingForMuteState = false;
    public enum UserIcon {
        SPEAKING, // 0
        CALLING, // 1
        WEB, // 2
        AUDIO, // 3
        MUTED, // 4
        HOLDON, // 5
        PUBLICCHAT, // 6
        WAITING, // 7
        NONE; // 8
    }

    /**
     * Role codes are strings, and the presenter code is "2" while the participant code is "1", so
     * getUserRoleString cannot use the code as a resource index directly.
     */
    public static final String USER_ROLE_MODERATOR = "0";
    public static final String USER_ROLE_PRESENTER = "2";
    public static final String USER_ROLE_PARTICIPANT = "1";

    protected String userName;
    protected String userID;
    /**
     * Holds the userID that was in place before the last successful setUserId call.
     */
    protected String bakupUserID;
    /** The audio user id which belongs to this user */
    protected String audioUserID;
    /**
     * Holds the audio id that was in place before the last successful setAudioUserID call, exposed
     * through getBackupAudioUserID.
     */
    protected String bakupAudioUserID;
    /** The video user id which belongs to this user */
    private String videoUserID;

    protected boolean isMuted;
    protected boolean isHoldOn;
    protected boolean isPaired;
    protected boolean isInLobby;
    protected boolean isTalking;
    protected boolean isMoving;
    protected boolean isMe;
    private String arrival;
    protected String comment;
    protected String phone;

    /** User role, indicates what user role the user has @see USER_ROLE_PRESENTER USER_ROLE_MODERATOR USER_ROLE_PARTICIPANT */
    private String userRole;

    private String pexipConnectionMode;
    /** String for view, related to its counterpart pexipConnectionMode */
    private String translatedPexipConnectionMode;
    private int callType;
    /**
     * Set to true by most setters when their value changes; this class never clears it, so callers
     * must reset it through setIsUpdated after handling a change.
     */
    protected boolean isUpdated;

    public boolean getIsUpdated() {
        return isUpdated;
    }
    public void setIsUpdated(boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

    public VisionUser(String userId) {
        this.userID = userId;
    }

    public String getUserRole() {
        return userRole;
    }
    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    /**
     * Maps a role code to a label in two steps, code to index and then index to string resource:
     * "2" gives index 1 and the common_presenter text, "1" gives index 2 and common_participant,
     * and an unknown code keeps -1 and yields an empty string.
     */
    public static String getUserRoleString(Context context, String userRole) {
        int userRoleInt = -1;
		switch (userRole) {
			case USER_ROLE_MODERATOR:
				userRoleInt = 0;
				break;
			case USER_ROLE_PARTICIPANT:
				userRoleInt = 2;
				break;
			case USER_ROLE_PRESENTER:
				userRoleInt = 1;
				break;
		}
        switch(userRoleInt) {
            case 0:
                return context.getString(R.string.common_moderator);
            case 1:
                return context.getString(R.string.common_presenter);
            case 2:
                return context.getString(R.string.common_participant);
            default:
                return "";
        }
    }
    public final boolean isModerator() {
        try {
            return USER_ROLE_MODERATOR.equals(userRole);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return false;
        }
    }
    public final boolean isPresenter() {
        try {
            return USER_ROLE_PRESENTER.equals(userRole);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return false;
        }
    }
    public final boolean isParticipant() {
        try {
            return USER_ROLE_PARTICIPANT.equals(userRole);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return false;
        }
    }

    public final int getCallType() {
        return callType;
    }
    /**
     * Returns true only when the value actually changes and then marks the user as updated; the
     * other boolean-returning setters follow this pattern.
     */
    public boolean setCallType(int callType) {
        if (this.callType == callType) return false;
        this.callType = callType;
        isUpdated = true;
        return true;
    }

    public String getUserID() {
        return userID;
    }
    public boolean setUserId(String userId) {
        // Null-safe equality check: setting null when the id is already null, or the same string
        // again, changes nothing and returns false.
        if ((this.userID != null && this.userID.equals(userId)) || (this.userID == null && userId == null)) {
            return false;
        }
        // The old id is saved before being overwritten so it stays readable after the change.
        this.bakupUserID = this.userID;
        this.userID = userId;
        isUpdated = true;
        return true;
    }

    public String getAudioUserID() {
        return audioUserID;
    }
    public String getBackupAudioUserID() {
        return bakupAudioUserID;
    }
    public boolean setAudioUserID(String audioUserId) {
        if ((this.audioUserID != null && this.audioUserID.equals(audioUserId)) || (this.audioUserID == null && audioUserId == null)) {
            return false;
        }
        Log.d(TAG, "Set audio user id: " + audioUserId);
        bakupAudioUserID = this.audioUserID;
        this.audioUserID = audioUserId;
        isUpdated = true;
        return true;
    }
    /** Whether there is an audio user */
    public boolean haveAudioUser() {
        // True when an audio id is set and differs from this user's own id, meaning a separate
        // linked audio object exists: with userID "7" and audio id "9" this is true, while with
        // audio id "7" it is false and isAudioUser is true instead.
        return !TextUtils.isEmpty(getAudioUserID()) && !getAudioUserID().equals(getUserID());
    }
    /** Whether it's an audio user */
    public boolean isAudioUser() {
        return !TextUtils.isEmpty(getAudioUserID()) && getAudioUserID().equals(getUserID());
    }

    public boolean setIsPaired(Boolean pair) {
        if (isPaired == pair) {
            return false;
        }
        isPaired = pair;
        this.isUpdated = true;
        return true;
    }
    public Boolean IsPaired() {
        return isPaired;
    }

    public String getReferenceUserId() {
        return "";
    }

    public String getUserName() {
        String referenceUserId = getReferenceUserId();
        this.userID.equals(referenceUserId);
        return this.userName;
    }
    public boolean setUserName(String userName) {
        if ((this.userName != null && this.userName.equals(userName)) || (this.userName == null && userName == null)) {
            return false;
        }
        Log.d(TAG, "Change name of user " + this.userID + " - " + userName);
        this.userName = userName;
        this.isUpdated = true;
        return true;
    }

    public boolean isMe() {
        return this.isMe;
    }
    public boolean setMe(boolean isMe) {
        if (this.isMe == isMe) {
            return false;
        }
        Log.d(TAG, "XXX User " + getUserID() + " is me");
        this.isMe = isMe;
        isUpdated = true;
        return true;
    }

    /**
     * Mute state follows a linked object when there is one: the audio link is checked first, then
     * the video link, each counting only when non-empty, different from the own id and found by
     * the controller. For example, with userID "7", audio id "9" and user "9" muted, this returns
     * true whatever this object's own flag says; otherwise the own flag is returned.
     */
    public boolean isMuted() {
        if (!Utils.isEmpty(getAudioUserID()) && !getUserID().equals(getAudioUserID())) {
            VisionUser audioUser = VisionConferenceController.getInstance().getUserById(getAudioUserID());
            if (audioUser != null) return audioUser.isMuted();
        } else if (!Utils.isEmpty(getVideoUserID()) && !getUserID().equals(getVideoUserID())) {
            VisionUser videoUser = VisionConferenceController.getInstance().getUserById(getVideoUserID());
            if (videoUser != null) return videoUser.isMuted();
        }
        return this.isMuted;
    }
    public boolean setMuted(boolean isMuted) {
        if (this.isMuted == isMuted) {
            return false;
        }
        this.isMuted = isMuted;
        this.isUpdated = true;
        return true;
    }

    public boolean isWaitingForMuteState() {
        return mWaitingForMuteState;
    }

    public void setWaitingForMuteState(boolean waitingForMuteState) {
        // The flag is copied to the linked video object and then to the linked audio object, each
        // only when its id differs from this user's own id and the controller finds it.
        if (getVideoUserID() != null && !getVideoUserID().equals(getUserID())) {
            VisionUser videoUser = VisionConferenceController.getInstance().getUserById(getVideoUserID());
            if (videoUser != null) videoUser.mWaitingForMuteState = waitingForMuteState;
        }
        if (getAudioUserID() != null && !getAudioUserID().equals(getUserID())) {
            VisionUser audioOnlyUser = VisionConferenceController.getInstance().getUserById(getAudioUserID());
            if (audioOnlyUser != null) audioOnlyUser.mWaitingForMuteState = waitingForMuteState;
        }
        // The last target defaults to this object. When this object is itself the video or audio
        // side, the target becomes the web user returned for that id instead, and if that lookup
        // returns null, nothing more is set here.
        VisionUser user = this;
        if (isVideoUser()) {
            user = VisionConferenceController.getInstance().getWebUserWithId(getVideoUserID());
        } else if (isAudioUser()) {
            user = VisionConferenceController.getInstance().getWebUserWithId(getAudioUserID());
        }
        if (user != null) user.mWaitingForMuteState = waitingForMuteState;
    }

    /** Whether it's a video user */
    private boolean isVideoUser() {
        // Mirrors isAudioUser for the video id: true when the video id is set and equals this
        // user's own id.
        return !TextUtils.isEmpty(getVideoUserID()) && getVideoUserID().equals(getUserID());
    }

    public String getVideoUserID() {
        return videoUserID;
    }

    public boolean isInLobby() {
        return this.isInLobby;
    }
    public boolean setInLobby(boolean isInLobby) {
        if (this.isInLobby == isInLobby) {
            return false;
        }
        this.isInLobby = isInLobby;
        this.isUpdated = true;
        return true;
    }

    public boolean isTalking() {
        return this.isTalking;
    }
    /**
     * Unlike most setters, this one leaves isUpdated unchanged, so a talking change alone does not
     * mark the user as updated.
     */
    public boolean setTalking(boolean isTalking) {
        if (this.isTalking == isTalking) {
            return false;
        }
        this.isTalking = isTalking;
        return true;
    }

    public boolean isHoldOn() {
        return this.isHoldOn;
    }
    public boolean setHoldOn(boolean isHoldOn) {
        if (this.isHoldOn == isHoldOn) {
            return false;
        }
        this.isHoldOn = isHoldOn;
        this.isUpdated = true;
        return true;
    }

    public boolean isMoving() {
        return this.isMoving;
    }
    public boolean setMoving(boolean isMoving) {
        if (this.isMoving == isMoving) {
            return false;
        }
        this.isMoving = isMoving;
        this.isUpdated = true;
        return true;
    }

    public String getComment() {
        return comment;
    }
    public boolean setComment(String comment) {
        if ((this.comment != null && this.comment.equals(comment)) || (this.comment == null && comment == null)) {
            return false;
        }
        this.comment = comment;
        this.isUpdated = true;
        return true;
    }

    /**
     * Parses the stored arrival with the pattern yyyy-MM-dd-HH-mm-ss and returns it formatted as
     * HH:mm:ss. Any exception, such as a null arrival or text that does not fit the pattern, makes
     * it return the stored string unchanged.
     */
    public String getArrival() {
        try {
            Date thisDate = new Date();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            DateFormat outputFormatterTime = new SimpleDateFormat("HH:mm:ss");
            Date arrivalData = df.parse(arrival);
            int correctTime = 0;
            if (thisDate.getHours() != arrivalData.getHours()) {
                correctTime = thisDate.getHours() - arrivalData.getHours();
            }
            arrivalData.setHours(arrivalData.getHours() + correctTime);
            return outputFormatterTime.format(arrivalData);
        } catch (Exception ex) {
            return arrival;
        }
    }
    public boolean setArrival(String arrival) {
        if ((this.arrival != null && this.arrival.equals(arrival)) || (this.arrival == null && arrival == null)) {
            return false;
        }
        this.arrival = arrival;
        this.isUpdated = true;
        return true;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Like setTalking, this setter does not set isUpdated, so a phone change alone is not reported
     * through getIsUpdated.
     */
    public boolean setPhone(String phone) {
        if ((this.phone != null && this.phone.equals(phone)) || (this.phone == null && phone == null)) {
            return false;
        }
        this.phone = phone;
        return true;
    }

    public boolean setVideoUserID(String videoUserId) {
        if ((this.videoUserID != null && this.videoUserID.equals(videoUserId) || (this.videoUserID == null && videoUserId == null))) {
            return false;
        }
        Log.d(TAG, "XXX Set video user id: " + videoUserId);
        this.videoUserID = videoUserId;
        this.isUpdated = true;
        return true;
    }
    /**
     * Same rule as haveAudioUser, applied to the video id: true only when a video id is set and
     * differs from the own id.
     */
    public boolean haveVideoUser() {
        return !TextUtils.isEmpty(getVideoUserID()) && !getVideoUserID().equals(getUserID());
    }

    public String getTranslatedPexipConnectionMode() {
        return this.translatedPexipConnectionMode;
    }
    /**
     * Has no change check and never touches isUpdated, so the translated text does not follow the
     * raw connection mode unless a caller sets both.
     */
    public void setTranslatedPexipConnectionMode(String translatedPexipConnectionMode) {
        this.translatedPexipConnectionMode = translatedPexipConnectionMode;
    }
    public String getPexipConnectionMode() {
        return this.pexipConnectionMode;
    }
    public boolean setPexipConnectionMode(String pexipConnectionMode) {
        if ((this.pexipConnectionMode != null && this.pexipConnectionMode.equals(pexipConnectionMode))
                || (this.pexipConnectionMode == null && pexipConnectionMode == null)) {
            return false;
        }
        this.pexipConnectionMode = pexipConnectionMode;
        this.isUpdated = true;
        return true;
    }
}
