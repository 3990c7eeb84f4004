/*
 * Creates a native speaker data frame from a sound buffer and later adjusts its render timing. The
 * constructor stores the native handle in nativeDataFrame, and both setters pass that handle to
 * their native calls.
 */
package com.lanrotor.flvframework;

public class FLV_SpeakerDataFrame extends FLV_DataFrame {

	/**
	 * Passes this object itself, along with the numeric values of the media type and channel
	 * layout, to native code; packetSize widens from int to long.
	 */
	public FLV_SpeakerDataFrame(FLV_MediaType type, int packetSize, FLV_ChannelLayout channelLayout, byte[] soundData)
			throws FLV_Exception {
		// Set before the native call, so a null soundData throws NullPointerException before any
		// native allocation.
		bufferSizePerChannel = soundData.length;

		String[] error = { null };
		long[] dataFrame = { 0 };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_DataFrameSpeakerNew(error, this, type.getValue(),
				packetSize, channelLayout.getValue(), soundData, dataFrame));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}

		// Reached only on ERROR_OK; on failure the exception leaves nativeDataFrame unassigned by
		// this constructor.
		nativeDataFrame = dataFrame[0];
	}

	/**
	 * Render time is an int here, while the render delay below is a long; both go straight to
	 * native code.
	 */
	public void SetRenderTime(int renderTime) throws FLV_Exception {
		String[] error = { null };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_DataFrameSetRenderTime(error, nativeDataFrame,
				renderTime));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
	}

	/**
	 * <p>
	 * Changes render delay.
	 * </p>
	 * 
	 * @param delay new render delay
	 * @throws FLV_Exception
	 */
	public void SetRenderDelay(long delay) throws FLV_Exception {
		String[] error = { null };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_DataFrameSetRenderDelay(error, nativeDataFrame, delay));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
	}

	private static native int FLV_DataFrameSpeakerNew(String[] err, FLV_DataFrame dataFrame, int mediaType,
			long packetSize, int channelLayout, byte[] soundData, long[] result);
	private static native int FLV_DataFrameSetRenderTime(String[] err, long frameDataSpeaker, int renderTime);
	private static native int FLV_DataFrameSetRenderDelay(String[] err, long frameDataSpeaker, long renderDelay);
}
