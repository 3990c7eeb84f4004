package com.sydabex.common.service;

/**
 * Called on MainService's handler thread for each dequeued command, with the message's payload and
 * two integer arguments.
 */
public interface IControllerUsedByMainService {

	void handleCommandFromService(MainService mainService, MainServiceCommands commands, Object data, int arg1, int arg2);

}
