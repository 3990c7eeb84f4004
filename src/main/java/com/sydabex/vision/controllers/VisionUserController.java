/*
 * Applies per-user property changes to the current conference's models and tracks the last active
 * speaker. setProperty is overloaded by value type: the boolean form handles IS_TALKING by storing
 * the flag and the speaker's name and raising VISION_USER_LAST_ACTIVE_SPEAKER_UPDATED. The String
 * form sets the video id or a connection mode on the VisionUser and returns the old value. The int
 * form returns its input unchanged. activeSpeakerNow and getActiveSpeakerName read back the state
 * kept by the boolean form.
 */
package com.sydabex.vision.controllers;

import android.os.Bundle;

import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.tools.Utils;
import com.sydabex.vision.models.Attendee;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainServiceController;

public class VisionUserController {
    private final static String TAG = VisionUserController.class.getSimpleName();
    /**
     * Keeps the last speaker's name after talking stops; it changes only when a talking user is
     * found.
     */
    private String mActiveSpeakerName;
    private boolean mActiveSpeakerNow;

    public static VisionUserController getInstance() {
        return VisionUserController.LazyHolder.INSTANCE;
    };

    /**
     * Returns value as given, whatever the property.
     */
    public boolean   setProperty(UserController.UserProperty property, String userId, boolean value) {
        switch (property) {
            case IS_TALKING:
                Bundle bundle = new Bundle();
                bundle.putBoolean("talking", value);
                mActiveSpeakerNow = value;
                // When value is false, or the user is not found, the bundle carries only "talking"
                // and has no "userName".
                if(value) {
                    VisionUser user = VisionConferenceController.getInstance().getUserById(userId);
                    if(user != null) {
                        this.mActiveSpeakerName = user.getUserName();
                        bundle.putString("userName", mActiveSpeakerName);
                    }
                }
                // Raised on every IS_TALKING update, whether talking started or stopped.
                MainServiceController.getInstance().raiseEvent(InternalMessage.VISION_USER_LAST_ACTIVE_SPEAKER_UPDATED, bundle);
                break;

            default:
                break;
        }

        return value;
    };
    /**
     * No property is handled here, so value is returned unchanged.
     */
    public int       setProperty(UserController.UserProperty property, String userId, int value) {
        VisionUser user = VisionConferenceController.getInstance().getConference().getUserById(userId);

        switch (property) {

            default:
                break;
        }

        return value;
    }

    /**
     * Returns the value held before the change for the three handled properties; for any other
     * property it stores nothing and returns value itself.
     */
    String  setProperty(UserController.UserProperty property, String userId, String value) {
        VisionConference conference = VisionConferenceController.getInstance().getConference();
        VisionUser user = VisionConferenceController.getInstance().getConference().getUserById(userId);
        // Attendee may be null and is checked, but user is used without a check, so userId must
        // name a user of the current conference.
        Attendee attendee = conference.getAttendee(userId);
        String strTmp = "";

        switch (property) {

            case VIDEO_USERID:
                strTmp = user.getVideoUserID();
                user.setVideoUserID(value);
                break;

            case PEXIP_CONNECTION_MODE:
                strTmp = user.getPexipConnectionMode();
                user.setPexipConnectionMode(value);
                break;

            case TRANSLATED_PEXIP_CONNECTION_MODE:
                strTmp = user.getTranslatedPexipConnectionMode();
                user.setTranslatedPexipConnectionMode(value);

                if (attendee != null) {
                    // The attendee changes only when value is not null and differs from or
                    // replaces an empty mode. Example: attendee "A" with value "B" becomes "B",
                    // while a null value leaves "A".
                    if (value != null && (Utils.isEmpty(attendee.getTranslatedPexipConnectionMode())
                            || !attendee.getTranslatedPexipConnectionMode().equals(value))) {
                        // Keep the attendee's connection mode in sync with the user's
                        attendee.setTranslatedPexipConnectionMode(value);
                    }
                }
                break;

            default:
                strTmp = value;
                break;
        }

        return strTmp;
    }

    public boolean activeSpeakerNow() {
        return  mActiveSpeakerNow;
    }
    public String getActiveSpeakerName() {
        return  mActiveSpeakerName;
    }

    private static class LazyHolder {
        static final VisionUserController INSTANCE = new VisionUserController();
    }
}
