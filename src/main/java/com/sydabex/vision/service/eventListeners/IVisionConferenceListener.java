package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IVisionServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Start and end of hard privacy mode in a conference; after the stop callback the user can return
 * to normal mode. This listener extends IVisionServiceListenerBase. Each callback has a PreCall
 * that runs first and also receives the MainService.
 */
public interface IVisionConferenceListener extends IVisionServiceListenerBase {

    /**
     * <p><code>onVisionConferenceStartHardPrivacyMode</code> is called when a hard privacy is expected in a conference.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onVisionConferenceStartHardPrivacyMode(Bundle aParameters);

    /**
     * <p><code>onVisionConferenceStartHardPrivacyModePreCall</code> is executed before {@link #onVisionConferenceStartHardPrivacyMode(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onVisionConferenceStartHardPrivacyModePreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onVisionConferenceStopHardPrivacyMode</code> is called when hard privacy is over and user can return to normal mode.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onVisionConferenceStopHardPrivacyMode(Bundle aParameters);

    /**
     * <p><code>onVisionConferenceStopHardPrivacyModePreCall</code> is executed before {@link #onVisionConferenceStopHardPrivacyMode(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onVisionConferenceStopHardPrivacyModePreCall(MainService aService, Bundle aParameters);

}
