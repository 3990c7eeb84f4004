package com.sydabex.vision.service;

import com.sydabex.vision.controllers.UserController;
import com.sydabex.vision.controllers.VisionAppShareController;
import com.sydabex.vision.controllers.VisionBackgroundController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionDialController;
import com.sydabex.vision.controllers.VisionInvitationController;
import com.sydabex.vision.controllers.VisionMemoryController;
import com.sydabex.vision.controllers.VisionPopupController;
import com.sydabex.vision.controllers.VisionServerCommandsController;
import com.sydabex.vision.controllers.VisionWebServicesController;
import com.sydabex.vision.controllers.WebRTCController;

/**
 * The list of Service Commands
 */
public enum MainServiceCommands {

    /**
     * Commande inconnue
     */
    NULL(0),

    /**
     * Commandes UI
     */

    /**
     * Lancement du Service normal
     */
    START_SERVICE(10),

    /**
     * Arrêt du Service normal
     */
    STOP_SERVICE(11),

    /**
     * Lancement en Foreground Service
     */
    START_FOREGROUND(12),

    /**
     * Arrêt du Foreground
     */
    STOP_FOREGROUND(13),


    /**
     * Commandes actions distantes
     */
    STREAMING_START(30),

    /**
     * Refresh disponible
     */
    STREAMING_REFRESH(31),

    /**
     * Arrêt du Streaming
     */
    STREAMING_STOP(32),

    /**
     * En attente de reconnection rapide
     */
    STREAMING_WAIT_RECONNECTION(33),

    /**
     * Demande de Reconnexion
     */
    STREAMING_REQUEST_RECONNECTION(34),

    /**
     * Session terminée
     */
    STREAMING_SESSION_IS_OVER(35),

    /**
     * Commandes système
     */

    /**
     * Lancement du controller dédié
     */
    START_BACKGROUND_MANAGER(40, VisionBackgroundController.getInstance()),

    /**
     * Arrêt du controller dédié
     */
    STOP_BACKGROUND_MANAGER(41, VisionBackgroundController.getInstance()),

    /**
     * Raise du SEND d'une Action Centrale
     */
    SEND_ACTION(50, VisionServerCommandsController.getInstance()),

    /**
     * Commandes UserController
     */
    SEND_EVENT_USER_UPDATED(69, UserController.getInstance()),

    /**
     * Commandes VisionConferenceController
     */
    ADD_USER(70, VisionConferenceController.getInstance()),

    REMOVE_USER(71, VisionConferenceController.getInstance()),

    MERGE_USER(72, VisionConferenceController.getInstance()),

    PAIRING_CODE(73, VisionConferenceController.getInstance()),

    CONFERENCE_MUTE_CHANGE(74, VisionConferenceController.getInstance()),

    CONFERENCE_LOCK_CHANGE(75, VisionConferenceController.getInstance()),

    CONFERENCE_ONHOLD_CHANGE(76, VisionConferenceController.getInstance()),

    CONFERENCE_TITLE_CHANGE(77, VisionConferenceController.getInstance()),

    UPDATE_USER_STATUS(78, VisionConferenceController.getInstance()),

    CONFERENCE_RECORDING_CHANGE(79, VisionConferenceController.getInstance()),

    /**
     * Commandes WebRTCController
     */
    WEBRTC_INITIALIZATION(80, WebRTCController.getInstance()),

    WEBRTC_DISPOSE(81, WebRTCController.getInstance()),

    /**
     * Commandes VisionDialController
     */
    DIAL_CALL_ME(90, VisionDialController.getInstance()),

    DIAL_ORDER(91, VisionDialController.getInstance()),

    DIAL_CALL(92, VisionDialController.getInstance()),

    /**
     * Commandes VisionAppShareController
     */
    APPSHARE_START(104, VisionAppShareController.getInstance()),

    APPSHARE_STOP(105, VisionAppShareController.getInstance()),

    APPSHARE_NEW_IMAGE_DATA(106, VisionAppShareController.getInstance()),

    APPSHARE_SWITCH_SHARING_MODE(107, VisionAppShareController.getInstance()),

    /**
     * Commandes VisionWebservicesController
     */
    WEBSERVICES_CALL_WEBMETHOD(110, VisionWebServicesController.getInstance()),

    /**
     * Commandes VisionMemoryController
     */
    MEMORY_OUT_OF_MEMORY(120, VisionMemoryController.getInstance()),

    /**
     * Commandes VisionPopupController
     */
    POPUP_DISPLAY_GLOBAL_POPUP(130, VisionPopupController.getInstance()),

    POPUP_CLOSE_GLOBAL_POPUP(131, VisionPopupController.getInstance()),

    INVITATION_SEND_EMAIL(132, VisionInvitationController.getInstance()),

    INVITATION_SEND_LINK(133, VisionInvitationController.getInstance());

    private int value;

    /**
     * Left null by the one-argument constructor. Such commands are handled by MainService itself.
     */
    private IControllerUsedByMainService commandsController;

    private MainServiceCommands(int value) {
        this.value = value;
    }

    private MainServiceCommands(int value, IControllerUsedByMainService controller) {
        this.value = value;
        this.commandsController = controller;
    }

    /**
     * Permet de récupérer la valeur d'un enum
     *
     * @return Retourne la valeur en Entier
     */
    public int getValue() {
        // Values are explicit, not ordinals, so constants can be reordered. Changing a number
        // changes the code that senders and receivers exchange.
        return this.value;
    }

    /**
     * Permet de récupérer le controller qui traite la commande
     *
     * @return Le controller, ou null si la commande est traitée par le service
     */
    public IControllerUsedByMainService getCommandsController() {
        return this.commandsController;
    }

    /**
     * Permet de transformer un int en Enum
     *
     * @param pValue La valeur d'une commande
     * @return La commande associée à la valeur, ou NULL si aucune
     */
    public static MainServiceCommands getServiceCommandFromValue(int pValue) {
        // values() returns a new array on each call, so every decoded message pays a small
        // allocation and a linear scan.
        for (MainServiceCommands who : MainServiceCommands.values()) {
            if (who.getValue() == pValue) {
                return who;
            }
        }
        return MainServiceCommands.NULL;
    }
}
