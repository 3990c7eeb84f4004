package com.lanrotor.flvframework;

/**
 * All the parameters when doing a publish or play.
 */
@SuppressWarnings("WeakerAccess")
public class FLV_CodecContext
{
	/**
	 * Zero codec context.
	 */
	public static FLV_CodecContext Zero = new FLV_CodecContext();

	/**
	 * Type of media
	 */
	public FLV_MediaType mediaType = FLV_MediaType.AUDIO;

	/**
	 * Codec for video or audio
	 */
	public FLV_Codec codec = FLV_Codec.CODEC_NONE;

	/**
	 * Audio sample rate
	 */
	public int sampleRate = 0;

	/**
	 * Audio channel layout
	 */
	public FLV_ChannelLayout channelLayout = FLV_ChannelLayout.LAYOUT_NONE;

	/**
	 * Audio sample format
	 */
	public FLV_SampleFormat sampleFormat = FLV_SampleFormat.SAMPLE_FMT_NONE;

	/**
	 * Video width
	 */
	public int width = 0;

	/**
	 * Video height
	 */
	public int height = 0;

	/**
	 * Video pixel format
	 */
	public FLV_PixelFormat pixelFormat = FLV_PixelFormat.PIX_FMT_NONE;

	/**
	 * Bit rate
	 */
	public int bitRate = 0;

	/**
	 * Frame rate
	 */
	public int frameRate = 0;

	/**
	 * Transcode codec type.
	 */
	public FLV_TranscodeCodecType transcodeCodec = FLV_TranscodeCodecType.NELLYMOSER_8K;

	/**
	 * Convert the internal members to an C/FFmpeg array
	 * @internal
	 * @return array of int, must be exactly 10 elements in the order:
	 * mediaType, codec, sampleRate, channelLayout, sampleFormat, width, height, pixelFormat, bitRate, frameRate
	 */
	int[] ToNative()
	{
		// The native side reads by position, so this order and length of 10 must not change. Enums
		// go as their getValue codes and ints pass unchanged. With the defaults the first three
		// are 1 (AUDIO ordinal), 0 and 0.
		return new int[] {mediaType.getValue(), codec.getValue(), sampleRate,
						  channelLayout.getValue(), sampleFormat.getValue(),
						  width, height, pixelFormat.getValue(), bitRate, frameRate};
	}
}
