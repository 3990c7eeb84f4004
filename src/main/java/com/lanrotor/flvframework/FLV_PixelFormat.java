package com.lanrotor.flvframework;

/**
 * FLV_PixelFormat defines pixel formats the library can accept or output.
 */
public enum FLV_PixelFormat {
	/**
	 * Each constant carries an explicit number that getValue returns, which is not its ordinal.
	 * PIX_FMT_NONE has ordinal 0 but value -1, so up to PIX_FMT_BGRA64LE_LIBAV (ordinal 113, value
	 * 112) each value is the ordinal minus one.
	 */
	PIX_FMT_NONE(-1),
	/**
	 * 12bpp: a 2x2 block holds 4 Y bytes plus one Cb and one Cr byte. That is 6 bytes for 4
	 * pixels, and 48 / 4 = 12 bits per pixel.
	 */
	PIX_FMT_YUV420P(0), // < planar YUV 4:2:0, 12bpp, (1 Cr & Cb sample per 2x2 Y  samples)
	PIX_FMT_YUYV422(1), // < packed YUV 4:2:2, 16bpp, Y0 Cb Y1 Cr
	PIX_FMT_RGB24(2), // < packed RGB 8:8:8, 24bpp, RGBRGB...
	PIX_FMT_BGR24(3), // < packed RGB 8:8:8, 24bpp, BGRBGR...
	PIX_FMT_YUV422P(4), // < planar YUV 4:2:2, 16bpp, (1 Cr & Cb sample per 2x1 Y samples)
	PIX_FMT_YUV444P(5), // < planar YUV 4:4:4, 24bpp, (1 Cr & Cb sample per 1x1 Y samples)
	/**
	 * 9bpp: a 4x4 block holds 16 Y bytes plus one Cb and one Cr byte. That is 18 bytes for 16
	 * pixels, and 144 / 16 = 9 bits.
	 */
	PIX_FMT_YUV410P(6), // < planar YUV 4:1:0,  9bpp, (1 Cr & Cb sample per 4x4 Y samples)
	PIX_FMT_YUV411P(7), // < planar YUV 4:1:1, 12bpp, (1 Cr & Cb sample per 4x1 Y samples)
	PIX_FMT_GRAY8(8), // < Y , 8bpp
	/**
	 * Eight pixels share one byte, and the first pixel of the byte sits in bit 7.
	 */
	PIX_FMT_MONOWHITE(9), // < Y , 1bpp, 0 is white, 1 is black, in each byte pixels are ordered from the msb to the lsb
	PIX_FMT_MONOBLACK(10), // < Y , 1bpp, 0 is black, 1 is white, in each byte pixels are ordered from the msb to the lsb
	/**
	 * Each byte is an index into the palette, not a colour.
	 */
	PIX_FMT_PAL8(11), // < 8 bits with PIX_FMT_RGB32 palette
	PIX_FMT_YUVJ420P(12), // < planar YUV 4:2:0, 12bpp, full scale (JPEG), deprecated in favor of PIX_FMT_YUV420P and setting color_range
	PIX_FMT_YUVJ422P(13), // < planar YUV 4:2:2, 16bpp, full scale (JPEG), deprecated in favor of PIX_FMT_YUV422P and setting color_range
	PIX_FMT_YUVJ444P(14), // < planar YUV 4:4:4, 24bpp, full scale (JPEG), deprecated in favor of PIX_FMT_YUV444P and setting color_range

