package com.sydabex.anywhere.controllers;

import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.util.ANWCache;
import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.common.util.ANWDebug.eSeverityType;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Reads the lines of the action.pull stream. A line may hold several commands back to back; each
 * parseFirst...Command method takes the command at the head of the buffer, deletes exactly its
 * text and returns true, or returns false and leaves the buffer as it is. The commands common to
 * the stream (its patterns stand in ANWConstant) are parsed here; ANWParseActionPullController
 * adds the ones of this client and tries these first.
 */
public class ParseActionPullController {
    private static final String TAG = "ParseActionPullController";

    /**
     * The parser of this client: the ANWParseActionPullController singleton.
     */
    public static ParseActionPullController getInstance() {
        return ANWParseActionPullController.getInstance();
    }

    /**
     * Parses the commands of one stream line in order. The rest of a line whose head no parser
     * knows is logged and dropped.
     */
    public void parseActionPull(String line) {
        StringBuffer commands = new StringBuffer(line.trim());
        while (commands.length() > 0) {
            if (!parseFirstCommand(commands)) {
                Matcher name = Utils.regexPattern(ANWConstant.PATTERN_FirstCommand, commands);
                ANWDebug.log(TAG, "Unknown command " + (name.find() ? name.group(0) : "") + ", dropped: " + commands, eSeverityType.WARN);
                return;
            }
            while (commands.length() > 0 && Character.isWhitespace(commands.charAt(0))) {
                commands.deleteCharAt(0);
            }
        }
    }

    private boolean parseFirstCommand(StringBuffer commands) {
        return parseNoise(commands)
                || parseFirstMeetingCommand(commands)
                || parseFirstUserCommand(commands)
                || parseFirstAudioCommand(commands)
                || parseFirstChatCommand(commands)
                || parseFirstAppShareCommand(commands)
                || parseFirstDocShareCommand(commands)
                || parseFirstVoipCommand(commands)
                || parseFirstVideoCommand(commands);
    }

