/*
 * Gathers the shared constants of the meeting client in one static holder. Most are
 * regular-expression sources: anchored patterns that recognise a script statement such as a
 * function call or assignment at the start of a text and capture its arguments, and HTML patterns
 * that read checkbox states from a settings page. The rest are integer request tags and action
 * codes, call-type values, URL templates whose positional %n$s slots are filled by String.format,
 * file-extension and MIME pairs, timing values in milliseconds, and two Typeface slots. No method
 * is declared, so the values are only read through the class name.
 */
package com.sydabex.common.controllers;

import android.graphics.Typeface;

/**
 * Only static members are declared, and final blocks subclassing; nothing here keeps state beyond
 * the non-final static fields.
 */
public final class ANWConstant {

	/**
	 * Matches only the opening of a try-wrapped call, up to its open parenthesis, so arguments and
	 * the catch part stay outside the match; the _NOFRAME twin below drops the main segment of the
	 * receiver path.
	 */
	public static final String PATTERN_SessionIsOverTry = "^try\\{parent.main.SessionIsOver\\(";

	public static final String PATTERN_SessionIsOverTry_NOFRAME = "^try\\{parent.SessionIsOver\\(";

	/**
	 * The literal true is part of the pattern, so a call passing false does not match either this
	 * or the _NOFRAME form.
	 */
	public static final String PATTERN_CloseSessionTry = "^try\\{parent.main.closesession\\(true\\)";

	public static final String PATTERN_CloseSessionTry_NOFRAME = "^try\\{parent.closesession\\(true\\)";

	/**
	 * Group 1 holds the digits of the assignment, for example p.peek.nextscriptset=42; gives 42.
	 */
	public static final String PATTERN_NextScriptSet = "^p.peek.nextscriptset=(\\d+);";

	public static final String PATTERN_InstanceID = "^parent.main.meeting.instance=(\\d+);";

	/**
	 * Same single-capture shape as the pattern above, for the call form: sInst(123); gives 123 in
	 * group 1.
	 */
	public static final String PATTERN_InstanceIDV5 = "^sInst\\((\\d+)\\);";

	/**
	 * Unlike the try-wrapped pattern, a leading try{ prevents a match here because of the ^
	 * anchor.
	 */
	public static final String PATTERN_CloseSession = "^parent.main.closesession\\(true\\)";

	public static final String PATTERN_CloseSession_NOFRAME = "^parent.closesession\\(true\\)";

	public static final String PATTERN_JSReference = "^parent.main.shortRefs\\(this\\);";

	public static final String PATTERN_JSReference_NOFRAME = "^parent.shortRefs\\(this\\);";

	public static final String PATTERN_JSPadding = "^\\/(\\*+)\\/";

	/**
	 * Each of the five single-quoted arguments is captured lazily, so a group ends at the first
	 * quote that is followed by the expected comma or closing parenthesis.
	 */
	public static final String PATTERN_StartVOIP = "^startVoIp\\('(.*?)','(.*?)','(.*?)','(.*?)','(.*?)'\\);";

	/**
	 * Same lazy quoted-argument form as the VoIP pattern, with eleven groups instead of five.
	 */
	public static final String PATTERN_VideoStart = "^startV\\('(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)','(.*?)'\\);";

	public static final String PATTERN_VideoStop = "^stopV\\('(.*?)'\\);";

	public static final String PATTERN_VideoPause = "^pauseV\\('(.*?)'\\);";

	/**
	 * Nine groups: an unquoted integer, a quoted integer, a quoted id of word characters,
	 * underscore and digits, a quoted # colour-like token, two numbers that may be negative or
	 * decimal, two more that may also be null, and a quoted text. The text idiom, reused by many
	 * patterns below, allows a backslash to escape any character, so an escaped quote does not end
	 * it. Trace: a(3,'7','s1_2','#ff0000',10,-4.5,null,2,'text'); gives 3, 7, s1_2, #ff0000, 10,
	 * -4.5, null, 2, text.
	 */
	public static final String PATTERN_Annotate = "^a\\(([\\d]+),'([\\d]+)','([\\w\\d]+\\_[\\d]+)','(#[\\d\\w]+)',([\\d]+|[\\d]+\\.[\\d]+|[\\-\\d]+|[\\-\\d]+\\.[\\d]+),([\\d]+|[\\d]+\\.[\\d]+|[\\-\\d]+|[\\-\\d]+\\.[\\d]+),(null|[\\-\\d]+|[\\d]+|[\\d]+\\.[\\d]+|[\\-\\d]+\\.[\\d]+),(null|[\\-\\d]+|[\\d]+|[\\d]+\\.[\\d]+|[\\-\\d]+\\.[\\d]+),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);";

