package com.lanrotor.flvframework;

/**
 * Media type of stream
 */
public enum FLV_MediaType
{
	/**
	 * Unknown media.
	 */
	NONE,
	/**
	 * Audio only.
	 */
	AUDIO,
	/**
	 * Video only.
	 */
	VIDEO;

	/**
	 * Get the enumeration as an integer
	 *
	 * @return enumeration index (Ordinal).
	 */
	public int getValue()
	{
		// The ordinal goes to native code as NONE 0, AUDIO 1, VIDEO 2, so the declaration order
		// must stay.
		return this.ordinal();
	}

	/**
	 * Get the enumeration from a number
	 *
	 * @param i the ordinal number of the enumeration
	 * @return enumeration or NONE if not in range
	 */
	public static FLV_MediaType getFromValue(final int i)
	{
		if (i < 0) return NONE;
		final FLV_MediaType[] values = FLV_MediaType.values();
		if (i >= values.length) return NONE;
		return values[i];
	}
}
