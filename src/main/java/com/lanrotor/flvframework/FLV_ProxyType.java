/*
 * Proxy kinds whose ordinal is the integer sent to native code.
 */
package com.lanrotor.flvframework;

public enum FLV_ProxyType {
	NONE,
	HTTP,
	SOCKS;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Negative or too-large values fall back to NONE rather than throwing.
	 */
	public static FLV_ProxyType getFromValue(int i) {
		if (i < 0) {
			return FLV_ProxyType.NONE;
		}
		FLV_ProxyType[] t = FLV_ProxyType.values();
		if (i >= t.length) {
			return FLV_ProxyType.NONE;
		} else {
			return t[i];
		}
	}

}
