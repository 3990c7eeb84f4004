package com.sydabex.vision.controllers;

import android.os.Build;
import android.util.Log;

import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Base parser of the lines of the action.pull stream. A line holds one or more commands written
 * back to back; parseActionPull hands the line to the parseFirst*Command groups until none of them
 * recognises the command at its head. Each parser is anchored at the start of the buffer and, on a
 * match, deletes the command it read and returns true. The subclass adds its own commands to each
 * group; this class reads the commands the server sends to every client: the session and script
 * set, the title, pairing code and reconnection string, the merge, status and removal of users,
 * the mute-all and hold-all state, and the start and stop of a shared screen.
 */
public class ParseActionPullController {
    private static final String TAG = "ParseActionPullController";

    /**
     * Parses the commands of one line. A command that no group knows ends the line, which is
     * logged.
     */
    public void parseActionPull(String line) {
        if (line == null) return;
        StringBuffer commands = new StringBuffer(line.trim());
        try {
            while (commands.length() > 0) {
                boolean parsed = parseFirstSessionCommand(commands)
                        || parseFirstMeetingCommand(commands)
                        || parseFirstUserCommand(commands)
                        || parseFirstAudioCommand(commands)
                        || parseFirstVideoCommand(commands)
                        || parseFirstChatCommand(commands)
                        || parseFirstAppShareCommand(commands);
                if (!parsed) {
                    ANWDebug.log(TAG, "Unknown command: " + commands, ANWDebug.eSeverityType.WARN);
                    return;
                }
                // Commands may be separated by blanks
                while (commands.length() > 0 && Character.isWhitespace(commands.charAt(0))) {
                    commands.deleteCharAt(0);
                }
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * True when the line ends the session (closesession), which drops the commands still queued.
     */
    public boolean parseCloseSessionAction(String line) {
        if (line == null) return false;
        String[] patterns = {ANWConstant.PATTERN_CloseSession, ANWConstant.PATTERN_CloseSession_NOFRAME,
                ANWConstant.PATTERN_CloseSessionTry, ANWConstant.PATTERN_CloseSessionTry_NOFRAME};
        for (String pattern : patterns) {
            Matcher matcher = Utils.regexPattern(pattern, line.trim());
            if (matcher != null && matcher.find()) {
                Log.d(TAG, "Close session received");
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the command at the head of the buffer with the pattern, deletes it and returns the
     * matcher; null when the head is not that command.
     */
    private static Matcher read(String pattern, StringBuffer commands) {
        Matcher matcher = Utils.regexPattern(pattern, commands);
        if (matcher != null && matcher.find()) {
            ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
            commands.delete(0, matcher.group(0).length());
            return matcher;
        }
        return null;
    }

    // ////////////////////////////////////////////////////////// SESSION

    /**
     * The next script set to ask for, and the server's word that the session is over, after which
     * the client connects again.
     */
    private boolean parseFirstSessionCommand(StringBuffer commands) {
        Matcher matcher = read(ANWConstant.PATTERN_NextScriptSet, commands);
        if (matcher != null) {
            VisionStreamingController.getInstance().setNextScriptset(matcher.group(1));
            return true;
        }
        if (Utils.regexPattern(ANWConstant.PATTERN_SessionIsOverTry, commands).find()
                || Utils.regexPattern(ANWConstant.PATTERN_SessionIsOverTry_NOFRAME, commands).find()) {
            ANWDebug.log(TAG, "Session is over: " + commands, ANWDebug.eSeverityType.INFO);
            // The rest of the line is the script around the call
            commands.setLength(0);
            VisionStreamingController.getInstance().requestReconnection();
            return true;
        }
        // The acknowledgement of the raise flag sent when the conference starts
        return read(ANWConstant.PATTERN_AckInsertUser, commands) != null;
    }

    // ////////////////////////////////////////////////////////// MEETING

    public boolean parseFirstMeetingCommand(StringBuffer commands) {
        Matcher matcher = read(ANWConstant.PATTERN_MeetingTitle, commands);
        if (matcher != null) {
            VisionConferenceController.getInstance().setMeetingTitle(StringEscapeUtils.unescapeJava(matcher.group(1)));
            return true;
        }
        matcher = read(ANWConstant.PATTERN_PairingCode, commands);
        if (matcher != null) {
            VisionConferenceController.getInstance().pairingCodeUpdated(matcher.group(2));
            return true;
        }
        matcher = read(ANWConstant.PATTERN_SetReconnectionString, commands);
        if (matcher != null) {
            VisionConferenceController.getInstance().sendAction_setdReconnectionString(matcher.group(1));
            return true;
        }
        return false;
    }

    // ////////////////////////////////////////////////////////// USERS

    public boolean parseFirstUserCommand(StringBuffer commands) {
        Matcher matcher = read(ANWConstant.PATTERN_MergeUser, commands);
        if (matcher != null) {
            VisionConferenceController.getInstance().mergeUser(matcher.group(1), matcher.group(2));
            return true;
        }
        // uMS('webId','audioId',callType,muted,heldOn,moving,inLobby);
        matcher = read(ANWConstant.PATTERN_UpdateMyStatus, commands);
        if (matcher != null) {
            VisionConferenceController.getInstance().updateUserStatus(matcher.group(1), matcher.group(2),
                    Integer.parseInt(matcher.group(3)), Boolean.valueOf(matcher.group(4)), Boolean.valueOf(matcher.group(5)),
                    Boolean.valueOf(matcher.group(6)), Boolean.valueOf(matcher.group(7)));
            return true;
        }
        matcher = read(ANWConstant.PATTERN_RemoveUser, commands);
        if (matcher != null) {
            VisionConferenceController.getInstance().removeUser(matcher.group(1));
            return true;
        }
        return false;
    }

    // ////////////////////////////////////////////////////////// AUDIO

    public boolean parseFirstAudioCommand(StringBuffer commands) {
        Matcher matcher = read(ANWConstant.PATTERN_AudioMuted, commands);
        if (matcher != null) {
            VisionConferenceController.getInstance().audioMutedChange(Boolean.valueOf(matcher.group(1)));
            return true;
        }
        matcher = read(ANWConstant.PATTERN_AudioOnHold, commands);
        if (matcher != null) {
            VisionConferenceController.getInstance().audioOnHoldChange(Boolean.valueOf(matcher.group(1)));
            return true;
        }
        return false;
    }

    // ////////////////////////////////////////////////////////// VIDEO

    public boolean parseFirstVideoCommand(StringBuffer commands) {
        return false;
    }

    // ////////////////////////////////////////////////////////// CHAT

    public boolean parseFirstChatCommand(StringBuffer commands) {
        return false;
    }

    // ////////////////////////////////////////////////////////// APPSHARE

    /**
     * startSharing('userId','instanceId','serverUrl','streamId','token'), stopSharing(), ssm()
     * (back to the former sharing mode), and aKF() asking this device's shared screen for a key
     * frame.
     */
    public boolean parseFirstAppShareCommand(StringBuffer commands) {
        Matcher matcher = read(ANWConstant.PATTERN_StartSharingV2, commands);
        if (matcher != null) {
            VisionAppShareController.getInstance().startAppShare(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(5));
            return true;
        }
        if (read(ANWConstant.PATTERN_StopSharing, commands) != null) {
            if (VisionAppShareController.getInstance().isRunning()) {
                VisionAppShareController.getInstance().stopAppShare();
            }
            return true;
        }
        if (read(ANWConstant.PATTERN_SwitchSharingMode, commands) != null) {
            VisionAppShareController.getInstance().switchSharingMode();
            return true;
        }
        if (read(ANWConstant.PATTERN_GetKeyFrame, commands) != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ScreenSharingController.getInstance().requestKeyFrame();
            }
            return true;
        }
        return false;
    }
}
