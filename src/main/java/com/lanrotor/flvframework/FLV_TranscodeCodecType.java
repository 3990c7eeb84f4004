package com.lanrotor.flvframework;

/**
 * <p>
 * FLV_TranscodeCodecType defines the codec used for sending sound to the server.
 * </p>
 **/
public enum FLV_TranscodeCodecType {
	NELLYMOSER_8K,
	NELLYMOSER_22k,
	SPEEX,
	G711u;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Negative or too-large values fall back to NELLYMOSER_8K, the same result as 0.
	 */
	public static FLV_TranscodeCodecType getFromValue(int i) {
		if (i < 0) {
			return FLV_TranscodeCodecType.NELLYMOSER_8K;
		}
		FLV_TranscodeCodecType[] t = FLV_TranscodeCodecType.values();
		if (i >= t.length) {
			return FLV_TranscodeCodecType.NELLYMOSER_8K;
		} else {
			return t[i];
		}
	}
}