	PIX_FMT_XVMC_MPEG2_MC(15), // < XVideo Motion Acceleration via common
	PIX_FMT_XVMC_MPEG2_IDCT(16),
	PIX_FMT_UYVY422(17), // < packed YUV 4:2:2, 16bpp, Cb Y0 Cr Y1
	PIX_FMT_UYYVYY411(18), // < packed YUV 4:1:1, 12bpp, Cb Y0 Y1 Cr Y2 Y3
	PIX_FMT_BGR8(19), // < packed RGB 3:3:2,  8bpp, (msb)2B 3G 3R(lsb)
	/**
	 * Two pixels share one byte: the first pixel is bits 7-4, the second bits 3-0.
	 */
	PIX_FMT_BGR4(20), // < packed RGB 1:2:1 bitstream,  4bpp, (msb)1B 2G 1R(lsb), a byte contains two pixels, the first pixel in the byte is the one composed by the 4 msb bits
	PIX_FMT_BGR4_BYTE(21), // < packed RGB 1:2:1,  8bpp, (msb)1B 2G 1R(lsb)
	PIX_FMT_RGB8(22), // < packed RGB 3:3:2,  8bpp, (msb)2R 3G 3B(lsb)
	PIX_FMT_RGB4(23), // < packed RGB 1:2:1 bitstream,  4bpp, (msb)1R 2G 1B(lsb), a byte contains two pixels, the first pixel in the byte is the one composed by the 4 msb bits
	PIX_FMT_RGB4_BYTE(24), // < packed RGB 1:2:1,  8bpp, (msb)1R 2G 1B(lsb)
	/**
	 * For a 4x2 frame this is an 8-byte Y plane, then a 4-byte plane ordered U V U V. That is 12
	 * bytes for 8 pixels, or 12bpp.
	 */
	PIX_FMT_NV12(25), // < planar YUV 4:2:0, 12bpp, 1 plane for Y and 1 plane for the UV components, which are interleaved (first byte U and the following byte V)
	PIX_FMT_NV21(26), // < as above, but U and V bytes are swapped

	PIX_FMT_ARGB(27), // < packed ARGB 8:8:8:8, 32bpp, ARGBARGB...
	PIX_FMT_RGBA(28), // < packed RGBA 8:8:8:8, 32bpp, RGBARGBA...
	PIX_FMT_ABGR(29), // < packed ABGR 8:8:8:8, 32bpp, ABGRABGR...
	PIX_FMT_BGRA(30), // < packed BGRA 8:8:8:8, 32bpp, BGRABGRA...

	PIX_FMT_GRAY16BE(31), // < Y , 16bpp, big-endian
	PIX_FMT_GRAY16LE(32), // < Y , 16bpp, little-endian
	PIX_FMT_YUV440P(33), // < planar YUV 4:4:0 (1 Cr & Cb sample per 1x2 Y samples)
	PIX_FMT_YUVJ440P(34), // < planar YUV 4:4:0 full scale (JPEG), deprecated in favor of PIX_FMT_YUV440P and setting color_range
	PIX_FMT_YUVA420P(35), // < planar YUV 4:2:0, 20bpp, (1 Cr & Cb sample per 2x2 Y & A samples)
	PIX_FMT_RGB48BE(36), // < packed RGB 16:16:16, 48bpp, 16R, 16G, 16B, the 2-byte value for each R/G/B component is stored as big-endian
	PIX_FMT_RGB48LE(37), // < packed RGB 16:16:16, 48bpp, 16R, 16G, 16B, the 2-byte value for each R/G/B component is stored as little-endian

	PIX_FMT_RGB565BE(38), // < packed RGB 5:6:5, 16bpp, (msb)   5R 6G 5B(lsb), big-endian
	PIX_FMT_RGB565LE(39), // < packed RGB 5:6:5, 16bpp, (msb)   5R 6G 5B(lsb), little-endian
	PIX_FMT_RGB555BE(40), // < packed RGB 5:5:5, 16bpp, (msb)1X 5R 5G 5B(lsb), big-endian   , X=unused/undefined
	PIX_FMT_RGB555LE(41), // < packed RGB 5:5:5, 16bpp, (msb)1X 5R 5G 5B(lsb), little-endian, X=unused/undefined

	PIX_FMT_BGR565BE(42), // < packed BGR 5:6:5, 16bpp, (msb)   5B 6G 5R(lsb), big-endian
	PIX_FMT_BGR565LE(43), // < packed BGR 5:6:5, 16bpp, (msb)   5B 6G 5R(lsb), little-endian
	PIX_FMT_BGR555BE(44), // < packed BGR 5:5:5, 16bpp, (msb)1X 5B 5G 5R(lsb), big-endian   , X=unused/undefined
	PIX_FMT_BGR555LE(45), // < packed BGR 5:5:5, 16bpp, (msb)1X 5B 5G 5R(lsb), little-endian, X=unused/undefined

