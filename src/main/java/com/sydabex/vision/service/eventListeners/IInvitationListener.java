package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Signals that the data for a mail invitation or for an invitation link is ready. These are two
 * separate events. Each callback has a PreCall that runs first and also receives the MainService.
 */
public interface IInvitationListener extends IMainServiceListenerBase {

    /**
     * <p><code>onInvitationMailReady</code> is called when the invitation data needed to prepare the mail invitation is ready.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onInvitationMailReady(Bundle aParameters);

    /**
     * <p><code>onInvitationMailReadyPreCall</code> is executed before {@link #onInvitationMailReady(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onInvitationMailReadyPreCall(MainService aService, Bundle aParameters);

    /**
     * <p><code>onInvitationLinkReady</code> is called when the invitation data needed to prepare the invitation link is ready.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onInvitationLinkReady(Bundle aParameters);

    /**
     * <p><code>onInvitationLinkReadyPreCall</code> is executed before {@link #onInvitationLinkReady(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onInvitationLinkReadyPreCall(MainService aService, Bundle aParameters);

}
