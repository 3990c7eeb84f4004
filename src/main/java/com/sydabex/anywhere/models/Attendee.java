/*
 * Holds one conference attendee as seen from up to three sources, with a separate id for the web,
 * audio and video side plus mute, talking and role state. getMainId picks one identifying id from
 * those three. merge folds a second Attendee describing the same person into this one, filling in
 * only the ids that are still empty here. The setters store their argument with no change
 * tracking.
 */
package com.sydabex.anywhere.models;

import android.content.Context;

import com.sydabex.anywhere.R;
import com.sydabex.common.tools.Utils;

public class Attendee {
    private static final String TAG = "Attendee";

    private boolean isMuted;
    private boolean isWaitingForMuteState;
    private boolean isMe;
    private boolean isPaired;

    private int callType;
    private String userRole;
    private String arrival;
    private String userName;
    private String phone;
    private String comment;
    private boolean isOpen;
    private boolean isHoldOn;
    private boolean isInLobby;
    private boolean isTalking;
    private boolean isMoving;

    private String audioUserId;
    private String webUserId;
    private String videoUserId;
    private String translatedPexipConnectionMode;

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
        return this.webUserId;
    }

    String getVideoUserId() {
        return this.videoUserId;
    }

    public String getAudioUserId() { return this.audioUserId; }

    public void setUserName(String str) {
        this.userName = str;
    }

    public String getUserName() {
        return this.userName;
    }

    public boolean isWaitingForMuteState() {
        return this.isWaitingForMuteState;
    }

    public boolean isMuted() {
        return this.isMuted;
    }

    public boolean isTalking() {
        return this.isTalking;
    }

    public String getUserRole() {
        return this.userRole;
    }

    // get string for role
    public static String getUserRoleString(Context ctx, String role) {
        // Maps the role codes "0", "1" and "2" to localized strings, and any other code to an
        // empty string. role must be non-null, because switching on a null String throws
        // NullPointerException.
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

    public String getTranslatedPexipConnectionMode() { return this.translatedPexipConnectionMode; };

    public void setUserRole(String role) {
        this.userRole = role;
    }

    public void setTranslatedPexipConnectionMode(String translatedPexipConnectionMode) {
        this.translatedPexipConnectionMode = translatedPexipConnectionMode;
    }

    public void setWaitingForMuteState(boolean isWaiting) {
        this.isWaitingForMuteState = isWaiting;
    }

    public boolean isOpen() {
        return this.isOpen;
    }

    public void setMuted(boolean muted) {
        this.isMuted = muted;
    }

    public void setTalking(boolean talking) {
        this.isTalking = talking;
    }

    public boolean isMe() {
        return this.isMe;
    }

    public void setMe(boolean me) {
        this.isMe = me;
    }

    /**
     * Returns the first non-empty id in the order web, audio, video, as judged by Utils.isEmpty,
     * and an empty string when all three are empty. For example, with no web id, audio id "a1" and
     * video id "v1", the result is "a1".
     */
    public String getMainId() {
        if (!Utils.isEmpty(this.webUserId)) {
            return this.webUserId;
        }

        if (!Utils.isEmpty(this.audioUserId)) {
            return this.audioUserId;
        }

        if (!Utils.isEmpty(this.videoUserId)) {
            return this.videoUserId;
        }

        return "";
    }

    @Override
    public String toString() {
        // Prints the chosen main id and then each raw id, so an unset id shows as the text "null".
        return "Main ID: " + getMainId() + " - A:" + audioUserId + " - W:" + webUserId + " - V:" + videoUserId + " - TranslatedPexipConnectionMode:" + translatedPexipConnectionMode +
                (isMuted() ? " (muted)" : "") +
                (isMe() ? " (me)" : "");
    }

    /**
     * Only adds information. merge can set isMe to true but never clears it. The web id, video id
     * and connection mode are copied only where this object's value is empty and the other's is
     * not, so existing values win. The audio id, name, role and mute and talking flags are not
     * merged. newAttendee must be non-null.
     */
    public void merge(Attendee newAttendee) {
        if (newAttendee.isMe())
            this.isMe = true;
        if (!Utils.isEmpty(newAttendee.webUserId) && Utils.isEmpty(this.webUserId))
            this.webUserId = newAttendee.webUserId;
        if (!Utils.isEmpty(newAttendee.videoUserId) && Utils.isEmpty(this.videoUserId))
            this.videoUserId = newAttendee.videoUserId;
        if (!Utils.isEmpty(newAttendee.translatedPexipConnectionMode) && Utils.isEmpty(this.translatedPexipConnectionMode))
            this.translatedPexipConnectionMode = newAttendee.translatedPexipConnectionMode;
    }
}
