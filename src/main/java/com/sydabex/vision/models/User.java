/*
 * Mutable conference user whose setters report whether anything changed and, in most cases, mark
 * the object dirty through isUpdated. Callers can use that flag to see which users need refreshing
 * and reset it with setIsUpdated. Some getters do more than read a field: getUserName and isMuted
 * consult VisionConferenceController and defer to a linked reference or audio user, so a person
 * joined through several connections shows one name and one mute state. Role and call type are
 * stored as the string and int codes declared at the top.
 */
package com.sydabex.vision.models;

import android.content.Context;

import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.controllers.VisionConferenceController;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class User {
    private static final String TAG = "User";
    /**
     * Role codes compared by isModerator, isPresenter and isParticipant and mapped to labels by
     * getUserRoleString. Note that participant is "1" and presenter is "2".
     */
    public static final String USER_ROLE_MODERATOR = "0";
    public static final String USER_ROLE_PRESENTER = "2";
    public static final String USER_ROLE_PARTICIPANT = "1";
    /**
     * Call-type codes held in callType. A new User starts at CALL_TYPE_NO_CALL because an int
     * field defaults to 0.
     */
    public static final int CALL_TYPE_NO_CALL = 0;
    public static final int CALL_TYPE_INCOMING_CALL = 1;
    public static final int CALL_TYPE_OUTGOING_CALL = 2;
    public static final int CALL_TYPE_CALL_IN_PROGRESS = 3;
    protected String userID;
    protected String audioUserID;
    protected String userName;
    /**
     * Previous values saved by setUserId and setAudioUserID just before they overwrite, so the
     * prior id stays readable after a change.
     */
    protected String bakupUserID;
    protected String bakupAudioUserID;
    /**
     * Set by most setters when a value actually changes. Nothing in this class clears it except
     * setIsUpdated.
     */
    protected boolean isUpdated;
    protected boolean isMe;
    protected boolean isPaired;
    protected boolean isTalking;
    protected boolean isMuted;
    protected boolean isInLobby;
    protected String comment;
    protected String phone;
    protected boolean isMoving;
    protected boolean isHoldOn;
    private int callType;
    private String userRole;
    private String arrival;

    public boolean getIsUpdated() {
        return isUpdated;
    }

    public void setIsUpdated(boolean value) {
        this.isUpdated = value;
    }

    public String getUserRole() {
        return userRole;
    }

    /**
     * Same mapping as Attendee.getUserRoleString: an unknown code gives an empty string, and a
     * null code throws on the String switch.
     */
    public static String getUserRoleString(Context context, String userRole) {
        String roleString;
        switch (userRole) {
            case User.USER_ROLE_MODERATOR:
                roleString = context.getString(R.string.common_moderator);
                break;
            case User.USER_ROLE_PRESENTER:
                roleString = context.getString(R.string.common_presenter);
                break;
            case User.USER_ROLE_PARTICIPANT:
                roleString = context.getString(R.string.common_participant);
                break;
            default:
                roleString = "";
                break;
        }
        return roleString;
    }

    /**
     * Calls equals on the constant, so a null userRole yields false instead of throwing; the same
     * holds for the two checks below.
     */
    public final boolean isModerator() {
        boolean result = false;
        try {
            result = USER_ROLE_MODERATOR.equals(userRole);
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return result;
    }

    public final boolean isPresenter() {
        boolean result = false;
        try {
            result = USER_ROLE_PRESENTER.equals(userRole);
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return result;
    }

    public final boolean isParticipant() {
        boolean result = false;
        try {
            result = USER_ROLE_PARTICIPANT.equals(userRole);
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return result;
    }

    /**
     * Returns false and leaves isUpdated alone when the role is unchanged, including null replaced
     * by null. Any real change, including to null, stores the value and marks the user updated.
     * The other String setters below follow the same pattern.
     */
    public boolean setUserRole(String userRole) {
        if (this.userRole != null && this.userRole.equals(userRole)) {
            return false;
        }

        if (this.userRole == null && userRole == null) {
            return false;
        }

        this.userRole = userRole;

        isUpdated = true;
        return true;
    }

    public final int getCallType() {
        return callType;
    }

    public boolean setCallType(int callType) {
        if (this.callType == callType) {
            return false;
        }

        this.callType = callType;

        isUpdated = true;
        return true;
    }

    public enum UserIcon {
        SPEAKING, CALLING, WEB, AUDIO, MUTED, HOLDON, PUBLICCHAT, WAITING, NONE
    }

    public String getUserID() {
        return userID;
    }

    /**
     * Asks the conference controller for the reference user matching this userID and returns that
     * user's id, or null when none is found. getUserName uses it to decide whether this user
     * stands in for another.
     */
    public String getReferenceUserId() {
        VisionUser user = VisionConferenceController.getInstance().getReferenceUserWithId(userID);
        if (user == null) {
            return null;
        }

        return user.userID;
    }

    /**
     * Uses the same change check as setUserRole, but first copies the old id to bakupUserID. For
     * example, changing "u1" to "u2" leaves bakupUserID as "u1".
     */
    public boolean setUserId(String userID) {
        if (this.userID != null && this.userID.equals(userID)) {
            return false;
        }

        if (this.userID == null && userID == null) {
            return false;
        }

        bakupUserID = this.userID;
        this.userID = userID;

        isUpdated = true;

        return true;
    }

    public String getAudioUserID() {
        return audioUserID;
    }

    public String getBackupAudioUserID() {
        return bakupAudioUserID;
    }

    public boolean setAudioUserID(String audioUserID) {
        if (this.audioUserID != null && this.audioUserID.equals(audioUserID)) {
            return false;
        }

        if (this.audioUserID == null && audioUserID == null) {
            return false;
        }
        ANWDebug.log(TAG, "Set audio user id: " + audioUserID);

        bakupAudioUserID = this.audioUserID;
        this.audioUserID = audioUserID;

        isUpdated = true;

        return true;
    }

    /**
     * True when a distinct audio connection is linked, for example userID "u1" with audioUserID
     * "a1". isAudioUser covers the opposite case where both ids are equal, meaning this user is
     * itself that audio connection.
     */
    public boolean haveAudioUser() {
        return (!Utils.isEmpty(getAudioUserID()) && !getAudioUserID().equals(getUserID()));
    }

    public boolean isAudioUser() {
        return (!Utils.isEmpty(getAudioUserID()) && getAudioUserID().equals(getUserID()));
    }

    /**
     * The Boolean argument is unboxed for both the comparison and the assignment, so passing null
     * throws NullPointerException.
     */
    public boolean setIsPaired(Boolean isPaired) {
        if (this.isPaired == isPaired)
            return false;

        this.isPaired = isPaired;

        isUpdated = true;

        return true;
    }

    public Boolean IsPaired() {
        return isPaired;
    }

    /**
     * When the reference id differs from this userID, the name comes from that reference user
     * through VisionConferenceController. The local userName is used when the ids match or when
     * the lookup finds no user.
     */
    public String getUserName() {
        String referenceId = getReferenceUserId();
        if (!userID.equals(referenceId)) {
            VisionUser referenceUser = VisionConferenceController.getInstance().getUserById(referenceId);
            if (referenceUser != null) {
                return referenceUser.getUserName();
            }
        }

        return this.userName;

    }

    public boolean setUserName(String userName) {
        if (this.userName != null && this.userName.equals(userName)) {
            return false;
        }

        if (this.userName == null && userName == null) {
            return false;
        }

        ANWDebug.log(TAG, "Change name of user " + userID + " - " + userName);
        this.userName = userName;

        isUpdated = true;

        return true;
    }

    public boolean isMe() {
        return isMe;
    }

    public boolean setMe(boolean isMe) {
        if (this.isMe == isMe)
            return false;

        this.isMe = isMe;

        isUpdated = true;

        return true;
    }

    /**
     * When a separate audio connection is linked, the mute state is read from that audio user; for
     * example, userID "u1" with audioUserID "a1" returns the flag of user "a1". Otherwise the
     * local isMuted field is returned, so setMuted affects this result only in that case.
     */
    public boolean isMuted() {
        if (!Utils.isEmpty(getAudioUserID()) && !getUserID().equals(getAudioUserID())) {
            VisionUser referenceUser = VisionConferenceController.getInstance().getUserById(getAudioUserID());
            return referenceUser.isMuted();
        } else {
            return isMuted;
        }
    }

    public boolean setMuted(boolean isMuted) {
        if (this.isMuted == isMuted)
            return false;

        this.isMuted = isMuted;

        isUpdated = true;

        return true;
    }

    public boolean isInLobby() {
        return isInLobby;
    }

    public boolean setInLobby(boolean isInLobby) {
        if (this.isInLobby == isInLobby)
            return false;

        this.isInLobby = isInLobby;

        isUpdated = true;

        return true;
    }

    public boolean isTalking() {
        return isTalking;
    }

    /**
     * Unlike most setters, a change of talking state does not set isUpdated; it only reports
     * whether the value changed.
     */
    public boolean setTalking(boolean isTalking) {
        if (this.isTalking == isTalking)
            return false;

        this.isTalking = isTalking;

        return true;
    }

    public boolean isHoldOn() {
        return isHoldOn;
    }

    public boolean setHoldOn(boolean isHoldOn) {
        if (this.isHoldOn == isHoldOn)
            return false;

        this.isHoldOn = isHoldOn;

        isUpdated = true;

        return true;
    }

    public boolean isMoving() {
        return isMoving;
    }

    public boolean setMoving(boolean isMoving) {
        if (this.isMoving == isMoving)
            return false;

        this.isMoving = isMoving;

        isUpdated = true;

        return true;
    }

    public String getComment() {
        return comment;
    }

    public boolean setComment(String comment) {
        if (this.comment != null && this.comment.equals(comment)) {
            return false;
        }

        if (this.comment == null && comment == null) {
            return false;
        }

        this.comment = comment;

        isUpdated = true;

        return true;
    }

    /**
     * Parses arrival as yyyy-MM-dd-HH-mm-ss and formats it as HH:mm:ss after shifting the hour by
     * its difference from the current hour, which puts the current hour in place of the stored
     * one. For example, arrival hour 9 at current hour 14 gives limittime 5 and prints 14 with the
     * stored minutes and seconds. Any failure, including a null or malformed arrival, returns the
     * raw stored string.
     */
    public String getArrival() {
        try {
            Date dateNow = new Date();
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            Date arrivalTime = sdf.parse(this.arrival);

            int limittime = 0;
            if (dateNow.getHours() != arrivalTime.getHours()) {
                limittime = dateNow.getHours() - arrivalTime.getHours();
            }

            arrivalTime.setHours(arrivalTime.getHours() + limittime);
            return formatter.format(arrivalTime);
        } catch (Exception e) {
            return arrival;
        }
    }

    public boolean setArrival(String arrival) {
        if (this.arrival != null && this.arrival.equals(arrival)) {
            return false;
        }

        if (this.arrival == null && arrival == null) {
            return false;
        }

        this.arrival = arrival;

        isUpdated = true;

        return true;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Like setTalking, a changed phone number does not mark the user updated.
     */
    public boolean setPhone(String phone) {
        if (this.phone != null && this.phone.equals(phone)) {
            return false;
        }

        if (this.phone == null && phone == null) {
            return false;
        }

        this.phone = phone;

        return true;
    }

    /**
     * Only the id is set here; every other field starts as null, false or 0 until a setter runs.
     */
    public User(String uuid) {
        userID = uuid;
    }
}
