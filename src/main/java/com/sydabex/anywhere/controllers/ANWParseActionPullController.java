/*
 * Parses commands for app sharing, meeting, user, audio, document, chat, VoIP and video, one at a
 * time from the front of a StringBuffer, and passes the values it reads to the matching
 * controllers. Each parseFirst*Command method tries its handlers in a fixed order with
 * short-circuit OR, so one call consumes at most one command. Where the override calls its super
 * method, that method gets the first try. Each handler matches an anchored pattern, reads the
 * groups, updates shared singletons, deletes the matched text from the buffer and returns true. On
 * no match, or on a caught exception, it returns false.
 */
package com.sydabex.anywhere.controllers;

import com.sydabex.anywhere.activities.ANWMainActivity;
import com.sydabex.anywhere.controllers.ANWConferenceController.AttendeeIdType;
import com.sydabex.anywhere.controllers.ANWUserController.UserProperty;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.util.ANWCache;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.common.service.MainService;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.common.util.ANWDebug.eSeverityType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Singleton parser that adds product-specific command patterns to the base
 * ParseActionPullController. The buffer passed to each method is modified in place: a successful
 * parse removes exactly the matched command text, so the caller can call again to read the next
 * command.
 */
public class ANWParseActionPullController extends ParseActionPullController {
    /**
     * Simple class name, used as the log tag for every ANWDebug.log call in this class.
     */
    private static final String TAG = ANWParseActionPullController.class.getSimpleName();

    /**
     * Returns the single instance, typed as the base class so callers depend only on the
     * parseFirst*Command methods.
     */
    public static ParseActionPullController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, when getInstance first touches this class, so
     * no explicit locking is needed.
     */
    private static class LazyHolder {
        static final ANWParseActionPullController INSTANCE = new ANWParseActionPullController();
    }

    /**
     * The base app-share parsers run first; only if none of them consumes a command are
     * start-sharing, frame and sharing-mode commands tried, in that order.
     */
    @Override
    public boolean parseFirstAppShareCommand(StringBuffer first) {
        return super.parseFirstAppShareCommand(first) || parseStartSharing(first)
                || parseAppShareFrame(first) || parseSwitchSharingMode(first);
    }

