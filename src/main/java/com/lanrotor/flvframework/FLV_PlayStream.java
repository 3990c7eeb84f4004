/*
 * Wraps a native playback stream. Each method fills one-element arrays as out-parameters, calls a
 * static native function with the handle in nativeStream, and turns the returned int into an
 * FLV_ErrorCode. Any code other than ERROR_OK is thrown as FLV_Exception, carrying the message the
 * native side put in error[0].
 */
package com.lanrotor.flvframework;

import java.util.List;

/**
 * <p>
 * FLV_PlayStream defines playing stream (relay stream as now) from server.
 * </p>
 */
public class FLV_PlayStream extends FLV_Stream {
	/**
	 * The superclass adds this stream to the shared list; nativeStream stays 0 until
	 * setNativeStream is called.
	 */
	public FLV_PlayStream(List<FLV_Stream> streams, FLV_Handler statusHandler) {
		super(streams, statusHandler);
	}

	/**
	 * Returns whatever array the native call stored in data[0]; the slot starts as null and this
	 * method does not check it.
	 */
	public byte[] Read() throws FLV_Exception {
		String[] error = { null };
		byte[][] data = { null };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_Read(error, nativeStream, data));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}

		return data[0];
	}

	/**
	 * The volume is a signed Java byte (-128 to 127) and is passed through with no range check.
	 */
	public void SetVolume(byte volume) throws FLV_Exception {
		String[] error = { null };

		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_SetVolume(error, nativeStream, volume));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
	}

	public byte GetVolume() throws FLV_Exception {
		String[] error = { null };
		byte[] level = { 0 };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_GetVolume(error, nativeStream, level));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
		return level[0];
	}

	/**
	 * Only the frame's native handle, read through getNativeDataFrame at call time, reaches the
	 * native side.
	 */
	public void DoFilterAnalyze(FLV_SpeakerDataFrame dataFrame) throws FLV_Exception {
		String[] error = { null };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_DoFilterAnalyze(error, nativeStream, dataFrame
				.getNativeDataFrame()));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
	}

	/**
	 * Each of these returns an error-code int; the array arguments carry the message and the
	 * result back to Java.
	 */
	private static native int FLV_Read(String[] err, long nativeStream, byte[][] data);
	private static native int FLV_SetVolume(String[] err, long nativeStream, byte level);
	private static native int FLV_GetVolume(String[] err, long nativeStream, byte[] level);
	private static native int FLV_DoFilterAnalyze(String[] err, long nativeStream, long FrameDataSpeaker);
}
