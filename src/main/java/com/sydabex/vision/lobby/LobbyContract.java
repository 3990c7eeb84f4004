package com.sydabex.vision.lobby;

import com.sydabex.common.BasePresenter;
import com.sydabex.common.BaseView;

/**
 * @brief   Lobby is the Activity that is shown when the application try to join a conference
 *          and automatically the WebRTC SDP is transmitted to the Vision2 Server
 *
 * In this Activity exists a connection animation and is in charge to wait the AUTOLOGIN_TIME,
 * send SDP to Vision2 Server when the application has My User in the conference and go to
 * MainActivity when the connection is accepted
 */

public interface LobbyContract {

    /**
     * Implementations decide when the local SDP is sent, when an attempt is cancelled, and whether
     * the conference is entered in ECO mode. isSdpSent stays true from sending until the
     * connection is established.
     */
    interface Presenter extends BasePresenter {
        /**
         * Delete references to this presenter in the EventBus
         */
        void unregisterToEventBus();

        /**
         * Send SDP in case all data are present (Vision2 Conference Controller, Vision2 User)
         */
        void sendSdpIfReady( boolean manualEnter );

        /**
         * @param force true, force the cancellation independently of the status of SDP (already or not)
         * @return true if the SDP had not been sent yet, else false
         */
        boolean cancelConnectionAttempt( boolean force );

        /**
         * @return true if the application will enter in the conference in ECO mode
         */
        boolean isEnteringInEcoMode();

        /**
         * Change the value of mIsEnteringInEcoMode with the new boolean one
         *
         * @param isEnteringInEcoMode let the application know if it has to enter in the conference
         *                            in ECO mode (low resolution, low FPS etc.)
         */
        void setEnteringInEcoMode( boolean isEnteringInEcoMode );

        /**
         * @return true if the application already has sent the SDP
         */
        boolean isSdpSent();
    }

    /**
     * Driven by the presenter, which may call connectionError, forceEcoMode or goToMainActivity
     * from event callbacks at any time after construction.
     */
    interface View extends BaseView< Presenter > {
        /**
         * Start the connection animation
         */
        void startConnectionAnimation();

        /**
         * Stop the connection animation
         */
        void stopConnectionAnimation();

        /**
         * The presenter calls this from its own constructor, before start(), so implementations
         * must accept it while still setting up.
         */
        void setPresenter( Presenter presenter );

        /**
         * This procedure marks the application as in ECO mode
         */
        void forceEcoMode();

        /**
         * Called when the connection to the Vision server has failed,
         * when NETWORK_UNAVAILABLE event happens.
         */
        void connectionError();

        /**
         * Close this Activity and start the MainActivity
         */
        void goToMainActivity();
    }
}
