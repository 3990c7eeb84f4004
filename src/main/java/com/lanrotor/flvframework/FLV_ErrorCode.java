package com.lanrotor.flvframework;

/**
 * Error codes that can be returned by the FMS_Client library
 */
public enum FLV_ErrorCode
{
	/**
	 * No error = 0
	 */
	ERROR_OK,

	/**
	 * Unknown error
	 */
	ERROR_UNKNOWN,

	/**
	 * One argument is wrong (out of range, null whatever)
	 */
	ERROR_INVALID_ARGUMENT,

	/**
	 * Format or missing part in URI
	 */
	ERROR_URI_FORMAT,

	/**
	 * Connection can't be established
	 */
	ERROR_CONNECT_FAILED,

	/**
	 * Connection can't be established within timeout
	 */
	ERROR_CONNECT_TIMEOUT,

	/**
	 * Proxy param is wrong (valid proxy type missing)
	 */
	ERROR_CONNECT_PROXY,

	/**
	 * Username or password is wrong for HTTP proxy setup
	 */
	ERROR_CONNECT_CREDENTIALS,

	/**
	 * FMS server had rejected connection
	 */
	ERROR_NETCONNECTION_REFUSED,

	/**
	 * FMS server unexpectedly forced disconnect
	 */
	ERROR_DISCONNECTED,

	/**
	 * Wrong JSON format in parameter
	 */
	ERROR_JSON_FORMAT,

	/**
	 * Unexpected FFMPEG error
	 */
	ERROR_FFMPEG,

	/**
	 * Call invocation failed for some reason
	 */
	ERROR_CALL_FAILED,

	/**
	 * FMS server had rejected Publish
	 */
	ERROR_PUBLISH_FAILED,

	/**
	 * FMS server had timed out with no answer to Publish
	 */
	ERROR_PUBLISH_TIMEOUT,

	/**
	 * FMS server had rejected Play
	 */
	ERROR_PLAY_FAILED,

	/**
	 * FMS server had timed out with no answer to Play
	 */
	ERROR_PLAY_TIMEOUT,

	/**
	 * Could not create a local media stream/wrapper object to handle
	 * data from/to the FMS server
	 */
	ERROR_STREAM_CREATION_FAILED,

	/**
	 * Closing failed for some reason,
	 * connection handle was released
	 */
	ERROR_STREAM_CLOSURE_FAILED,

	/**
	 * Error while encoding or decoding audio and video data
	 */
	ERROR_STREAM_ENCODING_DECODING,

	/**
	 * Could not create a stream filter for the related stream
	 */
	ERROR_FILTER_CREATION_FAILED,

	/**
	 * Dataframe object could not be created or is not valid
	 */
	ERROR_DATAFRAME_FAILED;

	/**
	 * Get the error code from an enum
	 *
	 * @param i int code
	 * @return enumeration
	 */
	public static FLV_ErrorCode getFromValue(int i)
	{
		// Native codes map by position: 0 is ERROR_OK and every wrapper tests against it, so
		// reordering constants changes the meaning of every code. There are 22 constants, so -1 or
		// 22 gives ERROR_UNKNOWN.
		if (i < 0) return ERROR_UNKNOWN;
		final FLV_ErrorCode[] values = FLV_ErrorCode.values();
		if (i >= values.length) return ERROR_UNKNOWN;
		return values[i];
	}
}