    /**
     * True when the line ends the session (closesession or SessionIsOver, in a frame or not): the
     * session is then over here too, and the line is not parsed further.
     */
    public boolean parseCloseSessionAction(String line) {
        String[] patterns = {ANWConstant.PATTERN_CloseSession, ANWConstant.PATTERN_CloseSession_NOFRAME,
                ANWConstant.PATTERN_CloseSessionTry, ANWConstant.PATTERN_CloseSessionTry_NOFRAME,
                ANWConstant.PATTERN_SessionIsOverTry, ANWConstant.PATTERN_SessionIsOverTry_NOFRAME};
        for (String pattern : patterns) {
            if (Utils.regexPattern(pattern, line).find()) {
                ANWDebug.log(TAG, "Session is over: " + line, eSeverityType.INFO);
                ANWStreamingController.getInstance().sessionIsOver();
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the head of the buffer when it matches the pattern; returns the match, or null.
     */
    private static Matcher consume(String pattern, StringBuffer commands) {
        Matcher matcher = Utils.regexPattern(pattern, commands);
        if (matcher.find()) {
            ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
            commands.delete(0, matcher.group(0).length());
            return matcher;
        }
        return null;
    }

    /**
     * The script wrapping of the stream (padding comments, shortRefs, try and catch) carries no
     * command.
     */
    private boolean parseNoise(StringBuffer commands) {
        String[] patterns = {ANWConstant.PATTERN_JSPadding, ANWConstant.PATTERN_DeleteStars, ANWConstant.PATTERN_DeleteTry,
                ANWConstant.PATTERN_DeleteCatch, ANWConstant.PATTERN_JSReference, ANWConstant.PATTERN_JSReference_NOFRAME};
        for (String pattern : patterns) {
            if (consume(pattern, commands) != null) {
                return true;
            }
        }
        return false;
    }

    // //////////////////////////////////////////////////////////
    // APP SHARE
    // //////////////////////////////////////////////////////////
    public boolean parseFirstAppShareCommand(StringBuffer commands) {
        try {
            Matcher matcher = consume(ANWConstant.PATTERN_StartSharingV2, commands);
            if (matcher != null) {
                // presenter, instance, stream server, stream, token
                ANWAppShareController.getInstance().startAppShare(matcher.group(1), matcher.group(2), matcher.group(3),
                        matcher.group(4), matcher.group(5));
                return true;
            }
            if (consume(ANWConstant.PATTERN_StopSharing, commands) != null) {
                ANWAppShareController.getInstance().stopAppShare();
                return true;
            }
            // A key frame is asked of the presenter; this client only watches.
            return consume(ANWConstant.PATTERN_GetKeyFrame, commands) != null;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    // //////////////////////////////////////////////////////////
    // MEETING
    // //////////////////////////////////////////////////////////
    public boolean parseFirstMeetingCommand(StringBuffer commands) {
        try {
            Matcher matcher = consume(ANWConstant.PATTERN_NextScriptSet, commands);
            if (matcher != null) {
                ANWStreamingController.getInstance().setNextScriptset(matcher.group(1));
                return true;
            }
            matcher = consume(ANWConstant.PATTERN_InstanceID, commands);
            if (matcher != null) {
                if (ANWConference.getInstance().getMeetingID().length() == 0) {
                    ANWConference.getInstance().setMeetingID(matcher.group(1));
                    ANWConference.getInstance().setWelcomePageMeetingID(matcher.group(1));
                }
                return true;
            }
            matcher = consume(ANWConstant.PATTERN_MeetingTitle, commands);
            if (matcher != null) {
                ANWConferenceController.getInstance().setMeetingTitle(StringEscapeUtils.unescapeJava(matcher.group(1)));
                return true;
            }
            matcher = consume(ANWConstant.PATTERN_SetReconnectionString, commands);
            if (matcher != null) {
                ANWConferenceController.getInstance().sendAction_setdReconnectionString(matcher.group(1));
                return true;
            }
            matcher = consume(ANWConstant.PATTERN_SwitchInterface, commands);
            if (matcher != null) {
                // true: the web interface, false: the audio console
                ANWConference.getInstance().setUserAudioMode(!Boolean.valueOf(matcher.group(1)));
                return true;
            }
            matcher = consume("^" + ANWConstant.PATTERN_WebConference, commands);
            if (matcher != null) {
                ANWConference.getInstance().setWebConferenceRight(Boolean.valueOf(matcher.group(1)));
                return true;
            }
            matcher = consume("^" + ANWConstant.PATTERN_AudioConsole, commands);
            if (matcher != null) {
                ANWConference.getInstance().setAudioConsoleRight(Boolean.valueOf(matcher.group(1)));
                return true;
            }
            matcher = consume("^" + ANWConstant.PATTERN_Security, commands);
            if (matcher != null) {
                ANWHttpClient.HTTP_CLIENT.setSecurityKey(matcher.group(1));
                return true;
            }
            // The headline shows on the web interface only; the list refresh needs nothing here,
            // since every user change comes as its own command.
            return consume(ANWConstant.PATTERN_MeetingHeaderLine, commands) != null
                    || consume(ANWConstant.PATTERN_UpdateList, commands) != null;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    // //////////////////////////////////////////////////////////
    // USER
    // //////////////////////////////////////////////////////////
    public boolean parseFirstUserCommand(StringBuffer commands) {
        try {
            Matcher matcher = consume(ANWConstant.PATTERN_UpdateMyStatus, commands);
            if (matcher != null) {
                // web user, audio user, call type, muted, held, moving, in the lobby
                ANWConferenceController.getInstance().updateUserStatus(matcher.group(1), matcher.group(2),
                        Integer.parseInt(matcher.group(3)), Boolean.valueOf(matcher.group(4)), Boolean.valueOf(matcher.group(5)),
                        Boolean.valueOf(matcher.group(6)), Boolean.valueOf(matcher.group(7)));
                return true;
            }
            matcher = consume(ANWConstant.PATTERN_MergeUser, commands);
            if (matcher != null) {
                ANWConferenceController.getInstance().mergeUser(matcher.group(1), matcher.group(2));
                return true;
            }
            matcher = consume(ANWConstant.PATTERN_RemoveUser, commands);
            if (matcher != null) {
                ANWConferenceController.getInstance().removeUser(matcher.group(1));
                return true;
            }
            matcher = consume(ANWConstant.PATTERN_PairingCode, commands);
            if (matcher != null) {
                ANWConferenceController.getInstance().pairingCodeUpdated(matcher.group(2));
                return true;
            }
            // The server's acknowledgement of the users list
            return consume(ANWConstant.PATTERN_AckInsertUser, commands) != null;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    // //////////////////////////////////////////////////////////
    // AUDIO
    // //////////////////////////////////////////////////////////
    public boolean parseFirstAudioCommand(StringBuffer commands) {
        try {
            Matcher matcher = consume(ANWConstant.PATTERN_AudioMuted, commands);
            if (matcher != null) {
                ANWConferenceController.getInstance().audioMutedChange(Boolean.valueOf(matcher.group(1)));
                return true;
            }
            matcher = consume(ANWConstant.PATTERN_AudioOnHold, commands);
            if (matcher != null) {
                ANWConferenceController.getInstance().audioOnHoldChange(Boolean.valueOf(matcher.group(1)));
                return true;
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    // //////////////////////////////////////////////////////////
    // DOCSHARE
    // //////////////////////////////////////////////////////////
    public boolean parseFirstDocShareCommand(StringBuffer commands) {
        try {
            Matcher matcher = consume(ANWConstant.PATTERN_RemoveDoc, commands);
            if (matcher != null) {
                ANWCache.DeletePicture(MainServiceController.getInstance().getServiceInstance(), matcher.group(1));
                ANWController.getInstance().removeSlideThumbnail(matcher.group(1));
                return true;
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    // //////////////////////////////////////////////////////////
    // CHAT, VOIP, VIDEO: no command of the stream is common to them
    // //////////////////////////////////////////////////////////
    public boolean parseFirstChatCommand(StringBuffer commands) {
        return false;
    }

    public boolean parseFirstVoipCommand(StringBuffer commands) {
        return false;
    }

    public boolean parseFirstVideoCommand(StringBuffer commands) {
        return false;
    }
}
