package com.sydabex.anywhere.controllers;

import android.os.Bundle;

import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;

/**
 * Static helpers that turn the toggles of the screens and notification into server actions. The
 * new state shows when the server sends it back on the stream.
 */
public class ANWServerCommandsHelper {
    private static final String TAG = "ANWServerCommandsHelper";

    /**
     * Mutes or unmutes my audio: my audio user when I have one, else my web user.
     */
    public static void selfMuteToggle() {
        ANWDebug.log(TAG, "Toggle mute action on myself");
        User me = ANWConferenceController.getInstance().getMyWebUser();
        String myAudioUserId = ANWConferenceController.getInstance().getMyAudioUserId();
        String meId = !Utils.isEmpty(myAudioUserId) ? myAudioUserId : me.getUserID();
        if (!Utils.isEmpty(meId)) {
            muteToggle(meId, !me.isMuted());
        }
    }

    /**
     * userId is an audio user, or "*" for everyone (moderators keep their state); the mute-all
     * request waits for the server's aU.
     */
    public static void muteToggle(String userId, boolean mute) {
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_MUTESTATUS, userId, mute ? "1" : "0");
        if (userId.equals("*")) {
            ANWConferenceController.getInstance().setWaitingForMuteAllState();
            Bundle b = new Bundle();
            b.putSerializable("value", mute);
            b.putSerializable("now", false);
            MainServiceController.getInstance().getServiceInstance().raiseEvent(ANWMainServiceCallback.CONFERENCE_MUTE_UPDATED, b);
        }
    }

    /**
     * userId is an audio user, or "*" for everyone.
     */
    public static void onHoldToggle(String userId, boolean hold) {
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_HOLDSTATUS, userId, hold ? "1" : "0");
    }

    /**
     * Bills the conference as a web conference (true) or an audio console (false); the security
     * key also goes as param2.
     */
    public static void switchConsole(boolean web) {
        ANWDebug.log(TAG, String.format("Console : Switched to %1$s billing", web ? "web" : "audio"));
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_SWITCHINTERFACE, web, ANWHttpClient.HTTP_CLIENT.getSecurityKey());
    }
}
