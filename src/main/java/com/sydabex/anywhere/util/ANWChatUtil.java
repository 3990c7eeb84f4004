package com.sydabex.anywhere.util;

import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.common.util.ANWDebug;

/**
 * The Class ANWChatUtil.
 */
public class ANWChatUtil
{
    private static final String TAG = "ANWChatUtil";

    /**
     * Validate if there is enough right to send open public chat
     *
     * @return true, if successful
     */
    public static boolean PublicChatAllowed()
    {
        // Moderators and presenters may always chat publicly. Others may only if the meeting's
        // chat rights allow it. Any exception, such as missing conference or rights, gives false.
        boolean res = false;
        try
        {
            ANWConference mConfInstance = ANWConference.getInstance();
            if (mConfInstance.userIsModerator() || mConfInstance.userIsPresenter())
                res = true;
            else if (mConfInstance.getMeetingChatRights().isPublicChatAllowed())
                res = true;
        }
        catch (Exception e)
        {
            // Logged only as a warning. The method then returns false, denying the action.
            ANWDebug.log(TAG, e.toString(), ANWDebug.eSeverityType.WARN);
        }

        return res;
    }

    /**
     * Validate if there is enough right to send private chat to someone
     *
     * @return true, if successful
     */
    public static boolean PrivateChatAllowed()
    {
        // Same rule as PublicChatAllowed, checked against the private-chat right.
        boolean res = false;
        try
        {
            ANWConference mConfInstance = ANWConference.getInstance();
            if (mConfInstance.userIsModerator() || mConfInstance.userIsPresenter())
                res = true;
            else if (mConfInstance.getMeetingChatRights().isPrivateChatAllowed())
                res = true;
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e.toString(), ANWDebug.eSeverityType.WARN);
        }

        return res;
    }

    /**
     * Validate if there is enough right to send message to mod
     *
     * @return true, if successful
     */
    public static boolean ChatToModAllowed()
    {
        // Same rule as PublicChatAllowed, checked against the chat-to-moderators right.
        boolean res = false;
        try
        {
            ANWConference mConfInstance = ANWConference.getInstance();
            if (mConfInstance.userIsModerator() || mConfInstance.userIsPresenter())
                res = true;
            else if (mConfInstance.getMeetingChatRights().isChatToModeratorsAllowed())
                res = true;
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e.toString(), ANWDebug.eSeverityType.WARN);
        }

        return res;
    }

    /**
     * Validate if there is enough right to send message to presenters
     *
     * @return true, if successful
     */
    public static boolean ChatToPreAllowed()
    {
        // Same rule as PublicChatAllowed, checked against the chat-to-presenters right.
        boolean res = false;
        try
        {
            ANWConference mConfInstance = ANWConference.getInstance();
            if (mConfInstance.userIsModerator() || mConfInstance.userIsPresenter())
                res = true;
            else if (mConfInstance.getMeetingChatRights().isChatToPresentersAllowed())
                res = true;
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e.toString(), ANWDebug.eSeverityType.WARN);
        }

        return res;
    }
}
