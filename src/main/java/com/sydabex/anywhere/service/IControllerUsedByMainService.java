package com.sydabex.anywhere.service;

import com.sydabex.anywhere.controllers.IController;

/**
 * {@link IController} that receives commands dispatched by the {@link MainService}.
 */
public interface IControllerUsedByMainService extends IController {


    /**
     * Handles a command sent by the main service.
     */
    public void handleCommandFromService(MainService mainService, MainServiceCommands command, Object parameter, int param1, int param2);
}
