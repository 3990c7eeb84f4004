package com.lanrotor.flvframework;

/**
 * Level of a filter
 */
public enum FLV_FilterLevel
{
	/**
	 * Very high level
	 */
	VERY_HIGH,
	/**
	 * High level
	 */
	HIGH,
	/**
	 * Moderate level
	 */
	MODERATE,
	/**
	 * Low level
	 */
	LOW;

	/**
	 * Get the value as an integer
	 *
	 * @return int ordinal of enumeration
	 */
	public int getValue()
	{
		// The ordinal is what native code receives: VERY_HIGH 0, HIGH 1, MODERATE 2, LOW 3.
		// Reordering changes it.
		return this.ordinal();
	}

	/**
	 * Get the enumeration from an integer
	 *
	 * @param i int value
	 * @return FLV_FilterLevel or VERY_HIGH if not found
	 */
	public static FLV_FilterLevel getFromValue(int i)
	{
		// Any out-of-range value, for example 4, maps to VERY_HIGH.
		if (i < 0) return VERY_HIGH;
		final FLV_FilterLevel[] values = FLV_FilterLevel.values();
		if (i >= values.length) return VERY_HIGH;
		return values[i];
	}
}