	/**
	 * Group 2 may be empty: dA('5',''); gives 5 and an empty string.
	 */
	public static final String PATTERN_DeleteAnnotation = "^dA\\('(\\d+)','(\\d+\\_\\d+|)'\\);";

	/**
	 * Only an argument-less call matches; any text between the parentheses fails.
	 */
	public static final String PATTERN_ClearChat = "^cC\\(\\);";

	/**
	 * Arguments are separated by comma plus one space; the first is an unquoted integer, the third
	 * and fourth are null or signed integers, and the last is a seven-integer Date(...) expression
	 * or null, captured whole.
	 */
	public static final String PATTERN_AddChat = "^naC\\((\\d+), '([^'\\\\]*(?:\\\\.[^'\\\\]*)*)', (null|\\d+|-\\d+), (null|\\d+|-\\d+), '([^'\\\\]*(?:\\\\.[^'\\\\]*)*)', (Date\\(\\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+\\)|null)\\);";

	/**
	 * The V7 form quotes its numbers, and groups 3, 4 and 6 keep those quotes, so '12' is captured
	 * with its quotes while null is captured bare.
	 */
	public static final String PATTERN_AddChatV7 = "^naC\\('(\\d+)', '([^'\\\\]*(?:\\\\.[^'\\\\]*)*)', (null|'\\d+'|'-\\d+'), (null|'\\d+'|'-\\d+'), '([^'\\\\]*(?:\\\\.[^'\\\\]*)*)', ((?:'[^']*?'|null))\\);";

	/**
	 * Group 1 is the whole Base64 payload; at least one full four-character block is needed, so
	 * naC(''); does not match, and the text must end in a block with valid = padding.
	 */
	public static final String PATTERN_AddChatVision = "^naC\\('(([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==))'\\);";

	/**
	 * Sixteen groups. The date-time group is four digits then five two-digit fields joined by
	 * dashes, and its closing quote lies inside the group, so the capture ends with a quote. Five
	 * booleans follow, then a quoted value that is empty or a negative integer.
	 */
	public static final String PATTERN_InsertUser = "^iU\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),(true|false),(\\d+),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),'(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}'),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d{1}),(false|true),(false|true),(false|true),(false|true),(false|true),'(|-\\d+)'\\);";

	/**
	 * Identical to InsertUser except for one extra boolean before the last value, giving six
	 * booleans and seventeen groups; a line fits one of the two forms, not both.
	 */
	public static final String PATTERN_InsertUserV7 = "^iU\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),(true|false),(\\d+),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),'(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}'),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d{1}),(false|true),(false|true),(false|true),(false|true),(false|true),(false|true),'(|-\\d+)'\\);";

	/**
	 * Eight groups before five booleans; the date-time group again captures its closing quote.
	 */
	public static final String PATTERN_InsertUserAudio = "^iUA\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),'(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}'),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(false|true),(false|true),(false|true),(false|true),(false|true)\\);";

	/**
	 * Ends right after the fifth argument, so a full InsertUser call with more arguments does not
	 * match this short form.
	 */
	public static final String PATTERN_InsertUserWebConfOnly = "^iU\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),(true|false),(\\d+)\\);";

	public static final String PATTERN_insertUserVideo = "^iUV\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(false|true),(false|true)\\);";

	/**
	 * As in InsertUser, the date-time group includes the closing quote.
	 */
	public static final String PATTERN_InsertUserWeb = "^iUW\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',(\\d),(true|false),'(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}'),'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);";

	public static final String PATTERN_MergeUser = "^mU\\('(\\d+)','(\\d+)'\\);";

