package com.sydabex.anywhere.util;

import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.common.models.RSPConferenceRights;

/**
 * Role codes are compared as strings. A check that reads the user returns false on any exception,
 * including a null role or a missing controller or conference.
 */
public class ANWRightUtil {
	
	private static final String TAG = "ANW_RightUtil";
	
	/**
	 * Define if the content bank button should be displayed (based on user rights)
	 * @return true if allowed
	 * @return false - if not allowed or -  an error occurred
	 */
	public static boolean showContentBank()
	{
		boolean res = false;
		try
		{
			ANWUser webUser = (ANWUser) ANWConferenceController.getInstance().getMyWebUser();
			if (webUser!=null)
			{
				// The content bank is offered only to role "0", and only in a web conference with
				// the content bank enabled.
				if (webUser.getUserRole().equals("0"))
				{
					if (RSPConferenceRights.isWebConference && RSPConferenceRights.isContentBankEnabled)
					{
						res = true;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return res;
	}
	
	/**
	 * Define if the upload file button should be displayed (based on user rights)
	 * @return true if allowed
	 * @return false - if not allowed or -  an error occurred
	 */
	public static boolean showUpload()
	{
		boolean res = false;
		try
		{
			ANWUser webUser = (ANWUser) ANWConferenceController.getInstance().getMyWebUser();
			if (webUser!=null)
			{
				// Roles "0" and "2" may upload only in a web conference with document sharing
				// enabled.
				if (webUser.getUserRole().equals("0") || webUser.getUserRole().equals("2"))
				{
					if (RSPConferenceRights.isWebConference && RSPConferenceRights.isDocumentSharingEnabled)
					{
						res = true;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return res;
	}
	
	/**
	 * Define if the sharing button should be displayed (based on user rights)
	 * @return true if allowed
	 * @return false - if not allowed
	 */
	public static boolean showSharing()
	{
		//we are showing the sharing option only if there is some sharing rights and sharing enabled option
		if ((RSPConferenceRights.isContentBankEnabled || RSPConferenceRights.isDocumentSharingEnabled || RSPConferenceRights.isDesktopSharingEnabled) && RSPConferenceRights.isWebConference)
			return true;
		else
			return false;
	}

	/**
	 * Define if option of share video should be enabled (based on user rights)
	 * @return true if allowed
	 * @return false - if not allowed
	 */
	public static boolean showVideo()
	{
		// Conference-wide flag only. Unlike showVideoStart, the user's role is not checked.
		return RSPConferenceRights.isVideoAllowed;
	}
	
	/**
	 * Define if start button to share the video camera in conference should be displayed (based on user rights)
	 * @return true if allowed
	 * @return false - if not allowed or -  an error occurred
	 */
	public static boolean showVideoStart()
	{
		boolean res = false;
		try
		{
			ANWUser webUser = (ANWUser) ANWConferenceController.getInstance().getMyWebUser();
			if (webUser!=null)
			{
				if (webUser.getUserRole().equals("0") || webUser.getUserRole().equals("2"))		
				{
					// Roles "0" and "2" need only the conference video flag. Other roles also need
					// participant video allowed in the rights and enabled in the conference.
					res = RSPConferenceRights.isVideoAllowed;
				}
				else
				{
					if (RSPConferenceRights.isVideoAllowed && RSPConferenceRights.isVideoAllowedForParticipants && ANWConference.getInstance().isParticipantVideoShare())
						res = true;
				}
			}
		}
		catch (Exception e)
		{
		}
		return res;
	}
	
	/**
	 * Define if see participants button should be displayed (based on user rights)
	 * @return true if allowed
	 * @return false - if not allowed or -  an error occurred
	 */
	public static boolean showAttendees()
	{
		boolean res = false;
		try
		{
			ANWUser webUser = (ANWUser) ANWConferenceController.getInstance().getMyWebUser();
			if (webUser!=null)
			{
				// Roles "0" and "2" always see attendees. Other roles see them only when the
				// conference exposes the participant list.
				if (webUser.getUserRole().equals("0") || webUser.getUserRole().equals("2") || ANWConference.getInstance().getViewParticipantList())
				{
					res = true;
				}
			}
		}
		catch (Exception e)
		{
		}
		return res;
	}	
	
	/**
	 * Define if invite by phone button should be displayed (based on user rights)
	 * @return true if allowed
	 * @return false - if not allowed or -  an error occurred
	 */
	public static boolean showInvitebyphone()
	{
		boolean res = false;
		try
		{
			ANWUser webUser = (ANWUser) ANWConferenceController.getInstance().getMyWebUser();
			if (webUser!=null)
			{
				if (webUser.getUserRole().equals("0"))
				{
					// Unlike the email invite, the phone invite also needs the dial-out button
					// flag. A locked conference hides both.
					if (RSPConferenceRights.isInviteEnabled && RSPConferenceRights.isDialOutButtonDisplayed && !ANWConference.getInstance().isLockState())
					{
						res = true;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return res;
	}
	
	/**
	 * Define if invite by email button should be displayed (based on user rights)
	 * @return true if allowed
	 * @return false - if not allowed or -  an error occurred
	 */
	public static boolean showInvitebyemail()
	{
		boolean res = false;
		try
		{
			ANWUser webUser = (ANWUser) ANWConferenceController.getInstance().getMyWebUser();
			if (webUser!=null)
			{
				if (webUser.getUserRole().equals("0"))
				{
					if (RSPConferenceRights.isInviteEnabled && !ANWConference.getInstance().isLockState())
					{
						res = true;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return res;
	}

	/**
	 * Define if the chat button should be displayed (based on user rights)
	 * @return true if allowed
	 * @return false - if not allowed or -  an error occurred
	 */
	public static boolean showChat()
	{
		try
		{
			// The role is not checked; the conference-wide flag alone decides.
			return RSPConferenceRights.isChatAllowed;
		}
		catch (Exception e)
		{
		}
		return false;
	}
}
