package com.sydabex.vision.service;

import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.VisionConferenceController;

/**
 * The vision-only commands, run on the service thread by VisionServiceExtension's handler, each by
 * the controller it names.
 */
public enum VisionServiceCommands {

    /**
     * Commande inconnue
     */
    NULL(0, null),

    /**
     * Commandes MainActivityController
     */
    MAIN_ACTIVITY_INIT_CAMERA_ERROR(200, MainActivityController.getInstance()),

    MAIN_ACTIVITY_ASK_DISCONNECTION(201, MainActivityController.getInstance()),

    // obj = the conversation id (String)
    MAIN_ACTIVITY_ASK_OPEN_CHAT(202, MainActivityController.getInstance()),

    MAIN_ACTIVITY_ASK_CLOSE_CHAT(203, MainActivityController.getInstance()),

    MAIN_ACTIVITY_TOGGLE_PARTICIPANTS_VIEW(204, MainActivityController.getInstance()),

    // arg1 = the mode
    MAIN_ACTIVITY_CHANGE_MODE(205, MainActivityController.getInstance()),

    // arg1 = the alpha
    MAIN_ACTIVITY_CHANGE_MODE_SCROLL(206, MainActivityController.getInstance()),

    /**
     * Commandes VisionConferenceController, obj = Bundle {title}
     */
    CONFERENCE_HEADERLINE_CHANGE(210, VisionConferenceController.getInstance());

    private final int value;

    private final IControllerUsedByVisionService commandsController;

    VisionServiceCommands(int value, IControllerUsedByVisionService controller) {
        this.value = value;
        this.commandsController = controller;
    }

    public int getValue() {
        return this.value;
    }

    public IControllerUsedByVisionService getCommandsController() {
        return this.commandsController;
    }

    /**
     * @return the command of that value, or NULL if none
     */
    public static VisionServiceCommands getServiceCommandFromValue(int pValue) {
        for (VisionServiceCommands who : VisionServiceCommands.values()) {
            if (who.getValue() == pValue) {
                return who;
            }
        }
        return VisionServiceCommands.NULL;
    }
}