	/**
	 * Two quoted ids, an unquoted integer, then four booleans, seven groups in all.
	 */
	public static final String PATTERN_UpdateMyStatus = "^uMS\\('(\\d+)','(\\d+)',(\\d+),(true|false),(true|false),(true|false),(true|false)\\);";

	public static final String PATTERN_AudioOnHold = "^aH\\((true|false)\\);";

	public static final String PATTERN_AudioMuted = "^aU\\('(.*?)'\\);";

	/**
	 * The argument may be negative: aL(-1); gives -1.
	 */
	public static final String PATTERN_AudioLockedV5 = "^aL\\((\\d+|-\\d+)\\);";

	/**
	 * The third group takes digits, optional dots, then optional digits, so both 12 and 12.5
	 * match; group 2 is a single digit.
	 */
	public static final String PATTERN_Recording = "^aR\\((\\d+),(\\d)\\,(\\d+\\.*\\d*)\\);";

	/**
	 * The first argument is one digit, optionally negative, so -3 matches but 10 does not.
	 */
	public static final String PATTERN_ShowRecordingMessage = "^sRM\\((\\d|-\\d),(true|false),(true|false)\\);";

	/**
	 * Whitespace after commas is optional, the second quoted text allows no backslash escapes, and
	 * the last two groups may be empty: naH('x','y',,); matches with empty groups 3 and 4.
	 */
	public static final String PATTERN_ChatHistory = "^naH\\('([^'\\\\]*(?:\\\\.[^'\\\\]*)*)',\\s*'([^'\\\\]*)',\\s*(\\d*),\\s*(\\d*)\\);";

	public static final String PATTERN_RemoveUser = "^rU\\('(\\d+)'\\);";

	/**
	 * Four lazily captured quoted arguments separated by comma and one space; the start-stream
	 * pattern below has the same shape under another name.
	 */
	public static final String PATTERN_RestartPexipStream = "^rPS\\('(.*?)', '(.*?)', '(.*?)', '(.*?)'\\);";

	public static final String PATTERN_StartPexipStream = "^sPS\\('(.*?)', '(.*?)', '(.*?)', '(.*?)'\\);";

	public static final String PATTERN_LockPexipConf = "^lpm\\((true|false)\\);";

	public static final String PATTERN_InsertFolder = "^iFo\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);";

	/**
	 * The fourth argument must be the literal null; the quoted digits in group 4 are captured
	 * together with their quotes.
	 */
	public static final String PATTERN_InsertDoc = "^iC\\('(\\d+)','([^'\\\\]*(?:\\\\.[^'\\\\]*)*)','(\\w+)',null,('[\\d]+'),('[\\d]+'||null)\\);";

	/**
	 * Group 3 keeps the quotes of the last argument, while the nested group 4 holds the bare
	 * digits.
	 */
	public static final String PATTERN_MoveDoc = "^mC\\('(\\d+)',(\\d+),('(\\d+)'||null)\\);";

	/**
	 * The one-argument form; a call that also carries a boolean fails here and is matched by the
	 * V5 pattern below.
	 */
	public static final String PATTERN_RemoveDoc = "^rC\\('(\\d+)'\\);";

	public static final String PATTERN_RemoveDocV5 = "^rC\\('(\\d+)',(true|false)\\);";

	/**
	 * Group 3 is a word or empty; group 4 is '' , null or quoted digits, kept with quotes.
	 */
	public static final String PATTERN_ShowDoc = "^sD\\('(\\d+)',(\\d+),'(|\\w+)',(''|null|'[\\d]+')\\);";

	public static final String PATTERN_GetKeyFrame = "^aKF\\(\\);";

	public static final String PATTERN_StartSharing = "^startSharing\\('(\\d+)','(\\d+)'\\);";

	/**
	 * Three extra lazily captured quoted arguments distinguish it from the two-argument form
	 * above, which fails on them because of its closing parenthesis.
	 */
	public static final String PATTERN_StartSharingV2 = "^startSharing\\('(\\d+)','(\\d+)','(.*?)','(.*?)','(.*?)'\\);";

