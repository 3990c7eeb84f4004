/*
 * Numbers the service's commands so a command can travel as a Message's integer and be mapped
 * back, and holds on each constant the controller that handles it.
 */
package com.sydabex.common.service;

public enum MainServiceCommands {

    NULL                               (0),
    START_SERVICE                  (10),
    STOP_SERVICE                   (11),
    START_FOREGROUND               (12),
    STOP_FOREGROUND                (13),
    CONNECTION                     (20);

    private int                      value;
    /**
     * Mutable state on shared enum constants; null until MainService.onCreate assigns it to all of
     * them.
     */
    private IControllerUsedByMainService commandsController;

    MainServiceCommands(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public IControllerUsedByMainService getCommandsController() {
        return commandsController;
    }

    /**
     * The common service handles its own commands, so it joins itself to each of them once made.
     */
    static void setCommandsController(IControllerUsedByMainService controller) {
        for (MainServiceCommands command : MainServiceCommands.values()) {
            command.commandsController = controller;
        }
    }

    /**
     * Linear search: 11 gives STOP_SERVICE, while 99 gives NULL rather than null, so callers
     * always get a constant.
     */
    public static MainServiceCommands getServiceCommandFromValue(int value) {

        for (MainServiceCommands command : MainServiceCommands.values()) {
            if (command.getValue() == value) {
                return command;
            }
        }

        return NULL;
    }
}
