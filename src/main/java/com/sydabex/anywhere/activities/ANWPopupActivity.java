package com.sydabex.anywhere.activities;

import com.sydabex.common.activities.ActivityBase;

/**
 * Hosts the dialogs of the conference screens. It remembers the country codes last used to call
 * out and to call an attendee, which a new conference forgets
 * (ANWConferenceController.createConference).
 */
public class ANWPopupActivity extends ActivityBase {

    public static String lastCalledCountryCode;

    public static String lastAttendeeCalledCountryCode;
}