	PIX_FMT_VAAPI_MOCO(46), //< HW acceleration through VA API at motion compensation entry-point, Picture.data[3] contains a vaapi_render_state struct which contains macroblocks as well as various fields extracted from headers
	PIX_FMT_VAAPI_IDCT(47), //< HW acceleration through VA API at IDCT entry-point, Picture.data[3] contains a vaapi_render_state struct which contains fields extracted from headers
	PIX_FMT_VAAPI_VLD(48), //< HW decoding through VA API, Picture.data[3] contains a vaapi_render_state struct which contains the bitstream of the slices as well as various fields extracted from headers

	PIX_FMT_YUV420P16LE(49), // < planar YUV 4:2:0, 24bpp, (1 Cr & Cb sample per 2x2 Y samples), little-endian
	PIX_FMT_YUV420P16BE(50), //< planar YUV 4:2:0, 24bpp,  (1 Cr & Cb sample per 2x2 Y samples), big-endian
	PIX_FMT_YUV422P16LE(51), //< planar YUV 4:2:2, 32bpp, (1 Cr  & Cb sample per 2x1 Y samples), little-endian
	PIX_FMT_YUV422P16BE(52), //< planar YUV 4:2:2, 32bpp,  (1 Cr & Cb sample per 2x1 Y samples), big-endian
	PIX_FMT_YUV444P16LE(53), //< planar YUV 4:4:4, 48bpp, (1 Cr  & Cb sample per 1x1 Y samples), little-endian
	PIX_FMT_YUV444P16BE(54), //< planar YUV 4:4:4, 48bpp,  (1 Cr & Cb sample per 1x1 Y samples), big-endian
	PIX_FMT_DXVA2_VLD(55), //< HW decoding through DXVA2, Picture.data[3] contains a LPDIRECT3DSURFACE9 pointer

	PIX_FMT_RGB444LE(56), //< packed RGB 4:4:4, 16bpp, (msb)4X 4R 4G 4B(lsb), little-endian, X=unused/undefined
	PIX_FMT_RGB444BE(57), //< packed RGB 4:4:4, 16bpp, (msb)4X 4R 4G 4B(lsb), big-endian,    X=unused/undefined
	PIX_FMT_BGR444LE(58), //< packed BGR 4:4:4, 16bpp, (msb)4X 4B 4G 4R(lsb), little-endian, X=unused/undefined
	PIX_FMT_BGR444BE(59), //< packed BGR 4:4:4, 16bpp, (msb)4X 4B 4G 4R(lsb), big-endian,    X=unused/undefined
	PIX_FMT_GRAY8A(60), //< 8bit gray, 8bit alpha
	PIX_FMT_BGR48BE(61), //< packed RGB 16:16:16, 48bpp, 16B, 16G, 16R, the 2-byte value for each R/G/B component is stored as big-endian
	PIX_FMT_BGR48LE(62), //< packed RGB 16:16:16, 48bpp, 16B, 16G, 16R, the 2-byte value for each R/G/B component is stored as little-endian