	/**
	 * The first argument is a .png, .jpg or .jpeg file name or a single dot; after the second
	 * argument each comma must be followed by whitespace. Trace: aF('f1.png',800, 600, true, 'k1',
	 * -10, 20); gives f1.png, 800, 600, true, k1, -10, 20.
	 */
	public static final String PATTERN_AppShareFrame = "^aF\\('([\\w\\d]+\\.png|[\\w\\d]+\\.jpg||[\\w\\d]+\\.jpeg|\\.)',([\\d]+),\\s([\\d]+),\\s(true|false),\\s'([\\w\\d]+)',\\s([\\d]+|\\-[\\d]+),\\s([\\d]+|\\-[\\d]+)\\);";

	public static final String PATTERN_SwitchSharingMode = "^ssm\\(\\);";

	public static final String PATTERN_UpdateList = "^uL\\((true|false)\\);";

	public static final String PATTERN_SwitchInterface = "^sI\\((true|false)\\);";

	public static final String PATTERN_StopSharing = "^stopSharing\\(\\);";

	/**
	 * No ^ anchor here or in the next two patterns, so with find they match anywhere in the text,
	 * not only at its start.
	 */
	public static final String PATTERN_WebConference = "m.webConference=(true|false);";

	public static final String PATTERN_AudioConsole = "m.webConsole=(true|false);";

	/**
	 * Group 1 is the quoted value, with backslash escapes allowed.
	 */
	public static final String PATTERN_Security = "meeting.securityKey='([^'\\\\]*(?:\\\\.[^'\\\\]*)*)';";

	public static final String PATTERN_SendAttendanceReport = "^p.meeting.attendanceReport\\=(true|false);";

	/**
	 * Matches try followed by one space and a brace, distinct from the try{ patterns above that
	 * have no space.
	 */
	public static final String PATTERN_DeleteTry = "^try\\ \\{";

	public static final String PATTERN_DeleteStars = "^/\\*+\\*/";

	/**
	 * The lazy body stops at the first closing brace followed by a space, so only the first catch
	 * block is covered.
	 */
	public static final String PATTERN_DeleteCatch = "^\\}\\ catch\\ \\(ex\\)\\ \\{.*?\\}\\ ";

	public static final String PATTERN_MeetingHeaderLine = "^hL\\('([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);";

	public static final String PATTERN_MeetingTitle = "^sT\\('([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);";

	/**
	 * Nineteen groups. Group 9 is unquoted and may contain commas, so where it ends is settled by
	 * backtracking against the fixed tail; group 15 is a quoted number or -1.
	 */
	public static final String PATTERN_MeetingRightsV5 = "^mR\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+|-1),(\\d+),(\\d+),([^'\\\\]*(?:\\\\.[^'\\\\]*)*),(\\d+|-1),(\\d+|-1),(\\d+|-1),(\\d+),(true|false), '(\\d+|-1)',(true|false),(true|false),(\\d+),(\\d+)\\);";

	/**
	 * Group 2 keeps the trailing hash: sPC(1, '1234#'); gives 1 and 1234#.
	 */
	public static final String PATTERN_PairingCode = "^sPC\\((\\d+), '(\\d+\\#)'\\);";

	public static final String PATTERN_SetReconnectionString = "^sRS\\('([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'\\);";

	/**
	 * The first branch captures a call name that has no semicolon or whitespace before its
	 * parenthesis; otherwise the second branch captures up to the first equals sign. Trace:
	 * uL(true); gives uL in group 1; m.webConsole=true; has no parenthesis, so group 2 is
	 * m.webConsole= and group 3 m.webConsole.
	 */
	public static final String PATTERN_FirstCommand = "^([^;\\s]*?)\\(|(^(.*?)=)";

	/**
	 * Captures the sender name from a leading bold tag: <b class=x>Host: </b>hi gives Host.
	 */
	public static final String PATTERN_ChatSenderFromMessage = "^<b\\b[^>]*>(.*?): </b>";

	/**
	 * Group 1 is the number after the quoted users word: sbrF('users', 12); gives 12.
	 */
	public static final String PATTERN_AckInsertUser = "^sbrF\\('users', (\\d+)\\);";

