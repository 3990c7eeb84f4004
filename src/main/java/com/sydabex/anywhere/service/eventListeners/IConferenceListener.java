/*
 * Declares conference, pairing-code and participant events for MainServiceController listeners.
 * Each event is a pair: a Bundle-only method that fireEvent looks up by name when a local
 * broadcast arrives, and a PreCall method taking the MainService and the bundle that preCallback
 * looks up.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface IConferenceListener extends IMainServiceListenerBase {


    /**
     * onConferenceCreated
     */
    public void onConferenceCreated(Bundle dataBundle);
    /**
     * The PreCall form runs on the thread that calls preCallback, while onConferenceCreated runs
     * when the broadcast is received, so the two can run on different threads.
     */
    public void onConferenceCreatedPreCall(MainService service, Bundle dataBundle);


    /**
     * onConferenceOnHoldUpdated
     */
    public void onConferenceOnHoldUpdated(Bundle dataBundle);
    public void onConferenceOnHoldUpdatedPreCall(MainService service, Bundle dataBundle);


    /**
     * onConferenceMuteUpdated
     */
    public void onConferenceMuteUpdated(Bundle dataBundle);
    public void onConferenceMuteUpdatedPreCall(MainService service, Bundle dataBundle);


    /**
     * onConferenceLockUpdated
     */
    public void onConferenceLockUpdated(Bundle dataBundle);
    public void onConferenceLockUpdatedPreCall(MainService service, Bundle dataBundle);


    /**
     * onConferenceRecordingUpdated
     */
    public void onConferenceRecordingUpdated(Bundle dataBundle);
    public void onConferenceRecordingUpdatedPreCall(MainService service, Bundle dataBundle);


    /**
     * onPairingCodeUpdated
     */
    public void onPairingCodeUpdated(Bundle dataBundle);
    public void onPairingCodeUpdatedPreCall(MainService service, Bundle dataBundle);


    /**
     * onConferenceOnPropertyChange
     */
    public void onConferenceOnPropertyChange(Bundle dataBundle);
    public void onConferenceOnPropertyChangePreCall(MainService service, Bundle dataBundle);


    /**
     * onParticipantAdded
     */
    public void onParticipantAdded(Bundle dataBundle);
    public void onParticipantAddedPreCall(MainService service, Bundle dataBundle);


    /**
     * onParticipantLeave
     */
    public void onParticipantLeave(Bundle dataBundle);
    public void onParticipantLeavePreCall(MainService service, Bundle dataBundle);


    /**
     * onMergeUser
     */
    public void onMergeUser(Bundle dataBundle);
    /**
     * Every PreCall here takes two arguments, so these events must be dispatched with
     * haveObjectParameter false; a listener must implement IConferenceListener to receive any of
     * them.
     */
    public void onMergeUserPreCall(MainService service, Bundle dataBundle);






}
