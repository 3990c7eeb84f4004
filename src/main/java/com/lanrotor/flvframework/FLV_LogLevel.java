package com.lanrotor.flvframework;

/**
 * Level of a message that the native library gives to the logger callback
 */
public enum FLV_LogLevel
{
	/**
	 * Nothing is logged.
	 */
	NONE,
	/**
	 * Errors.
	 */
	ERROR,
	/**
	 * Warnings.
	 */
	WARNING,
	/**
	 * Information.
	 */
	INFO,
	/**
	 * Debug messages.
	 */
	DEBUG,
	/**
	 * Everything; the last constant, since a filter keeps the levels up to its own.
	 */
	VERBOSE;

	/**
	 * Get the enumeration from a number
	 *
	 * @param i the ordinal number of the enumeration
	 * @return enumeration or VERBOSE if not in range
	 */
	public static FLV_LogLevel getFromValue(final int i)
	{
		final FLV_LogLevel[] values = FLV_LogLevel.values();
		if (i < 0 || i >= values.length) return VERBOSE;
		return values[i];
	}
}