	//Meeting rights
	public static final String PATTERN_PublicChat = "<input id=\\\"checkbox_ParticipantsCanUsePublicChat\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanUsePublicChat\\\" (checked=\\\"checked\\\")?";
	/**
	 * Each checkbox pattern matches the input tag by its fixed id and name; group 1 is set only
	 * when checked="checked" follows directly, and is null when the box is unchecked.
	 */
	public static final String PATTERN_PrivateChat = "<input id=\\\"checkbox_ParticipantsCanUsePrivateChat\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanUsePrivateChat\\\" (checked=\\\"checked\\\")?";
	public static final String PATTERN_PublicFileTransfer = "<input id=\\\"checkbox_ParticipantsCanUsePublicFileTransfer\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanUsePublicFileTransfer\\\" (checked=\\\"checked\\\")?";
	public static final String PATTERN_PrivateFileTransfer = "<input id=\\\"checkbox_ParticipantsCanUsePrivateFileTransfer\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanUsePrivateFileTransfer\\\" (checked=\\\"checked\\\")?";
	public static final String PATTERN_ModeratorsChat = "<input id=\\\"checkbox_ParticipantsCanChatToModerators\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanChatToModerators\\\" (checked=\\\"checked\\\")?";
	public static final String PATTERN_PresentersChat = "<input id=\\\"checkbox_ParticipantsCanChatToPresenters\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanChatToPresenters\\\" (checked=\\\"checked\\\")?";
	public static final String PATTERN_ViewList = "<input id=\\\"checkbox_ParticipantsCanViewParticipantList\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanViewParticipantList\\\" (checked=\\\"checked\\\")?";
	public static final String PATTERN_ViewContent = "<input id=\\\"checkbox_ParticipantsCanViewContentList\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanViewContentList\\\" (checked=\\\"checked\\\")?";
	public static final String PATTERN_CanSaveContent = "<input id=\\\"checkbox_ParticipantsCanSaveContent\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanSaveContent\\\" (checked=\\\"checked\\\")?";
	public static final String PATTERN_CanAnnotateContent = "<input id=\\\"checkbox_ParticipantsCanAnnotateContent\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanAnnotateContent\\\" (checked=\\\"checked\\\")?";
	public static final String PATTERN_CanPrintContent = "<input id=\\\"checkbox_ParticipantsCanPrintContent\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanPrintContent\\\" (checked=\\\"checked\\\")?";
	public static final String PATTERN_ViewThumbnails = "<input id=\\\"checkbox_ParticipantsCanViewThumbnails\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanViewThumbnails\\\" (checked=\\\"checked\\\")?";
	public static final String PATTERN_ContentShared = "<input id=\\\"checkbox_ParticipantsCanViewContentNotBeingShared\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanViewContentNotBeingShared\\\" (checked=\\\"checked\\\")?";
	public static final String PATTERN_DialToThemselves = "<input id=\\\"checkbox_ParticipantsCanDialToThemselves\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanDialToThemselves\\\" (checked=\\\"checked\\\")?";

	// ----------------------------------------------------
	// Services parameters
	// ----------------------------------------------------

	public static final int TAG_REQUEST_ACTION = 1;
	/**
	 * Request tags carry distinct values; a new tag must avoid the numbers already used to stay
	 * distinguishable.
	 */
	public static final int TAG_REQUEST_GET_CONF_INFO = 4;
	public static final int TAG_REQUEST_PHONE_NUMBERS_LIST = 6;
	public static final int TAG_REQUEST_GET_CURSOR = 7;
	public static final int TAG_REQUEST_COMPATIBILITY = 8;
	public static final int TAG_REQUEST_UPLOAD = 9;
	public static final int TAG_REQUEST_PPIN = 10;
	public static final int TAG_REQUEST_SETTING_UPDATE = 12;
	public static final int TAG_REQUEST_CONTENT_BANK = 13;
	public static final int TAG_WAIT_RECONNECTION = 14;

	// ----------------------------------------------------
	// Actions
	// ----------------------------------------------------

	public static final int ACTION_NONE = 0;

	/**
	 * Action codes run consecutively from ACTION_NONE at 0 up to 65; a new action continues the
	 * sequence.
	 */
	public static final int ACTION_CHATMESSAGE = 1;

