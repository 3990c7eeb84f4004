package com.lanrotor.flvframework;

/**
 *
 * A class that is used to create an interleaved audio dataframe instance out of microphone audio samples.
 *
 */
public class FLV_MicrophoneDataFrame extends FLV_DataFrame
{
	/**
	 * Create a microphone data frame instance from microphone samples.
	 *
	 * @param mediaType Type of media
	 * @param captureTime Capture start time
	 * @param channelLayout layout of channels
	 * @param interleavedSamples Microphone samples (interleaved).
	 * @throws FLV_Exception if failed to create microphone dataframe
	 */
	public FLV_MicrophoneDataFrame(FLV_MediaType mediaType, int captureTime, FLV_ChannelLayout channelLayout, byte[] interleavedSamples) throws FLV_Exception
	{
		// Recorded before the native call so GetData can preallocate this many bytes. A null
		// sample array throws NullPointerException here, before any native frame exists.
		bufferSizePerChannel = interleavedSamples.length;
		String[] exception = new String[] {null};
		long[] nativeDataFrameRef = new long[] {0};
		// This object is passed to the native side, and captureTime is widened from int to the
		// native long parameter.
		FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_DataFrameMicrophoneNew(exception, this, mediaType.getValue(), captureTime, channelLayout.getValue(), interleavedSamples, nativeDataFrameRef));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			// On failure nativeDataFrame stays 0, so Dispose and finalize free nothing.
			throw new FLV_Exception(errorCode, exception[0]);
		}
		// Stored only after success, as the handle used by every later call until Dispose.
		nativeDataFrame = nativeDataFrameRef[0];
	}

	/**
	 * Set capture time, overriding existing
	 *
	 * @param captureTime capture time of the frame
	 * @throws FLV_Exception if capture time can't be set
	 */
	public void SetCaptureTime(int captureTime) throws FLV_Exception
	{
		String[] exception = new String[] {null};
		FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_DataFrameSetCaptureTime(exception, nativeDataFrame, captureTime));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			throw new FLV_Exception(errorCode, exception[0]);
		}
	}

	/**
	 * Set capture delay
	 *
	 * @param captureDelay capture delay of the frame
	 * @throws FLV_Exception if can't set capture delay
	 */
	public void SetCaptureDelay(long captureDelay) throws FLV_Exception
	{
		String[] exception = new String[] {null};
		FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_DataFrameSetCaptureDelay(exception, nativeDataFrame, captureDelay));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			throw new FLV_Exception(errorCode, exception[0]);
		}
	}

	private static native int FLV_DataFrameSetCaptureDelay(java.lang.String[] err, long nativeDataFrame, long captureDelay);
	private static native int FLV_DataFrameSetCaptureTime(java.lang.String[] err, long nativeDataFrame, int captureTime);
	private static native int FLV_DataFrameMicrophoneNew(java.lang.String[] err, FLV_DataFrame callback, int mediaType, long captureTime, int channelLayout, byte[] interleavedSamples, long[] nativeDataFrame);
}