	/**
	 * From here the bpp figures count significant bits only. For 4:2:0 there are 1.5 samples per
	 * pixel, so 9 bits gives 13.5 and 10 bits gives 15.
	 */
	PIX_FMT_YUV420P9BE(63), // < planar YUV 4:2:0, 13.5bpp, (1 Cr & Cb sample per 2x2 Y samples), big-endian
	PIX_FMT_YUV420P9LE(64), //< planar YUV 4:2:0, 13.5bpp, (1 Cr & Cb sample per 2x2 Y samples), little-endian
	PIX_FMT_YUV420P10BE(65), //< planar YUV 4:2:0, 15bpp, (1 Cr & Cb sample per 2x2 Y samples), big-endian
	PIX_FMT_YUV420P10LE(66), //< planar YUV 4:2:0, 15bpp, (1 Cr & Cb sample per 2x2 Y samples), little-endian
	PIX_FMT_YUV422P10BE(67), //< planar YUV 4:2:2, 20bpp, (1 Cr & Cb sample per 2x1 Y samples), big-endian
	PIX_FMT_YUV422P10LE(68), //< planar YUV 4:2:2, 20bpp, (1 Cr & Cb sample per 2x1 Y samples), little-endian
	PIX_FMT_YUV444P9BE(69), //< planar YUV 4:4:4, 27bpp, (1 Cr & Cb sample per 1x1 Y samples), big-endian
	PIX_FMT_YUV444P9LE(70), //< planar YUV 4:4:4, 27bpp, (1 Cr & Cb sample per 1x1 Y samples), little-endian
	PIX_FMT_YUV444P10BE(71), // < planar YUV 4:4:4, 30bpp, (1 Cr & Cb sample per 1x1 Y samples), big-endian
	PIX_FMT_YUV444P10LE(72), // < planar YUV 4:4:4, 30bpp, (1 Cr & Cb sample per 1x1 Y samples), little-endian
	PIX_FMT_YUV422P9BE(73), // < planar YUV 4:2:2, 18bpp, (1 Cr & Cb sample per 2x1 Y samples), big-endian
	PIX_FMT_YUV422P9LE(74), //< planar YUV 4:2:2, 18bpp, (1 Cr & Cb sample per 2x1 Y samples), little-endian
	PIX_FMT_VDA_VLD(75), //< hardware decoding through VDA

	PIX_FMT_GBRP(76), //< planar GBR 4:4:4 24bpp
	PIX_FMT_GBRP9BE(77), //< planar GBR 4:4:4 27bpp, big-endian
	PIX_FMT_GBRP9LE(78), //< planar GBR 4:4:4 27bpp, little-endian
	PIX_FMT_GBRP10BE(79), //< planar GBR 4:4:4 30bpp, big-endian
	PIX_FMT_GBRP10LE(80), // < planar GBR 4:4:4 30bpp, little-endian
	PIX_FMT_GBRP16BE(81), //< planar GBR 4:4:4 48bpp, big-endian
	PIX_FMT_GBRP16LE(82), // < planar GBR 4:4:4 48bpp, little-endian

	/**
	 * These _LIBAV layouts have the same sampling as PIX_FMT_YUVA422P and PIX_FMT_YUVA444P further
	 * down but different values (83 vs 300, 84 vs 299). getFromValue therefore returns different
	 * constants for them.
	 */
	PIX_FMT_YUVA422P_LIBAV(83),
	PIX_FMT_YUVA444P_LIBAV(84),
	PIX_FMT_YUVA420P9BE(85),
	PIX_FMT_YUVA420P9LE(86),
	PIX_FMT_YUVA422P9BE(87),
	PIX_FMT_YUVA422P9LE(88),
	PIX_FMT_YUVA444P9BE(89),
	PIX_FMT_YUVA444P9LE(90),
	PIX_FMT_YUVA420P10BE(91),
	PIX_FMT_YUVA420P10LE(92),
	PIX_FMT_YUVA422P10BE(93),
	PIX_FMT_YUVA422P10LE(94),
	PIX_FMT_YUVA444P10BE(95),
	PIX_FMT_YUVA444P10LE(96),
	PIX_FMT_YUVA420P16BE(97),
	PIX_FMT_YUVA420P16LE(98),
	PIX_FMT_YUVA422P16BE(99),
	PIX_FMT_YUVA422P16LE(100),
	PIX_FMT_YUVA444P16BE(101),
	PIX_FMT_YUVA444P16LE(102),

	PIX_FMT_VDPAU(103), //< HW acceleration through VDPAU, Picture.data[3] contains a VdpVideoSurface

	/**
	 * 36 bpp counts 12 significant bits in each of three 16-bit words, so a stored pixel takes 48
	 * bits.
	 */
	PIX_FMT_XYZ12LE(104), //< packed XYZ 4:4:4, 36 bpp, (msb) 12X, 12Y, 12Z (lsb), the 2-byte value for each X/Y/Z is stored as little-endian, the 4 lower bits are set to 0
	PIX_FMT_XYZ12BE(105), //< packed XYZ 4:4:4, 36 bpp, (msb) 12X, 12Y, 12Z (lsb), the 2-byte value for each X/Y/Z is stored as big-endian, the 4 lower bits are set to 0
	PIX_FMT_NV16(106), //< interleaved chroma YUV 4:2:2, 16bpp, (1 Cr & Cb sample per 2x1 Y samples)