	public static final int ACTION_CHANGESLIDE = 2;

	public static final int ACTION_ANNOTATION = 3;

	public static final int ACTION_RENAMEUSER = 4;

	public static final int ACTION_MAKEPARTICIPANTORPRESENTER = 5;

	public static final int ACTION_ANNOTATIONRIGHTS = 6;

	public static final int ACTION_DISCONNECT = 7;

	public static final int ACTION_REQUESTATTENTION = 8;

	public static final int ACTION_FILETRANSFERREMOVE = 9;

	public static final int ACTION_RENAMECONTENT = 10;

	public static final int ACTION_REMOVECONTENT = 11;

	public static final int ACTION_SWITCHPARTICIPANTTOFULLSCREEN = 12;

	public static final int ACTION_LOCK = 13;

	public static final int ACTION_MUTESTATUS = 14;

	public static final int ACTION_HOLDSTATUS = 15;

	public static final int ACTION_INTERCEPTSTATUS = 16;

	public static final int ACTION_TOSUBCONFERENCE = 17;

	public static final int ACTION_TOMAINCONFERENCE = 18;

	public static final int ACTION_CHANGECOMMENT = 19;

	public static final int ACTION_RECORD = 20;

	public static final int ACTION_SWITCHINTERFACE = 21;

	public static final int ACTION_DIALUSERFROMADDRESSBOOK = 22;

	public static final int ACTION_DIALGROUPFROMADDRESSBOOK = 23;

	public static final int ACTION_QANDACLEARQUEUE = 24;

	public static final int ACTION_QANDAGIVEFLOOR = 25;

	public static final int ACTION_QANDACHANGEPOSITION = 26;

	public static final int ACTION_QANDAPUTATTHEENDOFQUEUE = 27;

	public static final int ACTION_QANDADELETEFROMQUEUE = 28;

	public static final int ACTION_APPLICATIONSHARINGSTART = 29;

	public static final int ACTION_APPLICATIONSHARINGSTOP = 30;

	public static final int ACTION_APPLICATIONSHARINGREMOTECONTROL = 31;

	public static final int ACTION_APPLICATIONSHARINGTRANSFERCONTROL = 32;

	public static final int ACTION_APPLICATIONSHARINGREQUESTCONTROL = 33;

	public static final int ACTION_CLEARCHATMESSAGES = 34;

	public static final int ACTION_REQUESTMOVESLIDE = 35;

	public static final int ACTION_INSERTFOLDER = 36;

	public static final int ACTION_APPLICATIONSHARINGPLUGINRESTART = 37;

	public static final int ACTION_CALLMEBACK = 38;

	public static final int ACTION_SAVESTAT = 39;

	public static final int ACTION_LINKTOLOUNGE = 40;

	public static final int ACTION_REFRESHADDRESSBOOK = 41;

	public static final int ACTION_RENEWCONFERENCETIMEOUT = 42;

	public static final int ACTION_HEADLINE = 43;

	public static final int ACTION_QANDASTART = 44;

	public static final int ACTION_QANDASTOP = 45;

	public static final int ACTION_SETBILLINGCODE = 46;

	public static final int ACTION_ASKKEYFRAME = 47;

	public static final int ACTION_RECORDINGDECISION = 48;

	public static final int ACTION_REMOVEDOCUMENT = 49;

	public static final int ACTION_REMOVEPAGE = 50;

	public static final int ACTION_CANCELPRINTINGDOCUMENT = 51;

	public static final int ACTION_RAISEFLAG = 52;

	public static final int ACTION_ACCEPTSLOWMODE = 53;

	public static final int ACTION_DELETEDOCCONTENTBANK = 54;

	public static final int ACTION_ENTRYTONESTATUS = 55;

	public static final int ACTION_GETUSERTOKEN = 56;

	public static final int ACTION_VIDEOACTION = 57;

	public static final int ACTION_ISINFIRSTPOSITIONINVIDEOVIEW = 58;

	public static final int ACTION_SETSOCIALNETWORKID = 59;

	public static final int ACTION_UNSETSOCIALNETWORKID = 60;

	public static final int ACTION_SETSOCIALNETWORKREORDER = 61;

