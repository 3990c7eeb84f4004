package com.lanrotor.flvframework;

/**
 * Handler (callback) for status messages coming from FMS server or other parts of the system
 */
public interface FLV_Handler
{
	/**
	 * Respond to status messages
	 *
	 * @param json JSON message
	 */
	void handler(String json);
}
