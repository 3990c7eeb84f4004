package com.lanrotor.flvframework;

/**
 * <p>
 * FLV_Proxy defines proxy settings.
 * </p>
 **/
public class FLV_Proxy {

	/**
	 * This shared default has type HTTP, not NONE, with a null address and port 0. Its fields are
	 * public and non-final, so a change is seen by every user.
	 */
	public static FLV_Proxy Zero = new FLV_Proxy();
	/**
	 * Proxy type, see {@link FLV_ProxyType}.
	 */
	public FLV_ProxyType proxyType = FLV_ProxyType.HTTP;

	/**
	 * Proxy server address.
	 */
	public String address = null;
	/**
	 * Proxy server port.
	 */
	public int port = 0;
	/**
	 * Proxy server authorization login. Leave NULL for proxy server without authorization mode.
	 */
	public String login = null;
	/**
	 * Proxy server authorization password. Leave empty for proxy server without authorization mode.
	 */
	public String password = null;

	public FLV_Proxy() {
	}

	public FLV_Proxy(FLV_ProxyType t, String addr, int p) {
		this();
		proxyType = t;
		address = addr;
		port = p;
	}

	public FLV_Proxy(FLV_ProxyType t, String addr, int p, String l, String pwd) {
		this(t, addr, p);
		login = l;
		password = pwd;
	}

	/**
	 * Elements are positional: type ordinal, address, port, login, password. Keep this order.
	 */
	Object[] ToNative() {
		return new Object[] { proxyType.getValue(), address, port, login, password };
	}

}
