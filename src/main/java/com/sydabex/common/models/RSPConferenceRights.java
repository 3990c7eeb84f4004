package com.sydabex.common.models;

import android.util.Log;

import org.json.JSONObject;

/**
 * All state is static and process-wide, filled only by Initialize. Each successful call overwrites
 * every field, so values from an earlier participant never carry over.
 */
public class RSPConferenceRights
{
	//region Fields
	/**
	 * True if application sharing is enabled.
	 */
	public static boolean isDesktopSharingEnabled = false;	
	/**
	 * True if virtual host is in flush mode; in that case you need to flush cache when exiting
	 */
	public static boolean isBrowserFlushable = false;
	/**
	 * URL of WEB SERVER on which entry point (clickToJoin) has been configured
	 * (if conference started from another server).
	 */
	public static String hostHeader;
	/**
	 * Branding GUID used to load conference GUI
	 */
	public static String brandingGUID;
	/**
	 * True if audio bridge is dial-out not controlled
	 */
	public static boolean isAudioDialOutEnabled = false;	
	/**
	 * True if the conference holds audio
	 */
	public static boolean isAudioConference = false;	
	/**
	 * True if pairing is optional for this participant.
	 */
	public static boolean isPairingOptional = false;	
	/**
	 * URL reference of conference, in case of public conference
	 */
	public static String urlReferrer;	
	/**
	 * True: conference is a web conference
	 */
	public static boolean isWebConference = false;	
	/**
	 * True: audio mode is pop up or call me back mode
	 */
	public static boolean isAudioPopupEnabled = false;	
	/**
	 * True if document sharing is enabled
	 */
	public static boolean isDocumentSharingEnabled = false;	
	/**
	 * True if dial-out in voip is enabled
	 */
	public static boolean isDialOutButtonDisplayed = false;	
	/**
	 * True if the moderator is able to invite external participant
	 */
	public static boolean isInviteEnabled = false;	
	/**
	 * True if the CS button is displayed
	 */
	public static boolean isCSButtonDisplayed = false;
	/**
	 * If true, allow the moderator to pass the moderation of the room to another user
	 */
	public static boolean isModeratorInvitationAllowed = false;	
	/**
	 * If true, all participants are disconnected when the moderator exits
	 */
	public static boolean disconnectAllWhenModeratorExits = false;	
	/**
	 * True if the share button is enabled for the moderator
	 */
	public static boolean isModeratorApplicationSharingAllowed = false;	
	/**
	 * True if the share button is enabled for the presenter
	 */
	public static boolean isPresenterApplicationSharingAllowed = false;	
	/**
	 * True if the contentbank is enabled.
	 */
	public static boolean isContentBankEnabled = false;	
	/**
	 * True if private file transfer is allowed
	 */
	public static boolean isPrivateFileTransferAllowed = false;	
	/**
	 * True if the conference is scheduled.
	 */
	public static boolean isScheduled = false;
	/**
	 * Conference reference
	 */
	public static String conferenceRef;	
	/**
	 * True if authorized to record
	 */
	public static boolean isRecordingAllowed = false;	
	/**
	 * True if the promotional message is active
	 */
	public static boolean isPromotionalMessageActive = false;	
	/**
	 * ID of the promotional message to show.
	 */
	public static int promotionalMessageId;	
	/**
	 * If TRUE, show remote control button
	 */
	public static boolean isRemoteControlAllowed = false;	
	/**
	 * True if receiver allows public file transfer
	 */
	public static boolean isPublicFileTransferAllowed = false;	
	/**
	 * If TRUE, show the help button
	 */
	public static boolean isHelpSectionDisplayed = false;	
	/**
	 * True if video is authorized in conference meeting
	 */
	public static boolean isVideoAllowed;	
	/**
	 * True whether to start the interface in web or hybrid conference
	 */
	public static boolean startInterfaceInWebConference;	
	/**
	 * True participant is authorized to transmit audio and/or video.
	 */
	public static boolean isVideoAllowedForParticipants;	
	/**
	 * Redirection URL
	 */
	public static String redirectionUrl;	
	/**
	 * Redirection URL for participants
	 */
	public static String redirectionParticipantUrl;
	/**
	 * True if the billing code button is displayed.
	 */
	public static boolean isBillingCodeButtonDisplayed = false;	
	/**
	 * True if the audio console is enabled
	 */
	public static boolean isAudioConsoleEnabled = false;	
	/**
	 * True if VoIP starts automatically
	 */
	public static boolean isAutoStartVoip;
	/**
	 * True if the call me back popup is enabled
	 */
	public static boolean isCallMeBackPopupEnabled;
	/**
	 * Set the layout mode to apply corresponding template.
	 */
	public static String videoLayoutMode;
	/**
	 * True if VOIP server in infraGroup
	 */
	public static boolean isVoipServerLinkedToGroup;
	/**
	 * True if VIDEO server in infraGroup
	 */
	public static boolean isVideoServerLinkedToGroup;
	/**
	 * True for VOIP IP conference
	 */
	public static boolean isBridgeVoIpAvailable;
	/**
	 * True for VOIP conference or VOIP ticket
	 */
	public static boolean isVoipAllowed = false;
	/**
	 * SWF file
	 */
	public static String swfFile;
	/**
	 * Current application sharing quality
	 */
	public static int appShareCurrentQuality;
	/**
	 * Security key
	 */
	public static String securityKey;
	/**
	 * Reconnection string
	 */
	public static String reconString;
	/**
	 * Sharing timeout
	 */
	public static int sharingTimeout;
	/**
	 * When user launches sharing, a popup is shown before starting sharing. Its timer is defined by this parameter.
	 */
	public static int timeOfCountdownBeforeAnimation;
	/**
	 * Domaine name for which cookies are used
	 */
	public static String cookieDomain;
	/**
	 * If true, hide the brand
	 */
	public static boolean isWhiteLabel = false;
	/**
	 * If true, allow the phone extension management for the current user.
	 */
	public static boolean isPhoneExtensionManaged = false;
	/**
	 * True if vision video is allowed; defaults to true when not provided
	 */
	public static boolean isVisionVideoAllowed;
	/**
	 * Current browser name.
	 */
	public static String browserName;
	/**
	 * Current browser version: Used to display complete browser information.
	 */
	public static String browserVersion;
	/**
	 * Current platform name.
	 */
	public static String platformName;
	/**
	 * Current platform version.
	 */
	public static String platformVersion;
	/**
	 * Masterbranding ID.
	 */
	public static String masterBrandingID;
	/**
	 * Pexip TURN url.
	 */
	public static String pexipTurnUrl;
	/**
	 * Pexip TURN username.
	 */
	public static String pexipTurnUsername;
	/**
	 * Pexip TURN password.
	 */
	public static String pexipTurnPassword;
	/**
	 * If true participant can use chat
	 */
	public static boolean isChatAllowed;
	/**
	 * True, if social networking is enabled
	 */
	public static boolean isSocialNetworkEnabled = false;

