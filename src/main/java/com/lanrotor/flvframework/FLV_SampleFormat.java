package com.lanrotor.flvframework;

public enum FLV_SampleFormat {
	/**
	 * Planar variants sit five above their packed forms: U8 is 0 and U8P is 5, S16 is 1 and S16P
	 * is 6.
	 */
	SAMPLE_FMT_NONE(-1),
	// / < unsigned 8 bits
	SAMPLE_FMT_U8(0),
	// / < signed 16 bits
	SAMPLE_FMT_S16(1),
	// / < signed 32 bits
	SAMPLE_FMT_S32(2),
	// / < float
	SAMPLE_FMT_FLT(3),
	// / < double
	SAMPLE_FMT_DBL(4),
	// /< unsigned 8 bits, planar
	SAMPLE_FMT_U8P(5),
	// /< signed 16 bits, planar
	SAMPLE_FMT_S16P(6),
	// /< signed 32 bits, planar
	SAMPLE_FMT_S32P(7),
	// /< float, planar
	SAMPLE_FMT_FLTP(8),
	// /< double, planar
	SAMPLE_FMT_DBLP(9);

	private final int value;

	private FLV_SampleFormat(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Unmatched values map to SAMPLE_FMT_NONE, the same result as -1.
	 */
	public static FLV_SampleFormat getFromValue(int i) {
		FLV_SampleFormat[] t = FLV_SampleFormat.values();
		int j = 0;
		for (; (j < t.length) && (t[j].value != i); j++)
			;
		if (j >= t.length) {
			return FLV_SampleFormat.SAMPLE_FMT_NONE;
		} else {
			return t[j];
		}
	}

}
