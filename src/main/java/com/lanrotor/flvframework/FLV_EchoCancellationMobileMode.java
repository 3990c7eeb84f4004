package com.lanrotor.flvframework;

/**
 * Mode that we are running in when doing ec on mobile/custom rom
 *
 */

public enum FLV_EchoCancellationMobileMode
{
	/**
	 *  This is used where we know the user is very quiet (so hardly any leakage) and that they are using the main earpiece (so little feed back)
	 */
	QUIET_EAR_PIECE_OR_HEADSET,

	/**
	 *  This is used where we know that there is the possibility for feedback through the earpiece (so fairly quiet to hardly noisy)
	 */
	EAR_PIECE,

	/**
	 *  This is used where we know that there is a potential for some feedback through the earpiece, and we are in a quiet environment
	 */
	LOUD_EAR_PIECE,

	/**
	 *  This is the default.
	 */
	SPEAKER_PHONE,

	/**
	 *  Use this where you know we are getting feedback through device speaker (not laptop or early phone speaker)
	 */
	LOUD_SPEAKER_PHONE;

	/**
	 * Get value of enumeration
	 * @return value ordinal as int
	 */
	public int getValue()
	{
		// The ordinal is the value sent to native code, as slot 3 of FLV_FilterConfig.ToNative.
		// Reordering or inserting constants changes that value, e.g. SPEAKER_PHONE is 3.
		return this.ordinal();
	}

	/**
	 * Convert to enumeration
	 *
	 * @param i int value
	 * @return enumeration or EAR_PIECE if not in range
	 */
	public static FLV_EchoCancellationMobileMode getFromValue(final int i)
	{
		// Out-of-range input, such as -1 or 5, maps to EAR_PIECE, not to SPEAKER_PHONE, the
		// default in FLV_FilterConfig.
		if (i < 0) return EAR_PIECE;
		final FLV_EchoCancellationMobileMode[] values = FLV_EchoCancellationMobileMode.values();
		if (i >= values.length) return EAR_PIECE;
		return values[i];
	}
}
