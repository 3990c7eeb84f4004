package com.lanrotor.flvframework;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base exception for FLV framework that can contain an error code and message from FLV library.
 *
 */
public class FLV_Exception extends Exception
{
	private FLV_ErrorCode errorCode;

	/**
	 * Get the error code.
	 * @return error code from FLV.
	 */
	public FLV_ErrorCode getErrorCode()
	{
		return errorCode;
	}

	/**
	 * Constructor with error code.
	 * @param errorCode error code.
	 */
	public FLV_Exception(FLV_ErrorCode errorCode)
	{
		// No message is passed to the superclass here, so getMessage returns null.
		this.errorCode = errorCode;
	}

	/**
	 * Constructor with error code and message.
	 * @param errorCode error code.
	 * @param message Message.
	 */
	public FLV_Exception(FLV_ErrorCode errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Constructor with error code, message and derived exception.
	 * @param errorCode error code.
	 * @param message Message.
	 * @param cause Another exception, likely a derived exception
	 */
	public FLV_Exception(FLV_ErrorCode errorCode, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * Get a Java string that represents the Java stack trace.
	 * @param e A thrown exception.
	 * @return the stack trace as text.
	 */
	public static String getString(final Throwable e)
	{
		final StringWriter errors = new StringWriter();
		// printStackTrace also writes the chain of causes, so a wrapped exception from Publish or
		// Play shows its original trace too.
		e.printStackTrace(new PrintWriter(errors, true));
		return errors.getBuffer().toString();
	}

	/**
	 * Get the stack trace of the current call.
	 *
	 * @return A stack trace.
	 */
	public static String getNativeStackTrace()
	{
		// The trace is captured here, so its top frame is getNativeStackTrace and the caller comes
		// on the next frame.
		return getString(new Exception());
	}
}
