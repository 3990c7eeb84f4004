/*
 * Turns user-level conference actions such as mute, hold, lock, recording, console switch and
 * disconnect into server actions sent through VisionServerCommandsController.sendAction. For mute
 * and hold, a web user is addressed through its linked audio and video user ids, with one action
 * each, while "*" addresses everyone in a single action. Mute, lock and recording also mark a
 * pending state and raise events carrying "value" and "now"=false.
 */
package com.sydabex.vision.controllers;

import android.os.Bundle;

import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

public class VisionServerCommandsHelper {
    private static final String TAG = "ServerCommandsHelper";

    /**
     * Sends the inverse of my web user's mute flag. For example, isMuted true sends mute false,
     * which is posted as "0". The id is my audio user id when it is non-empty, else my web user
     * id, and nothing is sent if both are empty.
     */
    public static void selfMuteToggle() {
        ANWDebug.log(TAG,"Toggle mute action on myself");
        VisionUser me = VisionConferenceController.getInstance().getMyWebUser();
        boolean isMuted = me.isMuted();
        String meId = !Utils.isEmpty(VisionConferenceController.getInstance().getMyAudioUserId()) ? VisionConferenceController.getInstance().getMyAudioUserId() : me.getUserID();
        if (!Utils.isEmpty(meId)) {
            muteToggle(meId, !isMuted);
        }
    }

    /**
     * Takes the wanted state from the caller and passes my web user id directly, without the
     * audio-id preference or the emptiness check.
     */
    public static void selfMuteToggle(boolean intentToMute) {
        ANWDebug.log(TAG,"Toggle mute action on myself");
        VisionUser me = VisionConferenceController.getInstance().getMyWebUser();
        String meId = me.getUserID();
        muteToggle(meId, intentToMute);
    }

    /**
     * userId must be non-null and, unless it is "*", must name a web user that
     * VisionConferenceController can find, because the lookup result is used directly.
     */
    public static void muteToggle(String userId, boolean mute) {
        Bundle b = new Bundle();
        b.putSerializable("value", mute);
        b.putSerializable("now", false);
        // "*" sends one action for all users and marks the conference as waiting for the mute-all
        // state. The per-user branch instead marks each targeted sub-user.
        if (userId.equals("*")) {
            // Mute all case
            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_MUTESTATUS, "*", mute ? "1" : "0");
            VisionConferenceController.getInstance().setWaitingForMuteAllState();
            MainServiceController.getInstance().raiseEvent(InternalMessage.CONFERENCE_MUTE_UPDATED, b);
            MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.CONFERENCE_MUTE_UPDATED, b);
        } else {
            VisionUser u = VisionConferenceController.getInstance().getWebUserWithId(userId);
            u.isMe();
            // If we already have an audio part, mute it
            if (!Utils.isEmpty(u.getAudioUserID())) {
                VisionConferenceController.getInstance().getUserById(u.getAudioUserID()).setWaitingForMuteState(true);
                VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_MUTESTATUS, u.getAudioUserID(), mute ? "1" : "0");
            }
            if (u instanceof VisionUser) {
                // If we already have a video part, mute it
                String videoPart = u.getVideoUserID();
                // The video part is handled only when the lookup by its id returns a user, and
                // that user's own getUserID is what gets posted.
                VisionUser videoPartUsr = VisionConferenceController.getInstance().getUserById(videoPart);
                if (videoPartUsr != null) {
                    videoPartUsr.setWaitingForMuteState(true);
                    VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_MUTESTATUS, videoPartUsr.getUserID(), mute ? "1" : "0");
                }
            }
            // The per-user branch raises only the service callback USER_ON_PROPERTY_CHANGE, naming
            // userId and IS_MUTED. It does not raise the internal CONFERENCE_MUTE_UPDATED message.
            b.putSerializable("userId", userId);
            b.putSerializable("property", UserController.UserProperty.IS_MUTED);
            MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.USER_ON_PROPERTY_CHANGE, b);
        }
    }

    public static void muteAllToggle(boolean mute) {
        muteToggle("*", mute);
    }

    /**
     * Routes like muteToggle but marks no waiting state and raises no events. The video part is
     * chosen by a non-empty id alone, with no user lookup.
     */
    public static void onHoldToggle(String userId, boolean hold) {
        if (userId != null && userId.equals("*")) {
            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_HOLDSTATUS, "*", hold ? "1" : "0");
        } else {
            VisionUser u = VisionConferenceController.getInstance().getWebUserWithId(userId);
            u.isMe();
            // If we already have an audio part, put it on hold
            if (!Utils.isEmpty(u.getAudioUserID())) {
                VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_HOLDSTATUS, u.getAudioUserID(), hold ? "1" : "0");
            }
            if (u instanceof VisionUser && !Utils.isEmpty(u.getVideoUserID())) {
                // Put the video part on hold
                VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_HOLDSTATUS, u.getVideoUserID(), hold ? "1" : "0");
            }
        }
    }

    public static void onHoldAllToggle(boolean hold) {
        onHoldToggle("*", hold);
    }

    public static void lockToggle(boolean doLock) {
        VisionConferenceController controller = VisionConferenceController.getInstance();

        // A VisionConference gets ACTION_LOCKPEXIPCONFERENCE with the boolean itself, posted as
        // "true" or "false". Any other conference gets ACTION_LOCK with "1" or "0".
        if (controller.getConference() instanceof VisionConference) {
            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_LOCKPEXIPCONFERENCE, doLock);
        } else {
            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_LOCK, doLock ? "1" : "0");
        }

        Bundle b = new Bundle();
        b.putSerializable("value", doLock);
        b.putSerializable("now", false);
        controller.setWaitingForLockState();
        MainServiceController.getInstance().raiseEvent(InternalMessage.CONFERENCE_LOCK_UPDATED, b);
        MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.CONFERENCE_LOCK_UPDATED, b);
    }

    /**
     * Same event pattern as lockToggle, except that the conference is marked waiting and the
     * events are raised before the action is sent.
     */
    public static void recordingToggle(boolean record) {
        VisionConferenceController controller = VisionConferenceController.getInstance();

        Bundle b = new Bundle();
        b.putSerializable("value", record);
        b.putSerializable("now", false);
        controller.setWaitingForRecordingState();
        MainServiceController.getInstance().raiseEvent(InternalMessage.CONFERENCE_RECORDING_UPDATED, b);
        MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.CONFERENCE_RECORDING_UPDATED, b);

        // Sent once waiting, as its answer may come first: param = "1" or "0", param2 = "1", param3 = "false".
        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_RECORD, record ? "1" : "0", "1", "false");
    }

    public static void switchConsole(boolean web) {
        ANWDebug.log(TAG,String.format("Console : Switched to %1$s billing",web ? "web" : "audio"));
        // The boolean is posted as "true" or "false" in param and the security key in param2.
        // executeSendAction also adds the key as securityKey when it is non-null.
        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_SWITCHINTERFACE, web, VisionHttpClient.HTTP_CLIENT.getSecurityKey());
    }

    /**
     * Null or empty ids are ignored. My own web user id disconnects locally through
     * VisionConnectionController, and any other id sends ACTION_DISCONNECT, which
     * executeSendAction posts even while a disconnect is in progress.
     */
    public static void disconnectUser(String userId) {
        if (!Utils.isEmpty(userId)) {
            ANWDebug.log(TAG,String.format("Disconnecting user %1$s", userId));
            if (userId.equals(VisionConferenceController.getInstance().getMyWebUserId())){
                VisionConnectionController.getInstance().disconnect(false);
            }else {
                VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_DISCONNECT, userId);
            }
        }
    }

}
