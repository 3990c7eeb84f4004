/*
 * Lets a controller receive a command, a payload and two integers from MainService.
 */
package com.sydabex.vision.service;

public interface IControllerUsedByMainService {
    void handleCommandFromService(MainService service, MainServiceCommands command, Object data, int arg1, int arg2);
}
