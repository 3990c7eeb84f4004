/*
 * Tracks one conference user with change detection. The setters compare the new value with the
 * current one and return false when nothing changed. Otherwise they store the value, set isUpdated
 * and return true, so a caller can apply several updates, check getIsUpdated and reset it with
 * setIsUpdated(false). The exceptions are setTalking and setPhone, which report a change without
 * setting isUpdated. getUserName, isMuted and getReferenceUserId also consult the
 * ANWConferenceController singleton, so their results depend on what it returns, not only on this
 * object.
 */
package com.sydabex.anywhere.models;

import android.content.Context;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class User {

    private static final String TAG = "User";

    /**
     * Call state codes stored in callType. A new object starts at CALL_TYPE_NO_CALL because an int
     * field defaults to 0.
     */
    public static final int CALL_TYPE_NO_CALL = 0;
    public static final int CALL_TYPE_INCOMING_CALL = 1;
    public static final int CALL_TYPE_OUTGOING_CALL = 2;
    public static final int CALL_TYPE_CALL_IN_PROGRESS = 3;

    public static final String USER_ROLE_MODERATOR = "0";
    public static final String USER_ROLE_PARTICIPANT = "1";
    public static final String USER_ROLE_PRESENTER = "2";

    public enum UserIcon {
        SPEAKING,
        CALLING,
        WEB,
        AUDIO,
        MUTED,
        HOLDON,
        PUBLICCHAT,
        WAITING,
        NONE
    }

    protected String userID;
    /**
     * Holds the value userID had before the last successful setUserId. It stays null until then.
     */
    protected String bakupUserID;
    protected String audioUserID;
    /**
     * Same backup for audioUserID, readable through getBackupAudioUserID.
     */
    protected String bakupAudioUserID;
    protected String userName;
    protected boolean isMuted;
    protected boolean isTalking;
    protected boolean isMe;
    protected boolean isHoldOn;
    protected boolean isMoving;
    protected boolean isPaired;
    private int callType;
    private String userRole;

    private String arrival;
    protected String phone;
    protected String comment;
    /**
     * Dirty flag raised by the change-tracking setters. Only setIsUpdated lowers it.
     */
    protected boolean isUpdated;
    protected boolean isInLobby;

    public boolean getIsUpdated() { return isUpdated; }

    public void setIsUpdated( boolean updated){
        isUpdated = updated;
    }

    public String getUserRole() {
        return this.userRole;
    }

    // get string for role
    public static String getUserRoleString(Context ctx, String role) {
        // A null role throws NullPointerException from the String switch, and any code other than
        // "0", "1" or "2" yields an empty string.
        switch (role) {
            case "0": // moderator
                return ctx.getString(R.string.common_moderator);
            case "1": // participant
                return ctx.getString(R.string.common_participant);
            case "2": // presenter
                return ctx.getString(R.string.common_presenter);
        }

        return "";
    }

    public final boolean isModerator() {
        try {
            // Calling equals on the constant cannot fail for a null role, so a user without a role
            // is simply not a moderator.
            return USER_ROLE_MODERATOR.equals(this.userRole);
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }

        return false;
    }

    public final boolean isPresenter() {
        try {
            return USER_ROLE_PRESENTER.equals(this.userRole);
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }

        return false;
    }

    public final boolean isParticipant() {
        try {
            return USER_ROLE_PARTICIPANT.equals(this.userRole);
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }

        return false;
    }

    public boolean setUserRole(String role) {
        // && binds tighter than ||, so this returns false when both values are equal strings or
        // both are null. A switch between null and a value counts as a change.
        if (this.userRole != null && this.userRole.equals(role) || this.userRole == null && role == null ) {
            return false;
        }

        this.userRole = role;
        this.isUpdated = true;
        return true;
    }

    public final int getCallType() {
        return this.callType;
    }

    public boolean setCallType(int calltype) {
        if (this.callType == calltype) {
            return false;
        }

        this.callType = calltype;
        this.isUpdated = true;
        return true;
    }


    public String getUserID() {
        return userID;
    }

    /**
     * get reference user id
     */
    public String getReferenceUserId(){
        // Asks the controller for the reference user of this id and returns that user's id, or
        // null when none is returned.
        User referenceUser = ANWConferenceController.getInstance().getReferenceUserWithId(userID);
        if (referenceUser == null)
            return null;
        else
            return referenceUser.userID;
    }

    public boolean setUserId( String userId) {
        if (this.userID != null && this.userID.equals(userId) || this.userID == null && userId == null) {
            return false;
        }

        // The old id is saved before being overwritten so it stays available afterwards.
        bakupUserID = this.userID;
        this.userID = userId;
        this.isUpdated = true;
        return true;
    }

    public String getAudioUserID() {
        return audioUserID;
    }

    public String getBackupAudioUserID() { return bakupAudioUserID; }

    public boolean setAudioUserID(String userId) {
        if (this.audioUserID != null && this.audioUserID.equals(userId) || this.audioUserID == null && userId == null) {
            return false;
        }

        ANWDebug.log(TAG, "Set audio user id: " +userId);
        bakupAudioUserID = this.audioUserID;
        this.audioUserID = userId;
        this.isUpdated = true;
        return true;
    }

    /**
     * user has a separate audio user
     */
    public boolean haveAudioUser(){
        // True when an audio id is set and differs from userID. isAudioUser is the opposite case,
        // where the two ids match. Both are false when the audio id is empty.
        return !Utils.isEmpty(getAudioUserID()) && !getAudioUserID().equals(getUserID());
    }

    /**
     * this user is itself the audio user
     */
    public boolean isAudioUser(){
        return !Utils.isEmpty(getAudioUserID()) && getAudioUserID().equals(getUserID());
    }

    public boolean setIsPaired(Boolean paired) {
        // paired is a Boolean that is auto-unboxed in this comparison, so passing null throws
        // NullPointerException.
        if (isPaired == paired)
            return false;
        isPaired = paired;
        this.isUpdated = true;
        return true;
    }

    public Boolean IsPaired(){
        return isPaired;
    }

    public String getUserName() {
        String refUserId = getReferenceUserId();
        // When the reference id differs from this user's id, including when it is null, the name
        // comes from the user the controller returns for that id. If none is found, this user's
        // own name is used. userID must be non-null here.
        if (!userID.equals(refUserId)){
            User refUser= ANWConferenceController.getInstance().getUserById(refUserId);
            if (refUser != null)
                return refUser.getUserName();
        }
        return userName;
    }

    public boolean setUserName(String userName) {
        if (this.userName != null && this.userName.equals(userName) || this.userName == null && userName == null ) {
            return false;
        }

        ANWDebug.log(TAG, "Change name of user "+userID+" - "+userName);
        this.userName = userName;
        this.isUpdated = true;
        return true;
    }

    public boolean isMe() {
        return isMe;
    }

    public boolean setMe(boolean me) {
        if (this.isMe == me) {
            return false;
        }

        isMe = me;
        this.isUpdated = true;
        return true;
    }

    public boolean isMuted() {
        // When a separate audio user is set and present in the controller, the mute state is read
        // from that user and the local flag is ignored. setMuted still changes only the local flag.
        User audioUser = null;
        if (!Utils.isEmpty(getAudioUserID()) && !getUserID().equals(getAudioUserID())){
            audioUser = ANWConferenceController.getInstance().getUserById(getAudioUserID());
        }
        if (audioUser != null){
            return audioUser.isMuted();
        }else {
            return this.isMuted;
        }
    }

    public boolean setMuted(boolean muted) {
        if (this.isMuted == muted) {
            return false;
        }

        this.isMuted = muted;
        this.isUpdated = true;
        return true;
    }

    public boolean isInLobby() {
        return isInLobby;
    }

    public boolean setInLobby(boolean inLobby) {
        if (this.isInLobby == inLobby) {
            return false;
        }

        this.isInLobby = inLobby;
        this.isUpdated = true;
        return true;
    }

    public boolean isTalking() {
        return this.isTalking;
    }

    public boolean setTalking(boolean talking) {
        if (this.isTalking == talking) {
            return false;
        }

        // A talking change returns true but leaves isUpdated untouched.
        this.isTalking = talking;
        return true;
    }

    public boolean isHoldOn() {
        return isHoldOn;
    }

    public boolean setHoldOn(boolean holdOn) {
        if (this.isHoldOn == holdOn) {
            return false;
        }

        isHoldOn = holdOn;
        this.isUpdated = true;
        return true;
    }

    public boolean isMoving() {
        return isMoving;
    }

    public boolean setMoving(boolean moving) {
        if (this.isMoving == moving) {
            return false;
        }

        isMoving = moving;
        this.isUpdated = true;
        return true;
    }

    public String getComment() {
        return comment;
    }

    public boolean setComment(String comment) {
        if (this.comment != null && this.comment.equals(comment) || this.comment == null && comment == null ) {
            return false;
        }

        this.comment = comment;
        this.isUpdated = true;
        return true;
    }

    public String getArrival() {
        // Parses arrival with the year-month-day-hour-minute-second pattern and returns only the
        // time as HH:mm:ss. If the current hour differs from the parsed one, the difference is
        // added, which sets the shown hour to the current hour. For example, parsed hour 9 and
        // current hour 14 give diff 5 and an output hour of 14, with minutes and seconds kept. Any
        // failure, including a null arrival, returns arrival unchanged.
        String ret = "";
        try {
            Date date = new Date();
            DateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            DateFormat myFormat2 = new SimpleDateFormat("HH:mm:ss");
            Date newD = myFormat.parse(arrival);

            int diff = 0;
            if (date.getHours() != newD.getHours())
                diff = date.getHours() - newD.getHours();
            newD.setHours(newD.getHours() + diff);
            ret = myFormat2.format(newD);
        } catch (Exception e) {
            ret = arrival;
        }

        return ret;
    }

    public boolean setArrival(String arrival) {
        if (this.arrival != null && this.arrival.equals(arrival) || this.arrival == null && arrival == null ) {
            return false;
        }

        this.arrival = arrival;
        this.isUpdated = true;
        return true;
    }

    public String getPhone() {
        return phone;
    }

    public boolean setPhone(String phone) {
        if (this.phone != null && this.phone.equals(phone) || this.phone == null && phone == null ) {
            return false;
        }

        // A changed phone returns true without setting isUpdated.
        this.phone = phone;
        return true;
    }

    /**
     * Only the id is set. Every flag starts false and every other string starts null.
     */
    public User (String userId){
        this.userID = userId;
    }

}
