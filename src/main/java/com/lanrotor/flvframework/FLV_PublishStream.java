/*
 * Wraps a native publishing stream. Audio goes in either as raw bytes or as microphone frames, and
 * further calls tune gain and the filter and read back echo and voice detection. Every method
 * follows one pattern: one-element out-arrays, a static native call on nativeStream, then
 * FLV_Exception for any code other than ERROR_OK.
 */
package com.lanrotor.flvframework;

import java.util.List;

/**
 * <p>
 * FLV_PublishStream defines publishing stream to the server.
 * </p>
 */
public class FLV_PublishStream extends FLV_Stream {
	public FLV_PublishStream(List<FLV_Stream> streams, FLV_Handler statusHandler) {
		super(streams, statusHandler);
	}

	/**
	 * Passes the raw byte array to native code as is; no length or format check happens here.
	 */
	public void Write(byte[] data) throws FLV_Exception {
		String[] error = { null };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_Write(error, nativeStream, data));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
	}

	/**
	 * Sends the frame's native handle instead of its bytes, so the frame must already have been
	 * created through its native constructor.
	 */
	public void Write(FLV_MicrophoneDataFrame dataFrame) throws FLV_Exception {
		String[] error = { null };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_WriteFrame(error, nativeStream, dataFrame
				.getNativeDataFrame()));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
	}

	/**
	 * Gain is a signed byte passed through without clamping; GetGain returns whatever native code
	 * writes into gain[0].
	 */
	public void SetGain(byte gain) throws FLV_Exception {
		String[] error = { null };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_SetGain(error, nativeStream, gain));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
	}

	public byte GetGain() throws FLV_Exception {
		String[] error = { null };
		byte[] gain = { 0 };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_GetGain(error, nativeStream, gain));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
		return gain[0];
	}

	/**
	 * Sets the enable flag and the configuration in a single native call; config.ToNative() runs
	 * first, so a null config throws NullPointerException before any native work.
	 */
	public void SetFilter(boolean enable, FLV_FilterConfig config) throws FLV_Exception {
		String[] error = { null };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_SetFilter(error, nativeStream, enable, config.ToNative()));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
	}

	/**
	 * Sends only the configuration and leaves the enable state to the native side, unlike the
	 * two-argument overload.
	 */
	public void SetFilter(FLV_FilterConfig config) throws FLV_Exception {
		String[] error = { null };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_SetFilterConfig(error, nativeStream, config
				.ToNative()));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
	}

	public void EnableFilterDebugLog(boolean enable) throws FLV_Exception {
		String[] error = { null };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_EnableFilterDebugLog(error, nativeStream, enable));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
	}

	/**
	 * Passes the play stream's current handle. If that stream has been closed, Close has reset the
	 * handle to 0 and 0 is what gets passed.
	 */
	public void LinkWith(FLV_PlayStream stream) throws FLV_Exception {
		String[] error = { null };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_LinkWith(error, nativeStream, stream
				.getNativeStream()));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
	}

	/**
	 * HasEcho and HasVoice return a native yes/no in val[0], which starts as false; the
	 * Probability variants below return floats the same way.
	 */
	public boolean HasEcho() throws FLV_Exception {
		String[] error = { null };
		boolean[] val = { false };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_HasEcho(error, nativeStream, val));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
		return val[0];
	}

	public boolean HasVoice() throws FLV_Exception {
		String[] error = { null };
		boolean[] val = { false };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_HasVoice(error, nativeStream, val));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
		return val[0];
	}

	public float HasEchoProbability() throws FLV_Exception {
		String[] error = { null };
		float[] val = { 0 };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_HasEchoProbability(error, nativeStream, val));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
		return val[0];
	}

	public float HasVoiceProbability() throws FLV_Exception {
		String[] error = { null };
		float[] val = { 0 };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_HasVoiceProbability(error, nativeStream, val));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
		return val[0];
	}

	/**
	 * Each native function returns an FLV_ErrorCode value as int and puts its message in err[0].
	 */
	private static native int FLV_Write(String[] err, long nativeStream, byte[] data);

	private static native int FLV_WriteFrame(String[] err, long nativeStream, long FrameData);

	private static native int FLV_SetGain(String[] err, long nativeStream, byte level);

	private static native int FLV_GetGain(String[] err, long nativeStream, byte[] level);

	private static native int FLV_SetFilter(String[] err, long nativeStream, boolean enable, int[] config);

	private static native int FLV_SetFilterConfig(String[] err, long nativeStream, int[] config);

	private static native int FLV_EnableFilterDebugLog(String[] err, long nativeStream, boolean enable);

	private static native int FLV_LinkWith(String[] err, long nativeStream, long PlayStream);

	private static native int FLV_HasEcho(String[] err, long nativeStream, boolean[] val);

	private static native int FLV_HasVoice(String[] err, long nativeStream, boolean[] val);

	private static native int FLV_HasEchoProbability(String[] err, long nativeStream, float[] prob);

	private static native int FLV_HasVoiceProbability(String[] err, long nativeStream, float[] prob);

}