	PIX_FMT_NV20LE(107), //< interleaved chroma YUV 4:2:2, 20bpp, (1 Cr & Cb sample per 2x1 Y samples), little-endian
	PIX_FMT_NV20BE(108), //< interleaved chroma YUV 4:2:2, 20bpp, (1 Cr & Cb sample per 2x1 Y samples), big-endian

	PIX_FMT_RGBA64BE_LIBAV(109), //<  packed RGBA 16:16:16:16, 64bpp, 16R, 16G, 16B, 16A, the 2-byte value for each R/G/B/A component is stored as big-endian
	PIX_FMT_RGBA64LE_LIBAV(110), //< packed RGBA 16:16:16:16, 64bpp, 16R, 16G, 16B, 16A, the 2-byte value for each R/G/B/A component is stored as little-endian
	PIX_FMT_BGRA64BE_LIBAV(111), //< packed RGBA 16:16:16:16, 64bpp, 16B, 16G, 16R, 16A, the 2-byte value for each R/G/B/A component is stored as big-endian
	PIX_FMT_BGRA64LE_LIBAV(112), //< packed RGBA 16:16:16:16, 64bpp, 16B, 16G, 16R, 16A, the 2-byte value for each R/G/B/A component is stored as little-endian

	/**
	 * Values jump from 112 to 295 here. Numbers 113 through 294 match no constant, and
	 * getFromValue maps them to PIX_FMT_NONE.
	 */
	PIX_FMT_0RGB(295), //< packed RGB 8:8:8, 32bpp, 0RGB0RGB...
	PIX_FMT_RGB0(296), //< packed RGB 8:8:8, 32bpp, RGB0RGB0...
	PIX_FMT_0BGR(297), //< packed BGR 8:8:8, 32bpp, 0BGR0BGR...
	PIX_FMT_BGR0(298), // packed BGR 8:8:8, 32bpp, BGR0BGR0...
	PIX_FMT_YUVA444P(299), //  planar YUV 4:4:4 32bpp, (1 Cr & Cb sample per 1x1 Y & A samples)
	PIX_FMT_YUVA422P(300), //  planar YUV 4:2:2 24bpp, (1 Cr & Cb sample per 2x1 Y & A samples)
	PIX_FMT_YUV420P12BE(301), //  planar YUV 4:2:0,18bpp, (1 Cr & Cb sample per 2x2 Y samples), big-endian
	PIX_FMT_YUV420P12LE(302), //  planar YUV 4:2:0,18bpp, (1 Cr & Cb sample per 2x2 Y samples), little-endian
	PIX_FMT_YUV420P14BE(303), //  planar YUV 4:2:0,21bpp, (1 Cr & Cb sample per 2x2 Y samples), big-endian
	PIX_FMT_YUV420P14LE(304), //  planar YUV 4:2:0,21bpp, (1 Cr & Cb sample per 2x2 Y samples), little-endian
	PIX_FMT_YUV422P12BE(305), //  planar YUV 4:2:2,24bpp, (1 Cr & Cb sample per 2x1 Y samples), big-endian
	PIX_FMT_YUV422P12LE(306), //  planar YUV 4:2:2,24bpp, (1 Cr & Cb sample per 2x1 Y samples), little-endian
	PIX_FMT_YUV422P14BE(307), //  planar YUV 4:2:2,28bpp, (1 Cr & Cb sample per 2x1 Y samples), big-endian
	PIX_FMT_YUV422P14LE(308), //  planar YUV 4:2:2,28bpp, (1 Cr & Cb sample per 2x1 Y samples), little-endian
	PIX_FMT_YUV444P12BE(309), //  planar YUV 4:4:4,36bpp, (1 Cr & Cb sample per 1x1 Y samples), big-endian
	PIX_FMT_YUV444P12LE(310), //  planar YUV 4:4:4,36bpp, (1 Cr & Cb sample per 1x1 Y samples), little-endian
	PIX_FMT_YUV444P14BE(311), //  planar YUV 4:4:4,42bpp, (1 Cr & Cb sample per 1x1 Y samples), big-endian
	PIX_FMT_YUV444P14LE(312), //  planar YUV 4:4:4,42bpp, (1 Cr & Cb sample per 1x1 Y samples), little-endian
	PIX_FMT_GBRP12BE(313), //  planar GBR 4:4:4 36bpp, big-endian
	PIX_FMT_GBRP12LE(314), //  planar GBR 4:4:4 36bpp, little-endian
	PIX_FMT_GBRP14BE(315), //  planar GBR 4:4:4 42bpp, big-endian
	PIX_FMT_GBRP14LE(316), //  planar GBR 4:4:4 42bpp, little-endian
	PIX_FMT_GBRAP(317), //  planar GBRA 4:4:4:4 32bpp
	PIX_FMT_GBRAP16BE(318), //  planar GBRA 4:4:4:4 64bpp, big-endian
	PIX_FMT_GBRAP16LE(319), //  planar GBRA 4:4:4:4 64bpp, little-endian

