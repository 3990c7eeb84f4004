package com.lanrotor.flvframework;

/**
 * Codec for audio or video
 */
public enum FLV_Codec
{
	/**
	 * No codec, default = 0
	 */
	CODEC_NONE(0),
	/**
	 * FLV1 =  22 (codec formats)
	 */
	CODEC_FLV1(22),
	/**
	 * Nellymoser = 86050 (audio formats)
	 */
	CODEC_NELLYMOSER(86050),
	/**
	 * Speex = 86052 (audio formats)
	 */
	CODEC_SPEEX(86052),
	/**
	 * H263 = 5 (codec formats)
	 */
	CODEC_SORENSON_H263(5),
	/**
	 * H264 = 28 (codec formats)
	 */
	CODEC_H264(28);

	private final int value;

	private FLV_Codec(int value)
	{
		this.value = value;
	}

	/**
	 * Get value of enumeration
	 *
	 * @return value as int
	 */
	public int getValue()
	{
		return value;
	}

	/**
	 * Get enumeration from value
	 *
	 * @param value int
	 * @return internal enumeration, CODEC_NONE when not found
	 */
	public static FLV_Codec getFromValue(int value)
	{
		// Searches by value, because the codes are sparse and unordered. Any unlisted code,
		// including a codec this enum does not name, returns CODEC_NONE.
		int i = 0;
		final FLV_Codec[] values = FLV_Codec.values();
		while (i < values.length && values[i].value != value) i++;
		if (i >= values.length) return CODEC_NONE;
		return values[i];
	}
}
