package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IVisionServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * User-interface events from the main activity. These include mode and scroll-mode changes, camera
 * open failures, dialogs opening and closing, and the answer to the low-consumption confirmation
 * dialog. They also cover user requests to open or close the chat, to disconnect and to toggle the
 * participants view, plus low-consumption mode switching on or off. Unlike most listeners here,
 * this one extends IVisionServiceListenerBase instead of IMainServiceListenerBase. Every callback
 * has a PreCall variant that runs before it and also receives the MainService. The low-consumption
 * confirmation callback reports the user's answer, while onLowConsumptionModeChanged reports the
 * actual switch; they are separate events. The Ask callbacks carry user requests, not completed
 * actions. All parameters arrive in a Bundle whose entries are optional, so implementations must
 * tolerate missing keys.
 */
public interface IMainActivityListener extends IVisionServiceListenerBase {


    /**
     * <p><code>onChangeModeCallback</code> is called when the local graphical interface mode changes.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onChangeModeCallback(Bundle aParameters);

    /**
     * <p><code>onChangeModeCallbackPreCall</code> is executed before {@link #onChangeModeCallback(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onChangeModeCallbackPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onChangeModeScrollCallback</code> is called when the local graphical interface scroll mode changes.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onChangeModeScrollCallback(Bundle aParameters);

    /**
     * <p><code>onChangeModeScrollCallbackPreCall</code> is executed before {@link #onChangeModeScrollCallback(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onChangeModeScrollCallbackPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onInitCameraErrorCallback</code> is called when camera(s) cannot be open.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onInitCameraErrorCallback(Bundle aParameters);

    /**
     * <p><code>onInitCameraErrorCallbackPreCall</code> is executed before {@link #onInitCameraErrorCallback(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onInitCameraErrorCallbackPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onMainActivityDialogOpened</code> is called when the user opened a dialog Main Activity.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onMainActivityDialogOpened(Bundle aParameters);

    /**
     * <p><code>onMainActivityDialogOpenedPreCall</code> is executed before {@link #onMainActivityDialogOpened(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onMainActivityDialogOpenedPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onMainActivityDialogClosed</code> is called when the user closes a Main Activity' dialog.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onMainActivityDialogClosed(Bundle aParameters);

    /**
     * <p><code>onMainActivityDialogClosedPreCall</code> is executed before {@link #onMainActivityDialogClosed(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onMainActivityDialogClosedPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onAskOpenCloseLowConsumptionConfirmCallback</code> is called after user answered the low consumption mode confirmation dialog.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onAskOpenCloseLowConsumptionConfirmCallback(Bundle aParameters);

    /**
     * <p><code>onAskOpenCloseLowConsumptionConfirmCallbackPreCall</code> is executed before {@link #onAskOpenCloseLowConsumptionConfirmCallback(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onAskOpenCloseLowConsumptionConfirmCallbackPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onAskCloseChatCallback</code> is called when the user asks to close the chat.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onAskCloseChatCallback(Bundle aParameters);

    /**
     * <p><code>onAskCloseChatCallbackPreCall</code> is executed before {@link #onAskCloseChatCallback(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onAskCloseChatCallbackPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onAskOpenChatCallback</code> is called when the user asks to open the chat.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onAskOpenChatCallback(Bundle aParameters);

    /**
     * <p><code>onAskOpenChatCallbackPreCall</code> is executed before {@link #onAskOpenChatCallback(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onAskOpenChatCallbackPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onAskDisconnectionCallback</code> is called when the user asks to disconnect from server.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onAskDisconnectionCallback(Bundle aParameters);

    /**
     * <p><code>onAskDisconnectionCallbackPreCall</code> is executed before {@link #onAskDisconnectionCallback(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onAskDisconnectionCallbackPreCall(MainService aService, Bundle aParameters);


    /**
     * <p><code>onToggleParticipantsViewCallback</code> is called when the user toggles the participants view.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onToggleParticipantsViewCallback(Bundle aParameters);

    /**
     * <p><code>onToggleParticipantsViewCallbackPreCall</code> is executed before {@link #onToggleParticipantsViewCallback(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onToggleParticipantsViewCallbackPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onLowConsumptionModeChanged</code> is called when the low consumption mode is either switched on or off.</p>
     *
     * @param aParameters a Bundle that may contain one or more optional objects used if any.
     */
    void onLowConsumptionModeChanged(Bundle aParameters);

    /**
     * <p><code>onLowConsumptionModeChangedPreCall</code> is executed before {@link #onLowConsumptionModeChanged(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onLowConsumptionModeChangedPreCall(MainService aService, Bundle aParameters);


}