	PIX_FMT_YUVJ411P(320), // < planar YUV 4:1:1, 12bpp, (1 Cr & Cb sample per 4x1 Y samples) full scale (JPEG), deprecated in favor of PIX_FMT_YUV411P and setting color_range
	PIX_FMT_BAYER_BGGR8(321), //< bayer, BGBG..(odd line), GRGR..(even line), 8-bit samples
	PIX_FMT_BAYER_RGGB8(322), //< bayer, RGRG..(odd line), GBGB..(even line), 8-bit samples
	PIX_FMT_BAYER_GBRG8(323), //< bayer, GBGB..(odd line), RGRG..(even line), 8-bit samples
	PIX_FMT_BAYER_GRBG8(324), //< bayer, GRGR..(odd line), BGBG..(even line), 8-bit samples
	PIX_FMT_BAYER_BGGR16LE(325), //< bayer, BGBG..(odd line), GRGR..(even line),  16-bit samples, little-endian
	PIX_FMT_BAYER_BGGR16BE(326), //< bayer, BGBG..(odd line), GRGR..(even line),  16-bit samples, big-endian
	PIX_FMT_BAYER_RGGB16LE(327), //< bayer, RGRG..(odd line), GBGB..(even line),  16-bit samples, little-endian
	PIX_FMT_BAYER_RGGB16BE(328), //< bayer, RGRG..(odd line), GBGB..(even line),  16-bit samples, big-endian
	PIX_FMT_BAYER_GBRG16LE(329), //< bayer, GBGB..(odd line), RGRG..(even line),  16-bit samples, little-endian
	PIX_FMT_BAYER_GBRG16BE(330), //< bayer, GBGB..(odd line), RGRG..(even line),  16-bit samples, big-endian
	PIX_FMT_BAYER_GRBG16LE(331); //< bayer, GRGR..(odd line), BGBG..(even line),  16-bit samples, little-endian

	/**
	 * Keep values unique: getFromValue returns the first matching constant in declaration order,
	 * so a later duplicate would never be returned.
	 */
	private final int value;

	private FLV_PixelFormat(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Each call does a linear scan over a fresh copy of values(), which has 151 entries. Any
	 * unmatched number yields PIX_FMT_NONE, as -1 does, so a caller cannot tell an unknown value
	 * from an explicit PIX_FMT_NONE.
	 */
	public static FLV_PixelFormat getFromValue(int i) {
		FLV_PixelFormat[] t = FLV_PixelFormat.values();
		int j = 0;
		// The loop body is empty; the condition does all the work and stops at the first match or
		// when j reaches t.length.
		for (; (j < t.length) && (t[j].value != i); j++)
			;
		// j reaches t.length only when no constant matched.
		if (j >= t.length) {
			return FLV_PixelFormat.PIX_FMT_NONE;
		} else {
			return t[j];
		}
	}

}