    /**
     * Handles startSharing('n','n'); with two quoted numbers. The numbers must match for the
     * command to be consumed, but they are not passed on.
     */
    private boolean parseStartSharing(StringBuffer lastReceivedAction) {
        try {
            // The ^ anchor limits matching to the start of the buffer, so a command later in the
            // buffer is never consumed out of turn.
            String pattern = "^startSharing\\('(\\d+)','(\\d+)'\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    // On tablets, when the user is not in audio mode, the console is switched
                    // before app sharing starts.
                    if (MainService.isTablet && !ANWConference.getInstance().getUserAudioMode()) {
                        ANWServerCommandsHelper.switchConsole(true);
                    }
                    ANWOldAppShareController.getInstance().startAppShare();
                    // Deletes only the matched prefix, so any commands queued after it stay in the
                    // buffer for the next call.
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception here is logged and the method falls through to false, leaving the
            // buffer unchanged because the delete comes after all other steps.
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles the argument-less ssm(); command by switching the sharing mode on the newer
     * app-share controller. This differs from the start and frame handlers, which use
     * ANWOldAppShareController.
     */
    private boolean parseSwitchSharingMode(StringBuffer lastReceivedAction) {
        try {
            // The pattern has no capture groups, so unlike the other handlers there is no
            // groupCount check, and group(0) is the whole command.
            String pattern = "^ssm\\(\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                ANWAppShareController.getInstance().switchSharingMode();
                lastReceivedAction.delete(0, matcher.group(0).length());
                return true;
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles an aF(...) frame notice and forwards all seven fields to
     * ANWOldAppShareController.sendRequestAppShare.
     */
    private boolean parseAppShareFrame(StringBuffer lastReceivedAction) {
        try {
            // Groups are: 1 an image file name of word characters ending in .png, .jpg or .jpeg,
            // or a single dot; 2 and 3 unsigned integers; 4 the key-frame flag; 5 a quoted word
            // for the cursor type; 6 and 7 the cursor position, which may be negative. Fields
            // after the first are separated by ", " except between groups 2 and 3.
            String pattern = "^aF\\('([\\w\\d]+\\.png|[\\w\\d]+\\.jpg||[\\w\\d]+\\.jpeg|\\.)',([\\d]+),\\s([\\d]+),\\s(true|false),"
                    + "\\s'([\\w\\d]+)',\\s([\\d]+|\\-[\\d]+),\\s([\\d]+|\\-[\\d]+)\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    String fileName = matcher.group(1);
                    String tag1 = matcher.group(2);
                    // Integer.parseInt throws NumberFormatException for digit strings beyond int
                    // range. The catch block then returns false, and the buffer keeps the command.
                    int tag1Int = Integer.parseInt(tag1);
                    String tag2 = matcher.group(3);
                    int tag2Int = Integer.parseInt(tag2);
                    String keyFrameText = matcher.group(4);
                    // Boolean.valueOf yields true only for "true", ignoring case, so the "false"
                    // alternative gives false.
                    boolean keyFrame = Boolean.valueOf(keyFrameText);
                    // Lower-cased so the cursor type reaches the app-share controller in one case
                    // whatever case the server sends.
                    String cursorType = matcher.group(5).toLowerCase();
                    String posXText = matcher.group(6);
                    // The pattern lets x and y carry a leading minus, so for example "-15" parses
                    // to -15, a cursor left of or above the origin.
                    int posX = Integer.parseInt(posXText);
                    String posYText = matcher.group(7);
                    int posY = Integer.parseInt(posYText);
                    ANWOldAppShareController.getInstance().sendRequestAppShare(fileName, tag1Int, tag2Int, keyFrame, cursorType, posX,
                                    posY);
                    // Removed only after sendRequestAppShare returns. If that call throws, the
                    // command stays at the front of the buffer.
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    // //////////////////////////////////////////////////////////
    //
    // MEETING
    //
    // //////////////////////////////////////////////////////////
    @Override
    public boolean parseFirstMeetingCommand(StringBuffer first) {
        // Base meeting parsers first, then instance ID, attendance report and meeting rights.
        return super.parseFirstMeetingCommand(first)
                || parseMeetingInstanceIDV5(first)
                || parseSendAttendanceReport(first)
                || parseMeetingRightsV5(first);
    }

    /**
     * Handles sInst(n); and stores the number as the meeting ID only when no meeting ID is set
     * yet.
     */
    private boolean parseMeetingInstanceIDV5(StringBuffer lastReceivedAction) {
        try {
            String pattern = "^sInst\\((\\d+)\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    // First sInst wins. Later sInst commands are still consumed but leave the
                    // stored ID and welcome-page ID as they are.
                    if (ANWConference.getInstance().getMeetingID().length() == 0) {
                        String meetingId = matcher.group(1);
                        ANWConference.getInstance().setMeetingID(meetingId);
                        ANWConference.getInstance().setWelcomePageMeetingID(meetingId);
                        // Once the meeting ID is first known, requests the welcome-page thumbnails
                        // with content value "0" and type "WEL" and no folder.
                        ANWController.getInstance().sendRequestSlideThumbnails("0", "WEL", null);
                    }
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Consumes p.meeting.attendanceReport=true; or =false;. Only the log records the value, and no
     * controller state changes.
     */
    private boolean parseSendAttendanceReport(StringBuffer lastReceivedAction) {
        try {
            String pattern = "^p.meeting.attendanceReport\\=(true|false);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles mR(...) with 19 comma-separated fields. Only fields 3, 5, 10, 11, 12, 16 and 19 are
     * read, and the others only have to match their shapes.
     */
    private boolean parseMeetingRightsV5(StringBuffer lastReceivedAction) {
        try {
            ANWController controller = ANWController.getInstance();
            // Fields 9 (an escaped string) and 15 (a quoted number) are in the format, while 6,
            // 10, 11 and 12 may also be -1. Note the single space before field 15, which is the
            // only space the pattern allows.
            String pattern = "^mR\\((\\d+),(\\d+),(\\d+),(\\d+),"
                    + "(\\d+),(\\d+|-1),(\\d+),(\\d+),"
                    + "([^'\\\\]*(?:\\\\.[^'\\\\]*)*),(\\d+|-1),"
                    + "(\\d+|-1),(\\d+|-1),"
                    + "(\\d+),(true|false), '(\\d+|-1)',(true|false),"
                    + "(true|false),(\\d+),(\\d+)\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    // Fields 10 to 12 become booleans only when exactly 1. For example "1,-1,0"
                    // gives audioMode true, recording false and micCC false.
                    boolean audioMode = Integer.parseInt(matcher.group(10)) == 1 ? true : false;
                    boolean recording = Integer.parseInt(matcher.group(11)) == 1 ? true : false;
                    boolean micCC = Integer.parseInt(matcher.group(12)) == 1 ? true : false;
                    // Field 16 is the literal true or false; field 19 is an unsigned integer
                    // passed on as the warning-question value.
                    boolean warningMsg = Boolean.valueOf(matcher.group(16));
                    int warningQuestion = Integer.parseInt(matcher.group(19));
                    // Fields 3 and 5 are parsed as ints and passed with the flags. This call must
                    // come first, because the join-call check below reads controller state.
                    controller.setMeetingRightsOrderReceived(Integer.parseInt(matcher.group(3)),
                            Integer.parseInt(matcher.group(5)), audioMode, recording, micCC,
                            warningMsg, warningQuestion);
                    // The join-call prompt is shown once: the flag is cleared right after showing
                    // it. If no dial-out or usable VoIP is available, the flag stays set and the
                    // check repeats on the next mR.
                    if (controller.hasToShowJoinTheCall()) {
                        // Dial-out alone is enough; VoIP counts only when it is both allowed and
                        // available on the bridge.
                        if (RSPConferenceRights.isAudioDialOutEnabled
                                || (RSPConferenceRights.isVoipAllowed && RSPConferenceRights.isBridgeVoIpAvailable)) {
                            controller.showJoinCall();
                            controller.setHasToShowJoinTheCall(false);
                        }
                    }
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    // //////////////////////////////////////////////////////////
    //
    // USER
    //
    // //////////////////////////////////////////////////////////
    @Override
    public boolean parseFirstUserCommand(StringBuffer first) {
        // All three handlers read iU commands but differ in field count. Five trailing flags match
        // parseInsertUser, six match parseInsertUserV7, and the five-field form matches
        // parseInsertUserWebConfOnly. For example iU('12','name',0,true,3); fails the first two,
        // because they expect ,' after the fifth field, and only the third consumes it.
        return super.parseFirstUserCommand(first) || parseInsertUser(first) || parseInsertUserV7(first) || parseInsertUserWebConfOnly(first);
    }

    /**
     * Reads the full iU form with sixteen fields, updates this client's identity when the user is
     * "me", then writes every field into ANWUserController.
     */
    private boolean parseInsertUser(StringBuffer lastReceivedAction) {
        try {
            // Start time for the parse-duration line printed to standard output at the end.
            long startTime = System.currentTimeMillis();
            // Groups: 1 user id, 2 escaped name, 3 one-digit role, 4 isMe, 5 document right, 6
            // escaped phone text, 7 one-digit call type, 8 a yyyy-MM-dd-HH-mm-ss stamp, 9 escaped
            // comment, 10 one-digit sub-conference index, 11 to 15 muted, speaking, on-hold,
            // intercepted and moving flags, and 16 a Q&A value that is empty or a negative number.
            String pattern = "^iU\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),(true|false),(\\d+),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),"
                    + "'(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}'),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d{1}),"
                    + "(false|true),(false|true),(false|true),(false|true),(false|true),'(|-\\d+)'\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    String uid = matcher.group(1);
                    // Turns each backslash-quote in the name back into a plain quote, so it\'s
                    // becomes it's. Other escapes are left as received.
                    String username = matcher.group(2).replace("\\'", "'");
                    String role = matcher.group(3);
                    Boolean isMe = Boolean.valueOf(matcher.group(4));
                    String docRight = matcher.group(5);
                    String callType = matcher.group(6);
                    int callTypeInt = Integer.parseInt(matcher.group(7));
                    String arrivalTime = matcher.group(8);
                    String comment = matcher.group(9);
                    String subconfIndex = matcher.group(10);
                    Boolean isMuted = Boolean.valueOf(matcher.group(11));
                    Boolean isSpeaking = Boolean.valueOf(matcher.group(12));
                    Boolean isHolded = Boolean.valueOf(matcher.group(13));
                    Boolean isIntercepted = Boolean.valueOf(matcher.group(14));
                    Boolean isMoving = Boolean.valueOf(matcher.group(15));
                    String QA = matcher.group(16);
                    // This method removes the command before updating users, unlike most handlers.
                    // An exception after this point returns false with the command already
                    // consumed.
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    // Only the entry flagged as the local user sets this client's web user id and
                    // display name on the conference.
                    if (isMe) {
                        ANWConference conference = ANWConferenceController.getInstance().getConference();
                        ANWController controller = ANWController.getInstance();
                        conference.setMyWebUserId(uid);
                        conference.setMyUserName(username);

                        // private info
                        SettingsController settingsController = SettingsController.getInstance();
                        // Fills the participant PIN only when it is empty, so a PIN already set is
                        // never overwritten.
                        if (Utils.isEmpty(settingsController.settings.partPIN)) {
                            if ("0".equals(role)) { // role = 0 means participant
                                controller.requestParticipantPIN();
                            } else {
                                // Any role other than "0" reuses the moderator PIN as the
                                // participant PIN. For example, role "1" copies modPIN into
                                // partPIN.
                                settingsController.settings.partPIN = settingsController.settings.modPIN;
                            }
                        }
                    }
                    ANWUserController userController = ANWUserController.getInstance();
                    userController.setProperty(UserProperty.USERNAME, uid, username);
                    userController.setProperty(UserProperty.IS_ME, uid, isMe);
                    userController.setProperty(UserProperty.USER_ROLE, uid, role);
                    userController.setProperty(UserProperty.DOC_RIGHT, uid, docRight);
                    userController.setProperty(UserProperty.PHONE, uid, callType);
                    userController.setProperty(UserProperty.CALL_TYPE, uid, callTypeInt);
                    // A nonzero call type means the user has an audio leg, so its audio user id is
                    // set to the same uid. Call type 0 leaves the audio user id untouched.
                    if (callTypeInt != 0) {
                        userController.setProperty(UserProperty.AUDIO_USERID, uid, uid);
                    }
                    userController.setProperty(UserProperty.ARRIVAL_TIME, uid, arrivalTime);
                    userController.setProperty(UserProperty.COMMENT, uid, comment);
                    userController.setProperty(UserProperty.SUBCONF_INDEX, uid, subconfIndex);
                    userController.setProperty(UserProperty.IS_MOVING, uid, isMoving);
                    userController.setProperty(UserProperty.IS_MUTED, uid, isMuted);
                    userController.setProperty(UserProperty.IS_HOLDON, uid, isHolded);
                    userController.setProperty(UserProperty.IS_INTERCEPTED, uid, isIntercepted);
                    userController.setProperty(UserProperty.NEXT_QA, uid, QA);
                    // Runs after all fields except the talking flag are written, so this check
                    // covers the whole batch of updates for this user.
                    userController.sendEventIfUserIsUpdated(uid);
                    userController.setProperty(UserProperty.IS_TALKING, uid, isSpeaking);
                    long endTime = System.currentTimeMillis();
                    // Prints the elapsed milliseconds for this parse to standard output, not
                    // through ANWDebug.
                    System.out.println("Parse insert user audio : " + (endTime - startTime));
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Same as parseInsertUser but with a sixth flag for the lobby. It also makes sure the user
     * exists first and may unfreeze app share and video.
     */
    private boolean parseInsertUserV7(StringBuffer lastReceivedAction) {
        try {
            long startTime = System.currentTimeMillis();
            // Matches the parseInsertUser layout with one more boolean: group 16 is now the
            // in-lobby flag, and the Q&A value moves to group 17.
            String pattern = "^iU\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),(true|false),(\\d+),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),"
                    + "'(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}'),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d{1}),"
                    + "(false|true),(false|true),(false|true),(false|true),"
                    + "(false|true),(false|true),'(|-\\d+)'\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "XXX Read data:  " + matcher.group(0), eSeverityType.INFO);
                    String uid = matcher.group(1);
                    // Undoes two escapes in turn: backslash-quote becomes a quote, then a doubled
                    // backslash becomes one backslash.
                    String username = matcher.group(2).replace("\\'", "'").replace("\\\\", "\\");
                    String role = matcher.group(3);
                    Boolean isMe = Boolean.valueOf(matcher.group(4));
                    String docRight = matcher.group(5);
                    String callType = matcher.group(6);
                    int callTypeInt = Integer.parseInt(matcher.group(7));
                    String arrivalTime = matcher.group(8);
                    String comment = matcher.group(9);
                    String subconfIndex = matcher.group(10);
                    Boolean isMuted = Boolean.valueOf(matcher.group(11));
                    Boolean isSpeaking = Boolean.valueOf(matcher.group(12));
                    Boolean isHolded = Boolean.valueOf(matcher.group(13));
                    Boolean isIntercepted = Boolean.valueOf(matcher.group(14));
                    Boolean isMoving = Boolean.valueOf(matcher.group(15));
                    // Lobby state is carried only by this form and is stored as IS_IN_LOBBY below.
                    Boolean isInLobby = Boolean.valueOf(matcher.group(16));
                    String QA = matcher.group(17);
                    // Consumed before any controller call, so a later exception still leaves this
                    // command removed.
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    // Creates the user entry if this uid is unknown, before any setProperty call
                    // targets it. No attendee id is supplied, and the type is NONE.
                    ANWConferenceController.getInstance().createUserIfNotExist(null, uid, AttendeeIdType.NONE);
                    if (isMe) {
                        ANWConference conference = ANWConferenceController.getInstance().getConference();
                        ANWController controller = ANWController.getInstance();
                        conference.setMyWebUserId(uid);
                        conference.setMyUserName(username);

                        // private info
                        SettingsController settingsController = SettingsController.getInstance();
                        if (Utils.isEmpty(settingsController.settings.partPIN)) {
                            if ("0".equals(role)) { // role = 0 means participant
                                controller.requestParticipantPIN();
                            } else {
                                settingsController.settings.partPIN = settingsController.settings.modPIN;
                            }
                        }
                    }
                    ANWUserController userController = ANWUserController.getInstance();
                    userController.setProperty(UserProperty.USERNAME, uid, username);
                    userController.setProperty(UserProperty.IS_ME, uid, isMe);
                    userController.setProperty(UserProperty.USER_ROLE, uid, role);
                    userController.setProperty(UserProperty.DOC_RIGHT, uid, docRight);
                    userController.setProperty(UserProperty.PHONE, uid, callType);
                    userController.setProperty(UserProperty.CALL_TYPE, uid, callTypeInt);
                    if (callTypeInt != 0) {
                        userController.setProperty(UserProperty.AUDIO_USERID, uid, uid);
                    }

                    // Read after AUDIO_USERID may have been set above. getMyWebUser can return
                    // null, and that case is handled on the next line.
                    User audioUser = ANWConferenceController.getInstance().getConference().getMyWebUser();
                    // True when this inserted uid is the audio user id recorded on the local web
                    // user. For example, a phone leg with uid "57" matches when my web user's
                    // audio user id is "57".
                    boolean isMyWebUser = (audioUser != null && uid.equals(audioUser.getAudioUserID())) ? true : false;

                    userController.setProperty(UserProperty.ARRIVAL_TIME, uid, arrivalTime);
                    userController.setProperty(UserProperty.COMMENT, uid, comment);
                    userController.setProperty(UserProperty.SUBCONF_INDEX, uid, subconfIndex);
                    userController.setProperty(UserProperty.IS_MOVING, uid, isMoving);
                    userController.setProperty(UserProperty.IS_MUTED, uid, isMuted);
                    userController.setProperty(UserProperty.IS_HOLDON, uid, isHolded);
                    userController.setProperty(UserProperty.IS_INTERCEPTED, uid, isIntercepted);
                    userController.setProperty(UserProperty.NEXT_QA, uid, QA);
                    userController.setProperty(UserProperty.IS_IN_LOBBY, uid, isInLobby);
                    userController.sendEventIfUserIsUpdated(uid);
                    userController.setProperty(UserProperty.IS_TALKING, uid, isSpeaking);

                    // unfreeze app share and video when this is the audio user of my web user
                    if (isMyWebUser) {
                        ANWOldAppShareController.getInstance().appShareAndVideoUnfreeze();
                    }

                    long endTime = System.currentTimeMillis();
                    System.out.println("Parse insert user audio : " + (endTime - startTime));
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles the short iU('id','name',role,isMe,n); form for users without audio fields. The
     * arrival time is stamped locally, and the fifth number is matched but not stored.
     */
    private boolean parseInsertUserWebConfOnly(StringBuffer lastReceivedAction) {
        try {
            // Unlike the full forms, the name is used as received, with escapes left in place.
            String pattern = "^iU\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),(true|false),(\\d+)\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    String uid = matcher.group(1);
                    String username = matcher.group(2);
                    String role = matcher.group(3);
                    boolean isMe = Boolean.valueOf(matcher.group(4));
                    // The cast assumes the conference controller returns an ANWUser. The returned
                    // object supplies the id and name used when the user is "me".
                    ANWUser user = (ANWUser)ANWConferenceController.getInstance().createUserIfNotExist(null, uid, AttendeeIdType.NONE);
                    ANWUserController userController = ANWUserController.getInstance();
                    userController.setProperty(UserProperty.USERNAME, uid, username);
                    // The arrival time is this device's current clock. "H" gives the hour without
                    // zero padding, so nine o'clock renders as 9, not 09.
                    SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd-H-mm-ss");
                    String arrivalTime = formatDate.format(new Date());
                    userController.setProperty(UserProperty.ARRIVAL_TIME, uid, arrivalTime);
                    userController.setProperty(UserProperty.IS_ME, uid, isMe);

                    if (isMe) {
                        ANWConference conference = ANWConferenceController.getInstance().getConference();
                        ANWController controller = ANWController.getInstance();
                        // Identity comes from the user object after USERNAME was written above, so
                        // that name must already be stored when this runs.
                        conference.setMyWebUserId(user.getUserID());
                        conference.setMyUserName(user.getUserName());

                        // private info
                        SettingsController settingsController = SettingsController.getInstance();
                        if (Utils.isEmpty(settingsController.settings.partPIN)) {
                            if ("0".equals(role)) { // role = 0 means participant
                                controller.requestParticipantPIN();
                            } else {
                                settingsController.settings.partPIN = settingsController.settings.modPIN;
                            }
                        }
                    }

                    userController.setProperty(UserProperty.USER_ROLE, uid, role);
                    userController.sendEventIfUserIsUpdated(uid);
                    // Here the command is removed last, after sendEventIfUserIsUpdated, so an
                    // exception before this line leaves it in the buffer.
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    // //////////////////////////////////////////////////////////
    //
    // AUDIO
    //
    // //////////////////////////////////////////////////////////
    @Override
    public boolean parseFirstAudioCommand(StringBuffer first) {
        // Base audio parsers first, then lock state, recording and recording-message commands.
        return super.parseFirstAudioCommand(first) || parseAudioLockedV5(first) || parseRecording(first) || parseShowRecordingMessage(first);
    }

    /**
     * Handles aL(n); where n may be negative, and reports the conference as locked only for values
     * above 3.
     */
    private boolean parseAudioLockedV5(StringBuffer lastReceivedAction) {
        try {
            String pattern = "^aL\\((\\d+|-\\d+)\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    // Parsed in base 10 and compared with 3. For example aL(4); gives true, while
                    // aL(3); and aL(-1); give false.
                    Boolean conferenceLocked = Integer.parseInt(matcher.group(1), 10) > 3;
                    ANWConferenceController.getInstance().audioLockedChange(conferenceLocked);
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles aR(id,state,number); by passing id and state to the controller. It may also show the
     * recording notice to moderators.
     */
    private boolean parseRecording(StringBuffer lastReceivedAction) {
        try {
            // Group 1 is an id, group 2 a single digit, and group 3 a number with optional dots
            // and decimals. Only the first two are parsed.
            String pattern = "^aR\\((\\d+),(\\d)\\,(\\d+\\.*\\d*)\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    int id = Integer.parseInt(matcher.group(1));
                    int startStop = Integer.parseInt(matcher.group(2));
                    ANWController controller = ANWController.getInstance();
                    controller.recordingOrderReceived(id, startStop);
                    // The notice is considered only for moderators and only while the conference
                    // still has its show-recording flag set.
                    if (ANWConference.getInstance().userIsModerator()) {
                        if (ANWConference.getInstance().hasToShowRecording()) {
                            // Only id 1 with state 2 shows the notice. The flag is then cleared,
                            // so for example a second aR(1,2,…); does not show it again.
                            if (id == 1 && startStop == 2) {
                                controller.showRecording();
                                ANWConference.getInstance().setHasToShowRecording(false);
                            }
                        }
                    }
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Consumes sRM(d,bool,bool); where d is one digit or minus one digit. Only the log records it.
     */
    private boolean parseShowRecordingMessage(StringBuffer lastReceivedAction) {
        try {
            String pattern = "^sRM\\((\\d|-\\d),(true|false),(true|false)\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    // //////////////////////////////////////////////////////////
    //
    // DOCSHARE
    //
    // //////////////////////////////////////////////////////////
    @Override
    public boolean parseFirstDocShareCommand(StringBuffer first) {
        // Base document parsers first, then seven product-specific handlers in this order: insert,
        // remove, move, folder, show, annotate, delete annotation.
        return super.parseFirstDocShareCommand(first) || parseInsertDoc(first) || parseRemoveDocV5(first) || parseMoveDoc(first)
                || parseInsertFolder(first) || parseShowDoc(first) || parseAnnotate(first) || parseDeleteAnnotation(first);
    }

    /**
     * Handles an iC(...) content insertion and asks the controller for its thumbnails, in a folder
     * when one is given.
     */
    private boolean parseInsertDoc(StringBuffer lastReceivedAction) {
        try {
            // Group 1 is the content id, 2 an escaped name, 3 a word for the content type, and the
            // fourth field must be the literal null. Group 4 is a quoted number, and group 5 the
            // folder as a quoted number or null.
            String pattern = "^iC\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)','(\\w+)',null,('[\\d]+'),('[\\d]+'||null)\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    String contentValue = matcher.group(1);
                    String contentType = matcher.group(3);
                    // Strips the quotes, so '42' becomes 42, and the unquoted literal null becomes
                    // Java null below.
                    String contentFolderId = matcher.group(5).replace("'", "");
                    if (contentFolderId.equals("null")) {
                        contentFolderId = null;
                    }
                    ANWDebug.log(TAG, "Content value: " + contentValue);
                    ANWDebug.log(TAG, "Content type: " + contentType);
                    ANWDebug.log(TAG, "Content folder id: " + contentFolderId);
                    // The same tablet rule as start sharing: outside audio mode, the console is
                    // switched before thumbnails are requested.
                    if (MainService.isTablet && !ANWConference.getInstance().getUserAudioMode()) {
                        ANWServerCommandsHelper.switchConsole(true);
                    }
                    // Passes id, type and folder, or null for the top level. The welcome page uses
                    // this same call with "0" and "WEL".
                    ANWController.getInstance().sendRequestSlideThumbnails(contentValue, contentType, contentFolderId);
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles rC('id',flag); by deleting the cached picture for that id and removing its
     * thumbnail. The flag must match but is not read.
     */
    private boolean parseRemoveDocV5(StringBuffer lastReceivedAction) {
        try {
            String pattern = "^rC\\('(\\d+)',(true|false)\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    // Needs the main activity's WebView to get a Context. If it is not available,
                    // the exception is caught and the command stays in the buffer.
                    ANWCache.DeletePicture(ANWMainActivity.getWebView().getContext(), matcher.group(1));
                    ANWController.getInstance().removeSlideThumbnail(matcher.group(1));
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles mC('id',position,folder); by moving that thumbnail to the given position. The folder
     * field must match but is not passed on.
     */
    private boolean parseMoveDoc(StringBuffer lastReceivedAction) {
        try {
            // Group 1 is the quoted id, 2 an unsigned position, and 3 a quoted number or null,
            // with 4 holding the bare number.
            String pattern = "^mC\\('(\\d+)',(\\d+),('(\\d+)'||null)\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    // Debug logging of the groups by index, starting with the whole match at index
                    // 0.
                    for (int i = 0; i < matcher.groupCount(); i++) {
                        ANWDebug.log(TAG, "i = " + i + " => " + matcher.group(i));
                    }
                    // The position is parsed as an int. Digits beyond int range throw, and the
                    // catch then leaves the command in the buffer.
                    ANWController.getInstance().moveSlideThumbnail(matcher.group(1), Integer.parseInt(matcher.group(2)));
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles iFo('id','name'); and passes the folder id and its name, still escaped, to the
     * controller.
     */
    private boolean parseInsertFolder(StringBuffer lastReceivedAction) {
        try {
            // The name group accepts backslash escapes, so a quote written as \' does not end the
            // field.
            String pattern = "^iFo\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    ANWController.getInstance().insertFolder(matcher.group(1), matcher.group(2));
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles sD('id',n,'type',x); and requests that slide by id and type. The number and last
     * field are matched but not used.
     */
    private boolean parseShowDoc(StringBuffer lastReceivedAction) {
        try {
            // The type may be empty, as in '', and the last field may be '', null or a quoted
            // number.
            String pattern = "^sD\\('(\\d+)',(\\d+),'(|\\w+)',(''|null|'[\\d]+')\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    String slideId = matcher.group(1);
                    String slideType = matcher.group(3);
                    // The type is passed as matched, so an empty type reaches sendRequestSlide as
                    // "".
                    ANWController.getInstance().sendRequestSlide(slideId, slideType);
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles a(...) annotation commands by building an ANWAnnotation from nine fields and adding
     * it through the controller.
     */
    private boolean parseAnnotate(StringBuffer lastReceivedAction) {
        try {
            // Group 1 is the object number, 2 a quoted number, 3 a word plus underscore plus
            // number, and 4 a # color. Groups 5 and 6 are signed or decimal coordinates, 7 and 8
            // the same or null, and 9 an escaped geometry string.
            String pattern = "^a\\(([\\d]+),'([\\d]+)','([\\w\\d]+\\_[\\d]+)','(#[\\d\\w]+)',([\\d]+|[\\d]+\\.[\\d]+|[\\-\\d]+|[\\-\\d]+\\.[\\d]+),"
                    + "([\\d]+|[\\d]+\\.[\\d]+|[\\-\\d]+|[\\-\\d]+\\.[\\d]+),(null|[\\-\\d]+|[\\d]+|[\\d]+\\.[\\d]+|[\\-\\d]+\\.[\\d]+),"
                    + "(null|[\\-\\d]+|[\\d]+|[\\d]+\\.[\\d]+|[\\-\\d]+\\.[\\d]+),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);

                    ANWDebug.log(TAG, lastReceivedAction.toString());
                    String myId = matcher.group(2);
                    String refId = matcher.group(3);
                    String objectId = matcher.group(1);
                    String color = matcher.group(4);
                    String x = matcher.group(5);
                    String y = matcher.group(6);
                    String x1 = matcher.group(7);
                    String y1 = matcher.group(8);
                    // Unescapes the geometry like the V7 user name: backslash-quote to quote, then
                    // double backslash to one.
                    String geomPoints = matcher.group(9).replace("\\'", "'").replace("\\\\", "\\");

                    // The coordinates stay strings, with "null" possible for x1 and y1; only the
                    // object number is converted to int here.
                    ANWController.getInstance().addAnnotation(
                            new ANWAnnotation(Integer.parseInt(objectId), myId, refId, color, x, y, x1, y1, geomPoints));
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles dA('id','ref'); and asks the controller to delete that annotation. The ref has the
     * number_number form or is empty.
     */
    private boolean parseDeleteAnnotation(StringBuffer lastReceivedAction) {
        try {
            // The empty alternative lets dA('5',''); match, passing "" as the second argument.
            String pattern = "^dA\\('(\\d+)','(\\d+\\_\\d+|)'\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    // Passes the id, then the ref as matched, including an empty string.
                    ANWController.getInstance().deleteAnnotation(matcher.group(1), matcher.group(2));
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    // //////////////////////////////////////////////////////////
    //
    // CHAT
    //
    // //////////////////////////////////////////////////////////
    @Override
    public boolean parseFirstChatCommand(StringBuffer first) {
        // This override does not call the super chat parser, so only these three chat forms are
        // recognized: clear, then the older and the V7 add-message forms.
        return parseClearChat(first) || parseAddChat(first) || parseAddChatV7(first);
    }

    /**
     * Handles cC(); by clearing chat messages. It has no groups, so no groupCount check.
     */
    private boolean parseClearChat(StringBuffer lastReceivedAction) {
        try {
            String pattern = "^cC\\(\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                ANWController.getInstance().clearChatMessagesOrderReceived();
                lastReceivedAction.delete(0, matcher.group(0).length());
                return true;
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles the older naC form with unquoted ids and a Date(...) time, and derives privacy and
     * audience flags from the recipient id.
     */
    private boolean parseAddChat(StringBuffer lastReceivedAction) {
        try {
            // Ids may be null or signed numbers without quotes, names and message accept backslash
            // escapes, and the time is Date(...) with seven numbers or null. A ", " follows every
            // field.
            String pattern = "^naC\\((\\d+), '([^'\\\\]*(?:\\\\.[^'\\\\]*)*)', (null|\\d+|-\\d+), (null|\\d+|-\\d+), '([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',"
                    + " (Date\\(\\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+\\)|null)\\);"; // naC, senderId, senderName, recipientId, recipientName, message, time
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    String senderId = matcher.group(1);
                    String senderName = matcher.group(2);
                    String recipientId = matcher.group(3);
                    // The literal null becomes Java null so the flag checks below can test for it.
                    if (recipientId.equals("null")) {
                        recipientId = null;
                    }
                    String recipientName = matcher.group(4);
                    if (recipientName.equals("null")) {
                        recipientName = null;
                    }
                    String message = matcher.group(5);
                    Boolean isPrivate;
                    Boolean isToAll;
                    Boolean isModerator;
                    // Any recipient id, including -1 or -2, marks the message private. For
                    // example, recipient -1 gives private true and to-all true, while null gives
                    // all three flags false.
                    if (recipientId != null) {
                        isPrivate = true;
                    } else {
                        isPrivate = false;
                    }
                    // Recipient -1 means to everyone, and -2 below means to moderators. Both leave
                    // isPrivate true, and the two cases cannot both hold.
                    if (recipientId != null && recipientId.equals("-1")) {
                        isToAll = true;
                    } else {
                        isToAll = false;
                    }
                    if (recipientId != null && recipientId.equals("-2")) {
                        isModerator = true;
                    } else {
                        isModerator = false;
                    }

                    String chatDate = matcher.group(6);
                    ANWController.getInstance().addChatMessageOrderReceivedV5(senderId, senderName, message, recipientId, recipientName,
                            isPrivate, chatDate, isToAll, isModerator);
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles the V7 naC form with quoted ids and any quoted time, unescapes the message, then
     * sets the same flags as the older form.
     */
    private boolean parseAddChatV7(StringBuffer lastReceivedAction) {
        try {
            // Tried only after parseAddChat fails. Quoted ids such as '12' cannot match the older
            // pattern, and the time here is any quoted text or null.
            String pattern = "^naC\\('(\\d+)', '([^'\\\\]*(?:\\\\.[^'\\\\]*)*)', (null|'\\d+'|'-\\d+'), (null|'\\d+'|'-\\d+'), "
                    + "'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)', ((?:'[^']*?'|null))\\);"; // naC, senderId, senderName, recipientId, recipientName, message, time
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    String senderId = matcher.group(1);
                    String senderName = matcher.group(2);
                    // Drops the quotes, so '-2' becomes -2, while the unquoted null becomes Java
                    // null just below.
                    String recipientId = matcher.group(3).replace("'", "");
                    if (recipientId != null && recipientId.equals("null")) {
                        recipientId = null;
                    }
                    String recipientName = matcher.group(4).replace("'", "");
                    if (recipientName != null && recipientName.equals("null")) {
                        recipientName = null;
                    }
                    String message = matcher.group(5);
                    // An empty message is passed through as is. Otherwise Java escapes are
                    // decoded, so for example \' becomes ' and \n becomes a newline.
                    if(message != null && !message.isEmpty()) {
                        message = StringEscapeUtils.unescapeJava(message);
                    }
                    Boolean isPrivate;
                    Boolean isToAll;
                    Boolean isModerator;
                    if (recipientId != null) {
                        isPrivate = true;
                    } else {
                        isPrivate = false;
                    }
                    if (recipientId != null && recipientId.equals("-1")) {
                        isToAll = true;
                    } else {
                        isToAll = false;
                    }
                    if (recipientId != null && recipientId.equals("-2")) {
                        isModerator = true;
                    } else {
                        isModerator = false;
                    }

                    // The time is passed as matched, including its quotes, or as the text null.
                    String chatDate = matcher.group(6);
                    ANWController.getInstance().addChatMessageOrderReceivedV5(senderId, senderName, message, recipientId, recipientName,
                            isPrivate, chatDate, isToAll, isModerator);
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }


    // //////////////////////////////////////////////////////////
    //
    // VOIP
    //
    // //////////////////////////////////////////////////////////
    @Override
    public boolean parseFirstVoipCommand(StringBuffer first) {
        // Base VoIP parsers first, then the start-VoIP command.
        return super.parseFirstVoipCommand(first) || parseStartVOIP(first);
    }

    /**
     * Handles startVoIp with five quoted fields and forwards them to sendRequestStartVoip in
     * order.
     */
    private boolean parseStartVOIP(StringBuffer lastReceivedAction) {
        try {
            // Each lazy group stops at the first quote-comma-quote after it, so fields may be
            // empty but cannot contain that sequence.
            String pattern = "^startVoIp\\('(.*?)','(.*?)','(.*?)','(.*?)','(.*?)'\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    String webConferenceMeetingNumber = matcher.group(1);
                    String webConferenceParticipantId = matcher.group(2);
                    String webConferenceParticipantName = matcher.group(3);
                    String webConferenceHomePageUrl = matcher.group(4);
                    String webConferenceSignaturePbx = matcher.group(5);
                    ANWController.getInstance().sendRequestStartVoip(webConferenceMeetingNumber, webConferenceParticipantId,
                            webConferenceParticipantName, webConferenceHomePageUrl,
                            webConferenceSignaturePbx);
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    // //////////////////////////////////////////////////////////
    //
    // VIDEO
    //
    // //////////////////////////////////////////////////////////
    @Override
    public boolean parseFirstVideoCommand(StringBuffer first) {
        // Base video parsers first, then start, pause and stop.
        return super.parseFirstVideoCommand(first) || parseStartVideo(first) || parsePauseVideo(first) || parseStopVideo(first);
    }

    /**
     * Handles startV with eleven quoted fields, passed in order to sendRequestStartVideo without
     * conversion.
     */
    private boolean parseStartVideo(StringBuffer lastReceivedAction) {
        try {
            // Eleven lazy quoted groups. The command must have exactly eleven, or it is not
            // consumed here.
            String pattern = "^startV\\('(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)'\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    String tag1 = matcher.group(1);
                    String tag2 = matcher.group(2);
                    String tag3 = matcher.group(3);
                    String tag4 = matcher.group(4);
                    String tag5 = matcher.group(5);
                    String tag6 = matcher.group(6);
                    String tag7 = matcher.group(7);
                    String tag8 = matcher.group(8);
                    String tag9 = matcher.group(9);
                    String tag10 = matcher.group(10);
                    String tag11 = matcher.group(11);
                    ANWController.getInstance().sendRequestStartVideo(tag1, tag2, tag3, tag4, tag5, tag6, tag7, tag8, tag9, tag10, tag11);
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles pauseV('id'); and forwards the id, which may be empty.
     */
    private boolean parsePauseVideo(StringBuffer lastReceivedAction) {
        try {
            String pattern = "^pauseV\\('(.*?)'\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    String id = matcher.group(1);
                    ANWController.getInstance().sendRequestPauseVideo(id);
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Handles stopV('id'); and forwards the id, which may be empty, to sendRequestStopVideo.
     */
    private boolean parseStopVideo(StringBuffer lastReceivedAction) {
        try {
            String pattern = "^stopV\\('(.*?)'\\);";
            Matcher matcher = Utils.regexPattern(pattern, lastReceivedAction);
            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    ANWDebug.log(TAG, "Read data:  " + matcher.group(0), eSeverityType.INFO);
                    String id = matcher.group(1);
                    ANWController.getInstance().sendRequestStopVideo(id);
                    lastReceivedAction.delete(0, matcher.group(0).length());
                    return true;
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }
}
