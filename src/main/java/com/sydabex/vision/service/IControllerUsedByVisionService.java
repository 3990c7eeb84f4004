/*
 * Lets a controller receive a VisionServiceCommands command, a payload and two integers.
 */
package com.sydabex.vision.service;

public interface IControllerUsedByVisionService {
    void handleCommandFromVisionService(MainService service, VisionServiceCommands command, Object data, int arg1, int arg2);
}
