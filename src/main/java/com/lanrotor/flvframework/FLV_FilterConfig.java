package com.lanrotor.flvframework;

/**
 * Audio processing filter configuration
 * that will be used by filter creation and initialization
 * during publishing
 *
 */
@SuppressWarnings("WeakerAccess")
public class FLV_FilterConfig
{
	/**
	 * A Zero filter (all filter options are disabled)
	 */
	public static FLV_FilterConfig Zero = new FLV_FilterConfig();

	/**
	 * Flag for enabling echo cancellation
	 */
	public boolean acousticEchoCancellation = false;

	/**
	 * Level of echo cancellation (default MODERATE)
	 */
	public FLV_FilterLevel echoCancellationLevel = FLV_FilterLevel.MODERATE;

	/**
	 * Flag for enabling echo cancellation on mobile devices
	 */
	public boolean mobileEchoCancellation = false;

	/**
	 * Mobile echo cancellation mode (default SPEAKER_PHONE)
	 */
	public FLV_EchoCancellationMobileMode mobileEchoCancellationMode = FLV_EchoCancellationMobileMode.SPEAKER_PHONE;

	/**
	 * Flag for enabling noise suppression
	 */
	public boolean noiseSuppression = false;

	/**
	 * Level of noise suppression (default HIGH)
	 */
	public FLV_FilterLevel noiseSuppressionLevel = FLV_FilterLevel.HIGH;

	/**
	 * Flag for enabling automatic gain control
	 */
	public boolean automaticGainControl = false;

	/**
	 * Flag for enabling automatic gain control with limiter
	 */
	public boolean agcWithLimiter = false;

	/**
	 * AGC target level
	 */
	public int agcLevel = 0;

	/**
	 * AGC compression level
	 */
	public int agcCompressionLevel = 0;

	/**
	 * Flag for enabling high pass filter
	 */
	public boolean highPassFilter = false;

	/**
	 * Flag for enabling SuperAec
	 */
	public boolean superAEC = false;

	/**
	 * Flag for setting the filter to have no buffering, ie optimize to have zero delay through system.
	 */
	public boolean noDelay = false;

	/**
	 * Hardware offset
	 */
	public int hardwareOffset = 0;

	/**
	 * Flag for enabling intelligibility enhancement
	 */
	public boolean intelligibilityEnhancement = false;

	/**
	 * Flag for enabling aec version 3
	 */
	public boolean aecVersion3 = false;

	/**
	 * Flag for enabling refined adaptive filter in aec version 3
	 */
	public boolean refinedAdaptiveFilter = false;

	/**
	 * Flag for enabling beamforming
	 */
	public boolean beamForming = false;

	/**
	 * Set the most recent time period to check for any echo detection (eg. it will check during 10 seconds)
	 */
	public int echoDetectionTimeRangeMs = 10000;

	/**
	 * Gets an array of the enabled options.
	 * The array is of size 19 and 1 is true and 0 is false for boolean values.
	 * Used for passing across native boundary.
	 * <code>
	 * 	jboolean acousticEchoCancellation = options[0] != 0;
	 * 	jint echoCancellationLevel = options[1];
	 * 	jboolean mobileEchoCancellation = options[2] != 0;
	 * 	jint mobileEchoCancellationMode = options[3];
	 * 	jboolean noiseSuppression = options[4] != 0;
	 * 	jint noiseSuppressionLevel = options[5];
	 * 	jboolean automaticGainControl = options[6] != 0;
	 * 	jboolean agcWithLimiter= options[7] != 0; // AGC with limiter
	 * 	jint agcLevel = options[8]; // AGC dynamic targeting
	 * 	jint agcCompressionLevel = options[9]; // AGC targeting gain
	 * 	jboolean highPassFilter= options[10] != 0; // high pass filter
	 * 	jboolean superAEC = options[11] != 0; // Super AEC
	 * 	jboolean noDelay = options[12] != 0; // No delay in audio filter
	 * 	jint hardwareOffset = options[13]; // hardware offset in audio filter
	 * 	jboolean intelligibilityEnhancement = options[14] != 0; // Intelligibility enhancement
	 * 	jboolean aecVersion3 = options[15] != 0; // AEC version 3
	 * 	jboolean refinedAdaptiveFilter = options[16] != 0; // Refined adaptive filter
	 * 	jboolean beamForming = options[17] != 0; // Beam forming for AEC version 3
	 * 	jint echoDetectionTimeRangeMs = options[18] = Check in last X ms for detection
	 * </code>
	 * @internal
	 * @return the array of size 19.
	 */
	int[] ToNative()
	{
		// The native reader takes values by position, so this order and the length of 19 must
		// match the list above. Booleans become 1 or 0, the levels and the mobile mode go as
		// ordinals, and ints pass unchanged. The defaults give {0, 2, 0, 3, 0, 1, 0, 0, 0, 0, 0,
		// 0, 0, 0, 0, 0, 0, 0, 10000}, because MODERATE is ordinal 2, SPEAKER_PHONE is 3 and HIGH
		// is 1. A null level or mode field throws NullPointerException here. Zero is a shared
		// public instance, so changing its fields changes it for every caller.
		return new int[]
		{
			acousticEchoCancellation ? 1 : 0,
			echoCancellationLevel.getValue(),
			mobileEchoCancellation ? 1 : 0,
			mobileEchoCancellationMode.getValue(),
			noiseSuppression ? 1 : 0,
			noiseSuppressionLevel.getValue(),
			automaticGainControl ? 1 : 0,
			agcWithLimiter ? 1 : 0,
			agcLevel,
			agcCompressionLevel,
			highPassFilter ? 1 : 0,
			superAEC ? 1 : 0,
			noDelay ? 1 : 0,
			hardwareOffset,
			intelligibilityEnhancement ? 1 : 0,
			aecVersion3 ? 1 : 0,
			refinedAdaptiveFilter ? 1 : 0,
			beamForming ? 1 : 0,
			echoDetectionTimeRangeMs
		};
	}
}