	public static final int ACTION_MASKTHEMODERATORPHONENUMBERSTATUS = 62;

	public static final int ACTION_JOINCONFERENCEWITHWEBBROWSER = 63;

	public static final int ACTION_CHANGEPEXIPVIDEOLAYOUT = 64;

	public static final int ACTION_LOCKPEXIPCONFERENCE = 65;

	/**
	 * The only negative code, so it cannot collide with any of the consecutive action values.
	 */
	public static final int ACTION_TERMINATE = -1;

	// ----------------------------------------------------
	// Call types
	// ----------------------------------------------------

	public static final int CALL_TYPE_NO_CALL = 0;

	/**
	 * Call types run 0 to 3, from no call through incoming and outgoing to in progress.
	 */
	public static final int CALL_TYPE_INCOMING_CALL = 1;

	public static final int CALL_TYPE_OUTGOING_CALL = 2;

	public static final int CALL_TYPE_IN_PROGRESS = 3;

	// ----------------------------------------------------
	// Chat constants
	// ----------------------------------------------------

	/** The chat to moderators. */
	public final static String CHAT_TO_MODERATORS = "-1";

	/** The chat to presenters. */
	public final static String CHAT_TO_PRESENTERS = "-2";

	// ----------------------------------------------------
	// Supported file types
	// ----------------------------------------------------

	public static String[] AUTHORIZED_EXTENSIONS = { "doc", "docx", "gif", "jpg", "pdf", "pps", "ppt", "pptx", "txt",
			"xls", "xlsx" };

	// ----------------------------------------------------
	// URLs
	// ----------------------------------------------------

	public static final String URL_LAUNCH = "^anywhere\\://start\\?conference=(\\d+)&PIN=(\\d+)&Name=(.*?)$";

	/**
	 * A regex, not a format template: group 1 is the subdomain, the lazy group 2 is the P value up
	 * to the first ampersand, and any further parameters fall into the repeated group 3.
	 */
	public static String URL_LAUNCH_WEB = "^https?\\://(.+?)\\.webmeet\\.example/*\\?P=(.+?)(&.+)*$";

	/**
	 * Becomes a regex only after String.format fills %1$s with a host; with no $ anchor, anything
	 * after the page name is accepted.
	 */
	public static final String URL_LAUNCH_MWP = "^https?\\://%1$s/mobile/GlobalNum\\.aspx*";

	/**
	 * Every https template below takes the host as argument 1.
	 */
	public static final String URL_LOGIN = "https://%1$s/anw_join.aspx";

	public static final String URL_WEBCONF = "https://%1$s/?P=%2$s";

	/**
	 * Slot %4$s is used twice, for param3 and cache, so five arguments fill six placeholders.
	 */
	public static final String URL_CONTENT = "https://%1$s/content.pull?param=%2$s&param2=%3$s&param3=%4$s&cache=%4$s&ZoomFactor=%5$s";

	public static final String URL_CONF = "https://%1$s/anw_Conf.aspx";

	public static final String URL_MEETING_RIGHTS = "https://%1$s/anw_Settings.aspx";

	public static final String URL_AUDIOCONF = "https://%1$s/mobile/GlobalNum.aspx?P=%2$s";

	public static final String URL_APP_SHARE = "https://%1$s/appshare.pull?i=%2$s";

	/**
	 * Two values follow the host, filling weblogin and MPIN in order.
	 */
	public static final String URL_AUTHENTICATE = "https://%1$s/mobile/Authenticate.aspx?weblogin=%2$s&MPIN=%3$s";

	public static final String URL_UPLOAD = "https://%1$s/anw_ProcessUpload.aspx";

	/**
	 * A regex rather than a template: it accepts any host, over http or https.
	 */
	public static final String URL_RECORDING_PLAYER = "^https?\\://.*?/player/\\?q=.*";

	public static final String URL_LAUNCH_OTHER_ENDPOINTS = "^https?\\://.*?/nvs_otherendpoints.aspx";

	public static final String URL_GET_ALLOWED_EXTENSIONS = "https://%1$s/anw_UploadContent.aspx/GetAllowedExtensions";

