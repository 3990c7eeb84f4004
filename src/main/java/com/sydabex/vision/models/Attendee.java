/*
 * Holds one conference attendee's identity, role and state flags, where the same person can appear
 * through separate web, audio and video ids. getMainId picks one of those ids to stand for the
 * attendee. merge folds a second Attendee record for the same person into this one, so records
 * built from different sources combine into one entry. getUserRoleString turns a role code
 * declared in User into a localized label.
 */
package com.sydabex.vision.models;

import android.content.Context;

import com.sydabex.common.tools.Utils;
import com.sydabex.vision.R;

public class Attendee {

    private static final String TAG = "Attendee";

    private String userName;
    private String videoUserId;
    private String audioUserId;
    private String webUserId;
    private boolean isWaitingForMuteState;
    private boolean isMuted;
    private boolean isTalking;
    private String userRole;
    private String arrival;
    private String comment;
    private String phone;
    private boolean isOpen;
    private boolean isMe;
    private boolean isPaired;
    private boolean isMoving;
    private boolean isHoldOn;
    private boolean isInLobby;
    private int callType;
    private String translatedPexipConnectionMode;

    /**
     * The id setters and the web and video getters are package-private, so only code in the models
     * package handles the per-channel ids that getMainId and merge read.
     */
    void setWebUserId(String webUserId) {
        this.webUserId = webUserId;
    }

    void setAudioUserId(String audioUserId) {
        this.audioUserId = audioUserId;
    }

    void setVideoUserId(String videoUserId) {
        this.videoUserId = videoUserId;
    }

    String getWebUserId() {
        return webUserId;
    }

    String getVideoUserId() {
        return videoUserId;
    }

    public String getAudioUserId() {
        return audioUserId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isWaitingForMuteState() {
        return isWaitingForMuteState;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public boolean isTalking() {
        return isTalking;
    }

    public String getUserRole() {
        return userRole;
    }

    /**
     * Maps User's role codes to localized labels; for example, User.USER_ROLE_PRESENTER ("2")
     * gives R.string.common_presenter, and any other code gives an empty string. userRole must be
     * non-null, because switching on a null String throws NullPointerException.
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

    public String getTranslatedPexipConnectionMode() {
        return translatedPexipConnectionMode;
    }

    public void setUserRole(String mUserRole) {
        this.userRole = mUserRole;
    }

    public void setTranslatedPexipConnectionMode(String mTranslatedPexipConnectionMode) {
        this.translatedPexipConnectionMode = mTranslatedPexipConnectionMode;
    }

    public void setWaitingForMuteState(boolean waitingForMuteState) {
        isWaitingForMuteState = waitingForMuteState;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setMuted(boolean mMuted) {
        this.isMuted = mMuted;
    }

    public void setTalking(boolean mTalking) {
        this.isTalking = mTalking;
    }

    public boolean isMe() {
        return isMe;
    }

    public void setMe(boolean mMe) {
        this.isMe = mMe;
    }

    /**
     * Returns the first non-empty id in the order web, audio, video. For example, an empty web id,
     * audio "a1" and video "v1" gives "a1". When all three are empty, the result is the empty
     * string.
     */
    public String getMainId() {

        if (!Utils.isEmpty(webUserId)) {
            return webUserId;
        } else if (!Utils.isEmpty(audioUserId)) {
            return audioUserId;
        } else if (!Utils.isEmpty(videoUserId)) {
            return videoUserId;
        }

        return "";
    }

    /**
     * Debug text built from getMainId plus each raw id, so an unset id prints as null. The muted
     * and me suffixes appear only when those flags are true.
     */
    @Override
    public String toString() {
        return "Main ID: " + getMainId() + " - A:" + audioUserId + " - W:" + webUserId +
                " - V:" + videoUserId + " - TranslatedPexipConnectionMode:" + getTranslatedPexipConnectionMode() +
                (isMuted() ? " (muted)" : "") + (isMe() ? " (me)" : "");
    }

    /**
     * Fills in only what this record lacks. The web id, video id and connection mode are copied
     * from the other attendee when they are empty here and non-empty there. isMe becomes true if
     * either record is me and is never reset to false. Values already present always win, and the
     * audio id and the remaining flags are not touched.
     */
    public void merge(Attendee attendee) {
        if (attendee.isMe()) {
            isMe = true;
        }

        if (!Utils.isEmpty(attendee.webUserId) && Utils.isEmpty(webUserId)) {
            webUserId = attendee.webUserId;
        }

        if (!Utils.isEmpty(attendee.videoUserId) && Utils.isEmpty(videoUserId)) {
            videoUserId = attendee.videoUserId;
        }

        if (!Utils.isEmpty(attendee.getTranslatedPexipConnectionMode()) && Utils.isEmpty(translatedPexipConnectionMode)) {
            translatedPexipConnectionMode = attendee.translatedPexipConnectionMode;
        }
    }
}