	/**
	 * Log tag for this class.
	 */
	private static final String TAG = "RSPConferenceRights";

	//endregion

	public static void Initialize(String participantDetails)
	{
		// Each helper swallows its own errors, so in practice only parsing the whole string can
		// throw here. If it does, no field is assigned and all keep their earlier or default
		// values.
		try
		{
			JSONObject jsonObject = new JSONObject(participantDetails);

			// A missing or unreadable key yields "" for strings, false for booleans and -1 for
			// ints. An absent key therefore looks the same as an explicit false.
			brandingGUID = getString(jsonObject, "brandingGUID");
			masterBrandingID = getString(jsonObject, "masterBrandingID");
			hostHeader = getString(jsonObject, "hostHeader");
			isAudioConference = getBoolean(jsonObject, "isAudioConference");
			isAudioConsoleEnabled = getBoolean(jsonObject, "isAudioConsoleEnabled");
			isAudioPopupEnabled = getBoolean(jsonObject, "isAudioPopupEnabled");
			isAudioDialOutEnabled = getBoolean(jsonObject, "isAudioDialOutEnabled");
			isAutoStartVoip = getBoolean(jsonObject, "isAutoStartVoip");
			isBillingCodeButtonDisplayed = getBoolean(jsonObject, "isBillingCodeButtonDisplayed");
			isBrowserFlushable = getBoolean(jsonObject, "isBrowserFlushable");
			isCallMeBackPopupEnabled = getBoolean(jsonObject, "isCallMeBackPopupEnabled");
			isContentBankEnabled = getBoolean(jsonObject, "isContentBankEnabled");
			isCSButtonDisplayed = getBoolean(jsonObject, "isCSButtonDisplayed");
			isDesktopSharingEnabled = getBoolean(jsonObject, "isDesktopSharingEnabled");
			isRemoteControlAllowed = getBoolean(jsonObject, "isRemoteControlAllowed");
			isDialOutButtonDisplayed = getBoolean(jsonObject, "isDialOutButtonDisplayed");
			isDocumentSharingEnabled = getBoolean(jsonObject, "isDocumentSharingEnabled");
			isHelpSectionDisplayed = getBoolean(jsonObject, "isHelpSectionDisplayed");
			isInviteEnabled = getBoolean(jsonObject, "isInviteEnabled");
			isPairingOptional = getBoolean(jsonObject, "isPairingOptional");
			isRecordingAllowed = getBoolean(jsonObject, "isRecordingAllowed");
			isScheduled = getBoolean(jsonObject, "isScheduled");
			isWebConference = getBoolean(jsonObject, "isWebConference");

			isPromotionalMessageActive = getBoolean(jsonObject, "isPromotionalMessageActive");
			// Holds -1 when the key is missing or not a number, so -1 cannot be a real message ID.
			promotionalMessageId = getInt(jsonObject, "promotionalMessageId");

			isModeratorInvitationAllowed = getBoolean(jsonObject, "isModeratorInvitationAllowed");
			isModeratorApplicationSharingAllowed = getBoolean(jsonObject, "isModeratorApplicationSharingAllowed");
			isPresenterApplicationSharingAllowed = getBoolean(jsonObject, "isPresenterApplicationSharingAllowed");
			isPrivateFileTransferAllowed = getBoolean(jsonObject, "isPrivateFileTransferAllowed");
			isPublicFileTransferAllowed = getBoolean(jsonObject, "isPublicFileTransferAllowed");
			isVideoAllowed = getBoolean(jsonObject, "isVideoAllowed");
			isVideoAllowedForParticipants = getBoolean(jsonObject, "isVideoAllowedForParticipants");
			isVoipServerLinkedToGroup = getBoolean(jsonObject, "isVoipServerLinkedToGroup");
			isVideoServerLinkedToGroup = getBoolean(jsonObject, "isVideoServerLinkedToGroup");
			isBridgeVoIpAvailable = getBoolean(jsonObject, "isBridgeVoIpAvailable");
			isVoipAllowed = getBoolean(jsonObject, "isVoipAllowed");
			isSocialNetworkEnabled = getBoolean(jsonObject, "isSocialNetworkEnabled");
			isChatAllowed = getBoolean(jsonObject, "isChatAllowed");
			disconnectAllWhenModeratorExits = getBoolean(jsonObject, "disconnectAllWhenModeratorExits");

			conferenceRef = getString(jsonObject, "conferenceRef");
			urlReferrer = getString(jsonObject, "urlReferrer");

			redirectionUrl = getString(jsonObject, "redirectionUrl");
			redirectionParticipantUrl = getString(jsonObject, "redirectionParticipantUrl");
			videoLayoutMode = getString(jsonObject, "videoLayoutMode");
			startInterfaceInWebConference = getBoolean(jsonObject, "startInterfaceInWebConference");

			swfFile = getString(jsonObject, "swfFile");
			// These ints are -1 when the key is absent, not 0.
			appShareCurrentQuality = getInt(jsonObject, "appShareCurrentQuality");
			securityKey = getString(jsonObject, "securityKey");
			reconString = getString(jsonObject, "reconString");
			sharingTimeout = getInt(jsonObject, "sharingTimeout");
			timeOfCountdownBeforeAnimation = getInt(jsonObject, "timeOfCountdownBeforeAnimation");
			cookieDomain = getString(jsonObject, "cookieDomain");
			isWhiteLabel = getBoolean(jsonObject, "isWhiteLabel");

			browserName = getString(jsonObject, "browserName");
			browserVersion = getString(jsonObject, "browserVersion");
			platformName = getString(jsonObject, "platformName");
			platformVersion = getString(jsonObject, "platformVersion");
			isPhoneExtensionManaged = getBoolean(jsonObject, "isPhoneExtensionManaged");
			// Only this flag defaults to true, and only when the key is absent. A key that is
			// present but not a boolean still gives false.
			if (jsonObject.has("isVisionVideoAllowed"))
				isVisionVideoAllowed = getBoolean(jsonObject, "isVisionVideoAllowed");
			else
				isVisionVideoAllowed = true;

			// The JSON keys here are upper-case and differ from the field names.
			pexipTurnUrl = getString(jsonObject, "pexipTURNURL");
			pexipTurnUsername = getString(jsonObject, "pexipTURNUSERNAME");
			pexipTurnPassword = getString(jsonObject, "pexipTURNPASSWORD");
		}

		catch (Exception e)
		{
			// The exception message may echo the input, which holds keys and passwords
			Log.e(TAG, "" + e.getClass().getName());
		}

	}

	/**
	 * Never returns null: a missing key or any lookup error gives "".
	 */
	private static String getString(JSONObject jsonObject, String field)
	{
		try
		{
			return jsonObject.getString(field);

		}
		catch (Exception e)
		{
		}
		return "";
	}

	/**
	 * Any lookup error, including a missing key or a value that cannot be read as a boolean, gives
	 * false.
	 */
	private static boolean getBoolean(JSONObject jsonObject, String field)
	{
		try
		{
			return jsonObject.getBoolean(field);
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Any lookup error gives -1, which callers cannot tell apart from a real -1 in the input.
	 */
	private static int getInt(JSONObject jsonObject, String field)
	{
		try
		{
			return jsonObject.getInt(field);
		}
		catch (Exception e)
		{
		}
		return -1;
	}

}
