/*
 * Consumes server commands from the head of a shared StringBuffer, one command per call. It adds
 * conference-specific commands to the base parser: meeting header line, web/audio/video attendee
 * inserts, stream start, recording and lock state, and chat. Each parseFirst* override except the
 * chat one tries the base class first, then its own parsers in order, chained with || so the first
 * match wins. A matching parser reads the capture groups, passes the values to the conference,
 * user, WebRTC or chat controllers, and deletes the matched text so the next call sees the
 * following command. A parser that does not match leaves the buffer untouched and returns false,
 * and caught exceptions are logged and also give false.
 */
package com.sydabex.vision.controllers;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.models.VisionConference;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;

public class VisionParseActionPullController extends ParseActionPullController {
    private static final String TAG = "VisionParseActionPullController";

    public static VisionParseActionPullController getInstance() {
        return VisionParseActionPullController.LazyHolder.INSTANCE;
    }

    /**
     * The header line is tried only when no base meeting command consumed the head.
     */
    @Override
    public boolean parseFirstMeetingCommand(StringBuffer commands) {
        return super.parseFirstMeetingCommand(commands)
                || parseMeetingHeaderLine(commands);
    }


    /**
     * Handles hL('...'); whose quoted text may hold backslash escapes. The group takes runs of
     * characters other than quote and backslash, plus any backslash followed by one character, so
     * \' does not end the string. unescapeJava then turns sequences such as \' and \n into real
     * characters: hL('It\'s on'); sets the header line "It's on".
     */
    private boolean parseMeetingHeaderLine(StringBuffer commands) {
        try {
            Matcher matcher =
                    Utils.regexPattern("^hL\\('([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);", commands);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
                    String headerLine = StringEscapeUtils.unescapeJava(matcher.group(1));
                    VisionConferenceController.getInstance().setMeetingHeaderLine(headerLine);

                    // The pattern is anchored with ^, so the match starts at index 0 and its
                    // length is exactly the command to drop.
                    commands.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return false;
    }

    /**
     * The prefixes iUW, iUA and iUV are distinct, so at most one of these three can match a given
     * head.
     */
    @Override
    public boolean parseFirstUserCommand(StringBuffer commands) {
        return super.parseFirstUserCommand(commands)
                || parseInsertUserWeb(commands)
                || parseInsertUserAudio(commands)
                || parseInsertUserVideo(commands);
    }

    /**
     * Parses iUW('id','name',role,isMe,'time','comment'); for a web attendee. The id is digits
     * only, role is one digit and isMe is literally true or false. In the name, escaped quotes
     * become plain ones ('Room\'s tablet' gives Room's tablet); the comment is stored as matched.
     */
    private boolean parseInsertUserWeb(StringBuffer commands) {
        try {
            long before = System.currentTimeMillis();
            Matcher matcher =
                    Utils.regexPattern("^iUW\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),(true|false),'(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}'),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);", commands);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
                    String userId = matcher.group(1);
                    String userName = matcher.group(2).replace("\\'", "'");
                    String userRole = matcher.group(3);
                    boolean isMe = Boolean.valueOf(matcher.group(4));
                    String arrivalTime = matcher.group(5);
                    String comment = matcher.group(6);
                    // The command is removed before the controller calls below, so if one of them
                    // throws, the command is already consumed even though false is returned.
                    commands.delete(0, matcher.group(0).length());

                    // The entry for this id is created, typed WEB, before any property is written.
                    VisionConferenceController.getInstance().createUserIfNotExist(null, userId, VisionConferenceController.AttendeeIdType.WEB);
                    // For my own row the conference records my web id and name. If no participant
                    // PIN is stored yet, role "0" triggers a participant PIN request. Any other
                    // role copies the moderator PIN into the participant PIN.
                    if (isMe) {
                        VisionConference conference = VisionConferenceController.getInstance().getConference();
                        conference.setMyWebUserId(userId);
                        conference.setMyUserName(userName);

                        SettingsController settingsController = SettingsController.getInstance();
                        if (TextUtils.isEmpty(settingsController.settings.partPIN)) {
                            if ("0".equals(userRole)) {
                                VisionInvitationController.getInstance().requestParticipantPINSync();
                            } else {
                                settingsController.settings.partPIN = settingsController.settings.modPIN;
                            }
                        }
                    }

                    UserController userController = UserController.getInstance();
                    userController.setProperty(UserController.UserProperty.USERNAME, userId, userName);
                    userController.setProperty(UserController.UserProperty.IS_ME, userId, isMe);
                    userController.setProperty(UserController.UserProperty.USER_ROLE, userId, userRole);
                    userController.setProperty(UserController.UserProperty.ARRIVAL_TIME, userId, arrivalTime);
                    userController.setProperty(UserController.UserProperty.COMMENT, userId, comment);
                    // Called once, after every property above is written.
                    userController.sendEventIfUserIsUpdated(userId);

                    long after = System.currentTimeMillis();
                    Log.d(TAG, "Parse insert user audio : " + (after-before));
                    return true;
                }
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return false;
    }

    /**
     * Parses iUV('id','name',role,'translatedMode','mode',isTalking,isMuted); for a video
     * attendee. Only the name has \' unescaped; the two mode strings are stored as matched.
     */
    private boolean parseInsertUserVideo(StringBuffer commands) {
        try {
            long before = System.currentTimeMillis();
            Matcher matcher = Utils.regexPattern("^iUV\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(false|true),(false|true)\\);", commands);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
                    String userId = matcher.group(1);
                    String userName = matcher.group(2).replace("\\'", "'");
                    String userRole = matcher.group(3);
                    String translatedPexipConnectionMode = matcher.group(4);
                    String pexipConnectionMode = matcher.group(5);
                    boolean isTalking = Boolean.valueOf(matcher.group(6));
                    boolean isMuted = Boolean.valueOf(matcher.group(7));
                    commands.delete(0, matcher.group(0).length());

                    VisionConferenceController.getInstance().createUserIfNotExist(null, userId, VisionConferenceController.AttendeeIdType.VIDEO);
                    UserController userController = UserController.getInstance();
                    userController.setProperty(UserController.UserProperty.USERNAME, userId, userName);
                    userController.setProperty(UserController.UserProperty.USER_ROLE, userId, userRole);
                    // Hard privacy mode overrides the server for my own video user. When the
                    // server reports me unmuted, IS_MUTED is not written and selfMuteToggle(true)
                    // is sent instead. In every other case, including all other users, the
                    // reported mute flag is stored.
                    if (VisionConferenceController.getInstance().hardPrivacyModeIsActive() &&
                            userId.equals(VisionConferenceController.getInstance().getMyVideoUserId()) && !isMuted) {
                        ANWDebug.log(TAG, "Hard privacy mode is active, unmute my user is not possible");
                        VisionServerCommandsHelper.selfMuteToggle(true);
                    } else {
                        userController.setProperty(UserController.UserProperty.IS_MUTED, userId, isMuted);
                    }
                    userController.setProperty(UserController.UserProperty.TRANSLATED_PEXIP_CONNECTION_MODE, userId, translatedPexipConnectionMode);
                    userController.setProperty(UserController.UserProperty.PEXIP_CONNECTION_MODE, userId, pexipConnectionMode);
                    // VIDEO_USERID is set to the same id that keys the row.
                    userController.setProperty(UserController.UserProperty.VIDEO_USERID, userId, userId);
                    userController.sendEventIfUserIsUpdated(userId);
                    // IS_TALKING is written only after sendEventIfUserIsUpdated ran, and it is
                    // also mirrored into VisionUserController.
                    userController.setProperty(UserController.UserProperty.IS_TALKING, userId, isTalking);
                    VisionUserController.getInstance().setProperty(UserController.UserProperty.IS_TALKING, userId, isTalking);
                    long after = System.currentTimeMillis();
                    Log.d(TAG, "Parse insert user audio : " + (after-before));
                    return true;
                }
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return false;
    }

    /**
     * Parses iUA with twelve fields: id, name, role digit, phone, callType digit, time, comment,
     * then five booleans in the order muted, talking, on hold, moving, in lobby. callType is a
     * single digit, so parseInt on it cannot fail.
     */
    private boolean parseInsertUserAudio(StringBuffer commands) {
        try {
            long before = System.currentTimeMillis();
            Matcher matcher =
                    Utils.regexPattern("^iUA\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),'(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}'),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(false|true),(false|true),(false|true),(false|true),(false|true)\\);", commands);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
                    String userId = matcher.group(1);
                    String userName = matcher.group(2).replace("\\'", "'");
                    String userRole = matcher.group(3);
                    String phone = matcher.group(4);
                    int callType = Integer.parseInt(matcher.group(5));
                    String arrivalTime = matcher.group(6);
                    String comment = matcher.group(7);
                    boolean isMuted = Boolean.valueOf(matcher.group(8));
                    boolean isTalking = Boolean.valueOf(matcher.group(9));
                    boolean isHoldOn = Boolean.valueOf(matcher.group(10));
                    boolean isMoving = Boolean.valueOf(matcher.group(11));
                    boolean isInLobby = Boolean.valueOf(matcher.group(12));
                    commands.delete(0, matcher.group(0).length());

                    VisionConferenceController.getInstance().createUserIfNotExist(null, userId, VisionConferenceController.AttendeeIdType.AUDIO);
                    UserController userController = UserController.getInstance();
                    userController.setProperty(UserController.UserProperty.USERNAME, userId, userName);
                    userController.setProperty(UserController.UserProperty.USER_ROLE, userId, userRole);
                    userController.setProperty(UserController.UserProperty.PHONE, userId, phone);
                    userController.setProperty(UserController.UserProperty.CALL_TYPE, userId, callType);
                    // With callType 0, AUDIO_USERID is left unwritten; any other value sets it to
                    // the row's own id.
                    if (callType != 0) {
                        userController.setProperty(UserController.UserProperty.AUDIO_USERID, userId, userId);
                    }
                    userController.setProperty(UserController.UserProperty.ARRIVAL_TIME, userId, arrivalTime);
                    userController.setProperty(UserController.UserProperty.COMMENT, userId, comment);
                    userController.setProperty(UserController.UserProperty.IS_MOVING, userId, isMoving);
                    userController.setProperty(UserController.UserProperty.IS_MUTED, userId, isMuted);
                    userController.setProperty(UserController.UserProperty.IS_HOLDON, userId, isHoldOn);
                    userController.setProperty(UserController.UserProperty.IS_IN_LOBBY, userId, isInLobby);
                    userController.sendEventIfUserIsUpdated(userId);
                    // As in the video case, talking state is written after the update event.
                    userController.setProperty(UserController.UserProperty.IS_TALKING, userId, isTalking);

                    long after = System.currentTimeMillis();
                    Log.d(TAG, "Parse insert user audio : " + (after-before));
                    return true;
                }
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return false;
    }

    @Override
    public boolean parseFirstVideoCommand(StringBuffer commands) {
        return super.parseFirstVideoCommand(commands)
                || parseStartPexipStream(commands);
    }

    /**
     * Accepts two command names, sPS and rPS, with the same four-field syntax and the same
     * handling. Fields are separated by a comma and one space and captured lazily. Only the pin is
     * unescaped: \' becomes ', \\ becomes \, and a literal \r\n becomes a real line break.
     */
    private static boolean parseStartPexipStream(StringBuffer commands) {
        try {
            Matcher[] matchers = new Matcher[2];
            matchers[0] = Utils.regexPattern("^sPS\\('(.*?)', '(.*?)', '(.*?)', '(.*?)'\\);", commands);
            matchers[1] = Utils.regexPattern("^rPS\\('(.*?)', '(.*?)', '(.*?)', '(.*?)'\\);", commands);
            for (Matcher matcher : matchers) {
                if (matcher.find()) {
                    if (matcher.groupCount() > 0) {
                        ANWDebug.log(TAG, "XXX Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
                        String id = matcher.group(1);
                        String turnUri = matcher.group(2);
                        String stream = matcher.group(3);
                        String pin = matcher.group(4);

                        pin = pin.replace("\\'", "'");
                        pin = pin.replace("\\\\", "\\");
                        pin = pin.replace("\\r\\n", "\r\n");

                        WebRTCController.getInstance().startPexipStream(id, turnUri, stream, pin);
                        // The buffer is trimmed only after startPexipStream returns, so if that
                        // call throws, the command stays at the head and false is returned.
                        commands.delete(0, matcher.group(0).length());
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return false;
    }

    @Override
    public boolean parseFirstAudioCommand(StringBuffer commands) {
        return super.parseFirstAudioCommand(commands)
                || parseRecording(commands)
                || parseLockPexipConf(commands);
    }

    /**
     * lpm(true); or lpm(false); passes the flag to audioLockedChange.
     */
    private boolean parseLockPexipConf(StringBuffer commands) {
        try {
            Matcher matcher =
                    Utils.regexPattern("^lpm\\((true|false)\\);", commands);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
                    boolean isLocked = Boolean.valueOf(matcher.group(1));
                    VisionConferenceController.getInstance().audioLockedChange(isLocked);
                    commands.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return false;
    }

    /**
     * Unlike the other overrides this does not call the base class, so only the three chat
     * commands below are recognised here.
     */
    @Override
    public boolean parseFirstChatCommand(StringBuffer commands) {
        return parseChatHistory(commands)
                || parseClearChat(commands)
                || parseAddChat(commands);
    }

    /**
     * Parses naH('payload', 'x', n, n); and uses only the Base64 payload; the other three fields
     * are shape-checked and dropped. The decoded bytes become a String in the platform default
     * charset and go whole to receiveMessages. Invalid Base64 makes decode throw
     * IllegalArgumentException, which is logged and gives false with the buffer unchanged.
     */
    private boolean parseChatHistory(StringBuffer commands) {
        try {
            Matcher matcher =
                    Utils.regexPattern("^naH\\('([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',\\s*'([^'\\\\]*)',\\s*(\\d*),\\s*(\\d*)\\);", commands);
            if (matcher.find()) {
                ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
                String text = matcher.group(1);
                String textDecoded = new String(Base64.decode(text, Base64.NO_WRAP));
                VisionChatController.getInstance(null).receiveMessages(textDecoded);
                commands.delete(0, matcher.group(0).length());
                return true;
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return false;
    }

    /**
     * cC(); takes no arguments and clears all chat messages.
     */
    private boolean parseClearChat(StringBuffer commands) {
        try {
            Matcher matcher =
                    Utils.regexPattern("^cC\\(\\);", commands);
            if (matcher.find()) {
                ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
                VisionChatController.getInstance(null).clearChatMessages();
                commands.delete(0, matcher.group(0).length());
                return true;
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return false;
    }

    /**
     * The pattern itself checks Base64 shape: blocks of four characters, the last possibly padded
     * with = or ==, and at least one block, so naC(''); never matches. For example naC('SGk=');
     * delivers "Hi" to receiveMessage.
     */
    private boolean parseAddChat(StringBuffer commands) {
        try {
            Matcher matcher =
                    Utils.regexPattern("^naC\\('(([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==))'\\);", commands);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
                    String text = matcher.group(1);
                    String textDecoded = new String(Base64.decode(text, Base64.NO_WRAP));
                    VisionChatController.getInstance(null).receiveMessage(textDecoded);
                    commands.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return false;
    }

    /**
     * Parses aR(a,b,c); with an integer, one digit and a number such as 3 or 3.5, and uses only
     * the first value: aR(1,0,3.5); calls recordingChange(1). A first value beyond int range makes
     * parseInt throw, which is logged and gives false.
     */
    private boolean parseRecording(StringBuffer commands) {
        try {
            Matcher matcher =
                    Utils.regexPattern("^aR\\((\\d+),(\\d)\\,(\\d+\\.*\\d*)\\);", commands);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), ANWDebug.eSeverityType.INFO);
                    int isRecording = Integer.parseInt(matcher.group(1));
                    VisionConferenceController.getInstance().recordingChange(isRecording);
                    commands.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return false;
    }

    private static class LazyHolder {
        static final VisionParseActionPullController INSTANCE = new VisionParseActionPullController();
    }
}
