package com.sydabex.common.models;

import com.sydabex.common.controllers.Constants;

/**
 * Plain mutable holder with public fields and no checks. Any reference field may be null until
 * something sets it. The TURN fields here are separate from those parsed into RSPConferenceRights.
 */
public class Settings
{
	public String partPIN;

	public String modPIN;

	// region Fields
	// Base URL for conference
	public String urlServer;
	// Base URL for mobile web plugin
	public String mwpServer;
	// Conf ref
	public String confRef;
	// User name
	public String userName;
	// Custom login
	public String customLogin;
	// Custom password
	public String customPassword;
	// Option set to true if credentials need to be saved
	public boolean saveSettings;
	// Option set to true if user is moderator
	public boolean moderator;
	// Option set to true if sound needs to be disabled and keep disable after login
	public boolean muteOnEntry;
	// Option set to true if video needs to be enabled and stay enabled after login
	public boolean videoOnEntry;
	// Login response
	public LoginResponse loginResponse;
	// Option set to true if user uses OTM
	public boolean isOTMCapable = false;
	// OTM code
	public String OTMCode;
	// Field to know if the user is connecting using a deeplink
	public boolean loginFromLink = false;

	/**
	 * Audio mode
	 */
	public Constants.AudioMode audioMode;

	/**
	 * TURN server url
	 */
	public String turnServerUrl;

	/**
	 * TURN server user name
	 */
	public String turnServerUsername;

	/**
	 * TURN server password
	 */
	public String turnServerPassword;

	/**
	 * Global video tweak mode
	 */
	public boolean globalVideoTweakMode = false;
	//endregion
}