	public static final String URL_UPLOAD_CONTENT = "https://%1$s/anw_ProcessUpload.aspx/AddFromLibrary";

	/**
	 * Argument 2 is inserted after the letter c, so 7 gives .../appshare/c7.png.
	 */
	public static final String URL_GET_CURSOR = "https://%1$s/appshare/c%2$s.png";

	public static final String URL_GET_CONTENT_BANK = "https://%1$s/anw_GetContentBankList.aspx";

	/**
	 * A relative method path with one slot for the short URL; both validity values are fixed at
	 * -1.
	 */
	public static final String MWP_WEBMETHOD_GET_SHORT_URL_INFO = "GetShortUrlInfo?shortUrl=%1$s&validityInDays=-1&validityInNumberOfUse=-1";

	// ----------------------------------------------------
	// File extensions and mime types
	// ----------------------------------------------------

	public final static String EXTENSION_JPG = "jpg";
	/**
	 * Each extension is paired with a _TO_SEND MIME type; jpg and jpeg share image/jpeg.
	 */
	public final static String EXTENSION_JPG_TO_SEND = "image/jpeg";
	public final static String EXTENSION_JPEG = "jpeg";
	public final static String EXTENSION_JPEG_TO_SEND = "image/jpeg";
	public final static String EXTENSION_GIF = "gif";
	public final static String EXTENSION_GIF_TO_SEND = "image/gif";
	public final static String EXTENSION_PNG = "png";
	public final static String EXTENSION_PNG_TO_SEND = "image/png";
	public final static String EXTENSION_TXT = "txt";
	public final static String EXTENSION_TXT_TO_SEND = "text/plain";
	public final static String EXTENSION_PDF = "pdf";
	public final static String EXTENSION_PDF_TO_SEND = "application/pdf";
	public final static String EXTENSION_DOC = "doc";
	public final static String EXTENSION_DOC_TO_SEND = "application/msword";
	public final static String EXTENSION_DOCX = "docx";
	public final static String EXTENSION_DOCX_TO_SEND = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	public final static String EXTENSION_PPT = "ppt";
	public final static String EXTENSION_PPT_TO_SEND = "application/vnd.ms-powerpoint";
	public final static String EXTENSION_PPTX = "pptx";
	public final static String EXTENSION_PPTX_TO_SEND = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
	public final static String EXTENSION_XLS = "xls";
	public final static String EXTENSION_XLS_TO_SEND = "application/vnd.ms-excel";
	public final static String EXTENSION_XLSX = "xlsx";
	public final static String EXTENSION_XLSX_TO_SEND = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	// ----------------------------------------------------
	// VERSION
	// ----------------------------------------------------

	public static final String ANW_VERSION = "7.0.0.0";

	// ----------------------------------------------------
	// PUBLIC CHAT ID
	// ----------------------------------------------------

	public static final String CHAT_PUBLIC_ID = "";

	// ----------------------------------------------------
	// APPSHARE TIMEOUT (MS)
	// ----------------------------------------------------

	public final static long APPSHARE_TIMEOUT = 5000;

	// ----------------------------------------------------
	// EMPTY STRING
	// ----------------------------------------------------

	public final static String emptyString = "";

	// ----------------------------------------------------
	// BACKGROUND TIME BEFORE AUTO DISCONNECT (MS)
	// ----------------------------------------------------

	public static final int BACKGROUND_TIME_DISCONNECT = 11 * 60 * 1000;

	// ----------------------------------------------------
	// BACKGROUND TIME BEFORE SECOND NOTIFICATION (MS)
	// ----------------------------------------------------

	public static final int BACKGROUND_TIME_SEND_SECOND_NOTIFICATION = 2 * 60 * 1000;

	// ----------------------------------------------------
	// BACKGROUND INTERVAL CHECK (MS)
	// ----------------------------------------------------

	public static final long BACKGROUND_INTERVAL_CHECK = 60 * 1000; // One min

	/**
	 * Not final and given no initial value, so it holds null until some code assigns it.
	 */
	public static Typeface TYPEFACE_ROBOTO;

	/**
	 * Like the regular Typeface above, it stays null until assigned.
	 */
	public static Typeface TYPEFACE_ROBOTO_BOLD;

}
