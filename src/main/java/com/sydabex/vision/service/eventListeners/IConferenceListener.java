package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Conference events: creation, server-side property changes, participants joining and leaving,
 * changes to lock, mute, on-hold and recording state, user merge proposals and pairing-code
 * changes. Every callback has a PreCall variant that runs before it and also receives the
 * MainService. Property changes arrive through onConferenceOnPropertyChange as a separate event
 * from the specific state-update callbacks. All data arrives in a Bundle whose entries are
 * optional, so implementations must handle missing keys.
 */
public interface IConferenceListener extends IMainServiceListenerBase {

    /**
     * <p><code>onConferenceCreated</code> is called when user is part of an on-going conference.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConferenceCreated(Bundle aParameters);

    /**
     * <p><code>onConferenceCreatedPreCall</code> is executed before {@link #onConferenceCreated(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConferenceCreatedPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onConferenceOnPropertyChange</code> is called when the conference properties change on server side.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConferenceOnPropertyChange(Bundle aParameters);

    /**
     * <p><code>onConferenceOnPropertyChangePreCall</code> is executed before {@link #onConferenceOnPropertyChange(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConferenceOnPropertyChangePreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onParticipantLeave</code> is called when a participant leaves the conference.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onParticipantLeave(Bundle aParameters);

    /**
     * <p><code>onParticipantLeavePreCall</code> is executed before {@link #onParticipantLeave(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onParticipantLeavePreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onConferenceLockUpdated</code> is called when the conference lock state is updated.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConferenceLockUpdated(Bundle aParameters);

    /**
     * <p><code>onConferenceLockUpdatedPreCall</code> is executed before {@link #onConferenceLockUpdated(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConferenceLockUpdatedPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onConferenceMuteUpdated</code> is called when the conference audio mute state is updated.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConferenceMuteUpdated(Bundle aParameters);

    /**
     * <p><code>onConferenceMuteUpdatedPreCall</code> is executed before {@link #onConferenceMuteUpdated(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConferenceMuteUpdatedPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onConferenceOnHoldUpdated</code> is called when the conference on-hold state is updated.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConferenceOnHoldUpdated(Bundle aParameters);

    /**
     * <p><code>onConferenceOnHoldUpdatedPreCall</code> is executed before {@link #onConferenceOnHoldUpdated(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConferenceOnHoldUpdatedPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onConferenceRecordingUpdated</code> is called when the conference audio is recorded or not.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onConferenceRecordingUpdated(Bundle aParameters);

    /**
     * <p><code>onConferenceRecordingUpdatedPreCall</code> is executed before {@link #onConferenceRecordingUpdated(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onConferenceRecordingUpdatedPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onParticipantAdded</code> is called when a participant is added to the conference.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onParticipantAdded(Bundle aParameters);

    /**
     * <p><code>onParticipantAddedPreCall</code> is executed before {@link #onParticipantAdded(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onParticipantAddedPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onMergeUser</code> is called to propose the user to merge.</p>
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onMergeUser(Bundle aParameters);

    /**
     * <p><code>onMergeUserPreCall</code> is executed before {@link #onMergeUser(Bundle)}</p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onMergeUserPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onPairingCodeUpdated</code> is called when participant's pairing code changes.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onPairingCodeUpdated(Bundle aParameters);

    /**
     * <p><code>onPairingCodeUpdatedPreCall</code> is executed before {@link #onPairingCodeUpdated(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onPairingCodeUpdatedPreCall(MainService aService, Bundle aParameters);

}
