package com.lanrotor.flvframework;

/**
 * Channel layout
 */
public enum FLV_ChannelLayout
{
	/**
	 * No channel layout = 0
	 */
	LAYOUT_NONE(0),
	/**
	 * Mono = 4
	 */
	LAYOUT_MONO(4),
	/**
	 * Stereo = 3
	 */
	LAYOUT_STEREO(3);

	private final int value;

	private FLV_ChannelLayout(int value)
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
	 * @return internal enumeration, LAYOUT_NONE when not found
	 */
	public static FLV_ChannelLayout getFromValue(final int value)
	{
		// Searches by value rather than ordinal, because the values are not in declaration order.
		// Any unlisted value, for example 1, returns LAYOUT_NONE instead of throwing.
		int i = 0;
		final FLV_ChannelLayout[] values = FLV_ChannelLayout.values();
		while (i < values.length && values[i].value != value) i++;
		if (i >= values.length) return LAYOUT_NONE;
		return values[i];
	}
}
