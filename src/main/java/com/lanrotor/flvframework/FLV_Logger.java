package com.lanrotor.flvframework;

/**
 * Handler for log messages coming from the native code.
 */
public interface FLV_Logger
{
	/**
	 * Handle the events from native code.
	 * @param level Level of the log message
	 * @param message The text message
	 */
	void handler(FLV_LogLevel level, String message);
}
