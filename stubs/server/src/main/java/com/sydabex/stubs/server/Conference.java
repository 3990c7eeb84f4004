/*
 * Part of the stand-in for the conference web server that can't be had here (stubs/server).
 * One conference and its whole state: the users (web, audio, video) with name, role, mute, hold,
 * talking; the chat; lock, recording, mute-all and hold-all; and the event stream of each web user
 * that logged in. Every change is written to the streams of everyone concerned, one command a
 * line, in the formats that the app's action.pull parsers read (common/controllers/ANWConstant,
 * anywhere ANWParseActionPullController, vision VisionParseActionPullController).
 * All methods that touch state hold the conference's monitor; pulls wait on it.
 */
package com.sydabex.stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class Conference {
    /** Ends a session: exactly ANWConstant.PATTERN_CloseSession; the app drops its queue on it. */
    static final String CLOSE_SESSION = "parent.main.closesession(true)";
    /** The 14 meeting rights of anw_Settings.aspx (ANWParserCommunication.parseActionSettings). */
    static final List<String> RIGHTS = Arrays.asList("ParticipantsCanViewParticipantList",
            "ParticipantsCanViewContentList", "ParticipantsCanViewThumbnails", "ParticipantsCanViewContentNotBeingShared",
            "ParticipantsCanSaveContent", "ParticipantsCanPrintContent", "ParticipantsCanAnnotateContent",
            "ParticipantsCanUsePublicChat", "ParticipantsCanUsePrivateChat", "ParticipantsCanChatToModerators",
            "ParticipantsCanChatToPresenters", "ParticipantsCanDialToThemselves", "ParticipantsCanUsePublicFileTransfer",
            "ParticipantsCanUsePrivateFileTransfer");
    /** A phone call rings this long before it is answered (callType 2 and lobby, then 3). */
    static final long ANSWER_DELAY_MS = 1500;

    private static final AtomicInteger IDS = new AtomicInteger(100);
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        final String id = String.valueOf(IDS.incrementAndGet());
        final String arrival = now("yyyy-MM-dd-HH-mm-ss");
        final String pairing = String.valueOf(100000 + RANDOM.nextInt(900000));
        final char kind; // 'W' web, 'A' audio (phone), 'V' video
        final Conference conf;
        String name, phone = "", comment = "";
        int role; // 0 moderator, 1 participant, 2 presenter (anywhere/vision models User.java)
        int callType; // 0 none, 1 incoming, 2 outgoing, 3 in progress (ANWConstant CALL_TYPE_*)
        boolean muted, held, talking, inLobby;
        String audioId; // the audio user merged into this web user (mU)
        String videoId; // vision: the video user of this web user's call (VisionMedia)
        String key; // web users logged in by HTTP: the SecurityKey, also the ARKA.Conf cookie
        final List<String> stream = new ArrayList<>();
        int delivered; // script-set counter: lines of stream already written to a pull
        boolean closed;

        User(Conference conf, char kind, String name, int role) {
            this.conf = conf;
            this.kind = kind;
            this.name = name;
            this.role = role;
        }
    }

    static final class Message {
        int id;
        String senderId, senderName, to, text, time;
    }

    final String ref, partPin, modLogin, modPin, otm, title;
    final boolean vision, recordingAllowed;
    final int instance = 1 + RANDOM.nextInt(99999);
    final List<String[]> ddi = new ArrayList<>(); // PhoneNumber, Language, Country, CountryCode, Type, Comment
    final Map<String, Boolean> rights = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Message> chat = new ArrayList<>();
    final Map<String, String[]> prefixes; // prefix id -> name, country code, id, ISO code
    final Map<String, List<String>> data; // the conference's lines of conferences.txt (AnywhereContent reads its own)
    boolean locked, recording, mutedAll, heldAll, stopped;
    String headline = "";
    /** Anywhere: the documents put into the meeting (iFo, iC) and their annotations (a), for newcomers; the slide on show (sD). */
    final List<String> documents = new ArrayList<>();
    String slide;
    /** Anywhere: a page of a document in the meeting: content id -> document ID, title, type, page, pages (AnywhereContent). */
    final Map<String, String[]> pages = new java.util.concurrent.ConcurrentHashMap<>();
    Telephony telephony; // the telephony service of VoIP and video (set by ConferenceServer)
    private int chatIds;
    private final ScheduledExecutorService timer;

    private Conference(Map<String, List<String>> s, Map<String, String[]> prefixes, ScheduledExecutorService timer) {
        this.prefixes = prefixes;
        this.timer = timer;
        this.data = s;
        ref = one(s, "ref");
        partPin = one(s, "participantPin");
        modLogin = one(s, "moderatorLogin");
        modPin = one(s, "moderatorPin");
        otm = one(s, "otm");
        title = one(s, "title");
        vision = Boolean.parseBoolean(one(s, "vision"));
        recordingAllowed = Boolean.parseBoolean(one(s, "recordingAllowed"));
        List<String> off = Arrays.asList(one(s, "rightsOff").split("\\s*,\\s*"));
        for (String r : RIGHTS) rights.put(r, !off.contains(r));
        for (String d : s.getOrDefault("ddi", List.of())) ddi.add(Arrays.copyOf(d.split("\\|", -1), 6));
        for (String u : s.getOrDefault("user", List.of())) {
            String[] f = Arrays.copyOf(u.split("\\|", -1), 5); // kind|name|role|phone|flags
            char kind = f[0].isEmpty() ? 'W' : Character.toUpperCase(f[0].charAt(0));
            User x = add(kind, f[1], Integer.parseInt(f[2].trim()));
            x.phone = f[3] == null ? "" : f[3].trim();
            x.callType = kind == 'W' ? 0 : 3;
            String flags = f[4] == null ? "" : f[4];
            x.muted = flags.contains("muted");
            x.held = flags.contains("held");
            x.talking = flags.contains("talking");
        }
    }

    /**
     * Reads the data file: "key = value" lines; "prefix = name|cc|id|ISO" lines before the first
     * "[conference]"; then one section per conference (see conferences.txt).
     */
    static List<Conference> load(Path file, ScheduledExecutorService timer) throws IOException {
        Map<String, String[]> prefixes = new LinkedHashMap<>();
        List<Map<String, List<String>>> sections = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equalsIgnoreCase("[conference]")) {
                sections.add(new LinkedHashMap<>());
                continue;
            }
            int eq = line.indexOf('=');
            String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
            if (sections.isEmpty()) {
                String[] p = v.split("\\|");
                prefixes.put(p[2], p);
            } else {
                sections.get(sections.size() - 1).computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }
        List<Conference> list = new ArrayList<>();
        for (Map<String, List<String>> s : sections) list.add(new Conference(s, prefixes, timer));
        return list;
    }

    private static String one(Map<String, List<String>> s, String k) {
        List<String> v = s.get(k);
        return v == null ? "" : v.get(0);
    }

    static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    /** For a '...' argument: backslash and quote escaped, no line breaks (a command is one line). */
    static String esc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", " ").replace("\n", " ");
    }

    private User add(char kind, String name, int role) {
        User u = new User(this, kind, name, role);
        users.put(u.id, u);
        return u;
    }

    private List<User> sessions() {
        List<User> l = new ArrayList<>();
        for (User u : users.values()) if (u.key != null && !u.closed) l.add(u);
        return l;
    }

    private void send(User to, String line) {
        if (to != null && to.key != null && !to.closed) to.stream.add(line);
    }

    private void toAll(String line) {
        for (User t : sessions()) send(t, line);
        notifyAll();
    }

    // ---------------------------------------------------------------- lines

    /** The user command, as seen by `to` (isMe differs). */
    String line(User u, User to) {
        String head = "'" + u.id + "','" + esc(u.name) + "'," + u.role;
        if (!vision) // PATTERN_InsertUserV7: 17 fields, docRight, subconf 0, not intercepted, not moving, QA ''
            return "iU(" + head + "," + (u == to) + "," + (u.role == 1 ? 0 : 1) + ",'" + esc(u.phone) + "',"
                    + u.callType + ",'" + u.arrival + "','" + esc(u.comment) + "',0," + u.muted + "," + u.talking + ","
                    + u.held + ",false,false," + u.inLobby + ",'');";
        if (u.kind == 'A') // PATTERN_InsertUserAudio
            return "iUA(" + head + ",'" + esc(u.phone) + "'," + u.callType + ",'" + u.arrival + "','" + esc(u.comment)
                    + "'," + u.muted + "," + u.talking + "," + u.held + ",false," + u.inLobby + ");";
        if (u.kind == 'V') // PATTERN_insertUserVideo: translated and raw Pexip connection mode
            return "iUV(" + head + ",'Audio and video','video'," + u.talking + "," + u.muted + ");";
        return "iUW(" + head + "," + (u == to) + ",'" + u.arrival + "','" + esc(u.comment) + "');";
    }

    /** The web user whose own status the user u carries: the one it is merged into; anywhere, also a web user itself. */
    private User owner(User u) {
        for (User w : users.values()) if (u.id.equals(w.audioId)) return w;
        return !vision && u.kind == 'W' ? u : null;
    }

    /** PATTERN_UpdateMyStatus, to the web user w about its audio part (anywhere, without one: itself). */
    private void sendMyStatus(User w) {
        User a = vision || w.audioId != null ? users.get(w.audioId) : w;
        if (a != null) send(w, "uMS('" + w.id + "','" + a.id + "'," + a.callType + "," + a.muted + "," + a.held
                + ",false," + a.inLobby + ");");
    }

    private void changed(User u) {
        for (User t : sessions()) send(t, line(u, t));
        User w = owner(u);
        if (w != null) sendMyStatus(w);
        notifyAll();
    }

    private String lockLine() {
        return vision ? "lpm(" + locked + ");" : "aL(" + (locked ? 4 : 0) + ");";
    }

    /** Vision: state 4 = recording (20 = refused). Anywhere: id 1, startStop 2 = started, 0 = stopped. */
    private String recordLine() {
        return vision ? (recording ? "aR(4,1,0);" : "aR(0,0,0);") : (recording ? "aR(1,2,0);" : "aR(1,0,0);");
    }

    /**
     * PATTERN_MeetingRightsV5 (anywhere). The parser reads groups 3 and 5 as the first two ints of
     * setMeetingRightsOrderReceived: group 3 = chat rights bits of ANWChatRights (1 public, 2 private,
     * 4 to moderators, 8 to presenters) computed from the meeting rights, group 5 = document right;
     * group 11 = recording (1/0).
     */
    private String meetingRights() {
        int chatBits = (rights.get("ParticipantsCanUsePublicChat") ? 1 : 0)
                + (rights.get("ParticipantsCanUsePrivateChat") ? 2 : 0)
                + (rights.get("ParticipantsCanChatToModerators") ? 4 : 0)
                + (rights.get("ParticipantsCanChatToPresenters") ? 8 : 0);
        return "mR(0,0," + chatBits + ",0," + (rights.get("ParticipantsCanViewContentList") ? 1 : 0)
                + ",-1,0,0,,0," + (recording ? 1 : 0) + ",0,0,false, '-1',false,false,0,0);";
    }

    /** What a web user's stream starts with at login: the whole conference as it is. */
    private List<String> snapshot(User me) {
        List<String> l = new ArrayList<>();
        if (!vision) l.add("sInst(" + instance + ");");
        l.add("sT('" + esc(title) + "');");
        if (!headline.isEmpty()) l.add("hL('" + esc(headline) + "');");
        if (!vision) l.add(meetingRights());
        for (User u : users.values()) l.add(line(u, me));
        for (User w : users.values()) if (w.audioId != null) l.add("mU('" + w.id + "','" + w.audioId + "');");
        for (User w : users.values()) if (vision && w.videoId != null) l.add("mU('" + w.id + "','" + w.videoId + "');");
        l.add(lockLine());
        l.add(recordLine());
        if (mutedAll) l.add("aU('true');");
        if (heldAll) l.add("aH(true);");
        l.addAll(documents);
        if (slide != null) l.add(slide);
        l.add("sPC(" + me.id + ", '" + me.pairing + "#');");
        return l;
    }

    // ---------------------------------------------------------------- users

    synchronized User join(String name, boolean moderator, String key) {
        User u = add('W', name, moderator ? 0 : 1);
        changed(u); // to the others: u has no stream yet
        u.key = key;
        u.stream.addAll(snapshot(u));
        return u;
    }

    synchronized void leave(User u) {
        if (users.get(u.id) == u) remove(u);
    }

    private void remove(User u) {
        users.remove(u.id);
        for (User w : users.values()) if (u.id.equals(w.audioId)) w.audioId = null;
        if (u.videoId != null && users.containsKey(u.videoId)) remove(users.get(u.videoId)); // its call ends with it
        if (u.key != null && !u.closed) {
            u.stream.add(CLOSE_SESSION);
            u.closed = true;
        }
        toAll("rU('" + u.id + "');");
    }

    /** "+cc phone" from the PrefixId that Dial and call-me-back send (PhonePrefixes of the login). */
    String number(String phone, String prefixId) {
        String[] p = prefixes.get(prefixId == null ? "" : prefixId.trim());
        return p == null ? phone : "+" + p[1] + " " + phone;
    }

    /** Call-me-back / dial-and-pair: the phone rings, then joins as the audio user merged into web user w. */
    synchronized void callMe(User w, String number) {
        User a = add('A', w.name, w.role);
        a.phone = number;
        a.callType = 2;
        a.inLobby = true;
        changed(a);
        w.audioId = a.id;
        toAll("mU('" + w.id + "','" + a.id + "');");
        sendMyStatus(w);
        answerLater(a);
    }

    /** Dial-out / invite by phone: a new audio user, ringing then in the call. */
    synchronized void dialOut(String name, String number, boolean moderator, String comment) {
        User a = add('A', name, moderator ? 0 : 1);
        a.phone = number;
        a.comment = comment;
        a.callType = 2;
        changed(a);
        answerLater(a);
    }

    private void answerLater(User a) {
        timer.schedule(() -> {
            synchronized (this) {
                if (users.get(a.id) != a || a.callType != 2) return;
                a.callType = 3;
                a.inLobby = false;
                changed(a);
            }
        }, ANSWER_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * VisionMedia's hook: w's call reached the server. Its video user joins at the first call and
     * is merged into w; w's stream gets sPS (rPS for a later call) with the call id and the rest.
     */
    synchronized void callStarted(User w, String sPSArguments, String callId) {
        boolean restart = w.videoId != null && users.containsKey(w.videoId);
        if (!restart) {
            User v = add('V', w.name, w.role);
            w.videoId = v.id;
            changed(v);
            toAll("mU('" + w.id + "','" + v.id + "');");
        }
        send(w, (restart ? "rPS('" : "sPS('") + callId + sPSArguments);
        notifyAll();
    }

    // ---------------------------------------------------------------- chat

    private boolean sees(User t, Message m) {
        return m.to.isEmpty() || t.id.equals(m.senderId) || t.id.equals(m.to)
                || m.to.equals("-1") && t.role == 0 || m.to.equals("-2") && t.role == 2;
    }

    private Map<String, Object> payload(Message m) {
        return Json.obj("Id", String.valueOf(m.id), "SenderId", m.senderId, "SenderName", m.senderName,
                "RecipientId", m.to, "Message", m.text, "Date", m.time);
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Anywhere: PATTERN_AddChatV7, naC('sender', 'name', recipient|null, null, 'msg', 'time'); the
     * message is Java-escaped (the parser runs unescapeJava). Vision: PATTERN_AddChatVision,
     * naC('base64') of the JSON payload(); the decoded format is not in the client code, so the
     * stand-in defines it (README).
     */
    private String chatLine(Message m) {
        if (vision) return "naC('" + base64(Json.write(payload(m))) + "');";
        String text = m.text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
        return "naC('" + m.senderId + "', '" + esc(m.senderName) + "', " + (m.to.isEmpty() ? "null" : "'" + m.to + "'")
                + ", null, '" + text + "', '" + m.time + "');";
    }

    /** PATTERN_ChatHistory: naH('base64 of a JSON array of payloads', 'anchor', count, total). */
    private void history(User to, String anchor, int count) {
        List<Map<String, Object>> visible = new ArrayList<>();
        int total = 0;
        for (Message m : chat) {
            if (!sees(to, m)) continue;
            total++;
            if (anchor.isEmpty() || m.id < Integer.parseInt(anchor)) visible.add(payload(m));
        }
        List<Map<String, Object>> page = new ArrayList<>(visible.subList(Math.max(0, visible.size() - count), visible.size()));
        send(to, "naH('" + base64(Json.write(page)) + "', '" + anchor + "', " + page.size() + ", " + total + ");");
    }

    // ---------------------------------------------------------------- actions

    private static boolean on(String v) {
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    private boolean mayActOn(User actor, User t) {
        return actor.role == 0 || t == actor || t.id.equals(actor.audioId) || t.id.equals(actor.videoId);
    }

    /**
     * docShare_Action.aspx: applies action `code` with p[0] = param, p[1] = param2, ... for the
     * user `actor`; returns the HTTP status (403 not allowed, 404 no such user, 400 bad
     * parameters, 501 an action this stand-in does not do).
     */
    synchronized int act(User actor, int code, String[] p) {
        User t = p[0] == null ? null : users.get(p[0]);
        boolean all = "*".equals(p[0]);
        boolean mod = actor.role == 0;
        switch (code) {
            case -2: // ACTION_TEST, sent by the anywhere pull after a socket timeout
                return 200;
            case 1: { // ACTION_CHATMESSAGE: param = text, param2 = "" public, -1 moderators, -2 presenters, or a user id
                String to = p[1] == null ? "" : p[1].trim();
                if (p[0] == null || !to.matches("|-?\\d+")) return 400;
                Message m = new Message();
                m.id = ++chatIds;
                m.senderId = actor.id;
                m.senderName = actor.name;
                m.to = to;
                m.text = p[0];
                m.time = now("yyyy-MM-dd-HH-mm-ss");
                chat.add(m);
                for (User u : sessions()) if (sees(u, m)) send(u, chatLine(m));
                notifyAll();
                return 200;
            }
            case 4: // ACTION_RENAMEUSER: id, new name
                if (t == null) return 404;
                if (!mayActOn(actor, t) || p[1] == null) return p[1] == null ? 400 : 403;
                t.name = p[1];
                changed(t);
                return 200;
            case 5: { // ACTION_MAKEPARTICIPANTORPRESENTER: id [, role digit | isParticipant true/false]
                if (t == null) return 404;
                if (!mod) return 403;
                // ANWController.sendAction_userControlsPromote sends isParticipant; without param2 a
                // participant becomes presenter and a presenter participant.
                String r = p[1] == null ? (t.role == 1 ? "2" : "1") : "true".equals(p[1]) ? "2" : "false".equals(p[1]) ? "1" : p[1];
                if (!r.matches("[0-2]")) return 400;
                t.role = Integer.parseInt(r);
                changed(t);
                return 200;
            }
            case 7: // ACTION_DISCONNECT: id or "*" (everyone but the caller and its audio part)
                if (all) {
                    if (!mod) return 403;
                    for (User u : new ArrayList<>(users.values()))
                        if (u != actor && !u.id.equals(actor.audioId) && !u.id.equals(actor.videoId) && users.get(u.id) == u) remove(u);
                    return 200;
                }
                if (t == null) return 404;
                if (!mayActOn(actor, t)) return 403;
                remove(t);
                return 200;
            case 13: // ACTION_LOCK "1"/"0"
            case 65: // ACTION_LOCKPEXIPCONFERENCE "true"/"false"
                if (!mod) return 403;
                locked = on(p[0]);
                toAll(lockLine());
                return 200;
            case 14: // ACTION_MUTESTATUS id|*, "1"/"0"
            case 15: { // ACTION_HOLDSTATUS id|*, "1"/"0"
                boolean v = on(p[1]);
                if (all) { // moderators keep their state
                    if (!mod) return 403;
                    for (User u : users.values()) if (u.role != 0) setMuteOrHold(u, code, v);
                    if (code == 14) mutedAll = v; else heldAll = v;
                    toAll(code == 14 ? "aU('" + v + "');" : "aH(" + v + ");");
                    return 200;
                }
                if (t == null) return 404;
                if (!mayActOn(actor, t)) return 403;
                setMuteOrHold(t, code, v);
                return 200;
            }
            case 20: // ACTION_RECORD "1"/"0", ...
                if (!mod) return 403;
                if (!recordingAllowed) {
                    if (vision) send(actor, "aR(20,0,0);");
                    notifyAll();
                    return 403;
                }
                recording = on(p[0]);
                Recordings.changed(this, recording);
                toAll(recordLine());
                return 200;
            case 21: // ACTION_SWITCHINTERFACE true/false, securityKey
                send(actor, "sI(" + on(p[0]) + ");");
                notifyAll();
                return 200;
            case 34: // ACTION_CLEARCHATMESSAGES
                if (!mod) return 403;
                chat.clear();
                toAll("cC();");
                return 200;
            case 38: { // ACTION_CALLMEBACK "phone[,ext]", country prefix id
                if (p[0] == null || p[0].isEmpty()) return 400;
                callMe(actor, number(p[0].split(",")[0], p[1]));
                return 200;
            }
            case 43: // ACTION_HEADLINE text
                if (!mod) return 403;
                headline = p[0] == null ? "" : p[0];
                toAll("hL('" + esc(headline) + "');");
                return 200;
            case 47: // ACTION_ASKKEYFRAME: asks whoever shares (the other web users) for a key frame
                for (User u : sessions()) if (u != actor) send(u, "aKF();");
                notifyAll();
                return 200;
            case 52: // ACTION_RAISEFLAG "users", ack number, "1000": acknowledged with sbrF
                if (p[1] == null || !p[1].matches("\\d+")) return 400;
                send(actor, "sbrF('" + esc(p[0]) + "', " + p[1] + ");");
                notifyAll();
                return 200;
            case 57: // ACTION_VIDEOACTION: my id, start|resume|pause|stop; the camera publishes to the telephony service
                if (t == null) return 404;
                if (t != actor || p[1] == null || !p[1].matches("start|resume|pause|stop")) return t != actor ? 403 : 400;
                toAll(p[1].equals("pause") ? "pauseV('" + t.id + "');" : p[1].equals("stop") ? "stopV('" + t.id + "');"
                        : "startV('" + t.id + "','rtmp://" + telephony.hostPort() + "/telephony','127.0.0.1','"
                        + telephony.hostPort().split(":")[1] + "','" + esc(t.name) + "','','" + telephony.videoStream(t.id)
                        + "','H264','320','240','15');");
                return 200;
            case 68: // ACTION_REQUESTHISTORY oldest loaded message id or "", count
                history(actor, p[0] == null || !p[0].matches("\\d+") ? "" : p[0],
                        p[1] != null && p[1].matches("\\d+") ? Integer.parseInt(p[1]) : 20);
                notifyAll();
                return 200;
            default:
                return 501;
        }
    }

    private void setMuteOrHold(User u, int code, boolean v) {
        if (code == 14) u.muted = v; else u.held = v;
        changed(u);
    }

    // ---------------------------------------------------------------- event stream

    /**
     * Waits until u's stream has lines after `from` (or it is closed, or `until`), then returns
     * them and counts them as delivered.
     */
    synchronized List<String> next(User u, int from, long until) throws InterruptedException {
        long left;
        while (u.stream.size() <= from && !u.closed && !stopped && (left = until - System.currentTimeMillis()) > 0)
            wait(left);
        List<String> l = new ArrayList<>(u.stream.subList(Math.min(from, u.stream.size()), u.stream.size()));
        u.delivered = u.stream.size();
        return l;
    }

    synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    // ---------------------------------------------------------------- pages

    /**
     * anw_Conf.aspx / nvs_Conf.aspx: one line, flat (the client's lazy regex stops at the first
     * '}'), read by RSPConferenceRights.Initialize; then the conf-info statements that
     * ANWParserCommunication.parseActionGetConfInfo reads.
     */
    synchronized String confPage(User u, String host) {
        // "turn = port|username|password": a TURN server on the server's own host
        String[] turn = Arrays.copyOf(one(data, "turn").split("\\|", -1), 3);
        if (turn[0].isEmpty()) turn = new String[] {"", "", ""};
        else turn[0] = "turn:" + host.replaceFirst(":\\d+$", "") + ":" + turn[0];
        Map<String, Object> j = Json.obj("conferenceRef", ref, "securityKey", u.key, "hostHeader", host,
                "isWebConference", true, "isAudioConference", true, "isAudioConsoleEnabled", true,
                "isAudioPopupEnabled", false, "isAudioDialOutEnabled", true, "isAutoStartVoip", right("isAutoStartVoip", false),
                "isBillingCodeButtonDisplayed", false, "isBrowserFlushable", true, "isCallMeBackPopupEnabled", true,
                "isContentBankEnabled", right("isContentBankEnabled", true), "isCSButtonDisplayed", false, "isDesktopSharingEnabled", right("isDesktopSharingEnabled", true),
                "isRemoteControlAllowed", false, "isDialOutButtonDisplayed", true, "isDocumentSharingEnabled", right("isDocumentSharingEnabled", true),
                "isHelpSectionDisplayed", false, "isInviteEnabled", true, "isPairingOptional", true,
                "isRecordingAllowed", recordingAllowed, "isScheduled", false, "isPromotionalMessageActive", false,
                "promotionalMessageId", 0, "isModeratorInvitationAllowed", true,
                "isModeratorApplicationSharingAllowed", false, "isPresenterApplicationSharingAllowed", false,
                "isPrivateFileTransferAllowed", false, "isPublicFileTransferAllowed", false,
                "isVideoAllowed", right("isVideoAllowed", true), "isVideoAllowedForParticipants", right("isVideoAllowedForParticipants", true),
                "isVisionVideoAllowed", vision, "isVoipServerLinkedToGroup", true, "isVideoServerLinkedToGroup", right("isVideoAllowed", true), "isBridgeVoIpAvailable", true,
                "isVoipAllowed", true, "isSocialNetworkEnabled", false,
                "isChatAllowed", rights.get("ParticipantsCanUsePublicChat") || u.role == 0,
                "disconnectAllWhenModeratorExits", false, "startInterfaceInWebConference", true,
                "isWhiteLabel", false, "isPhoneExtensionManaged", true, "appShareCurrentQuality", 2,
                "sharingTimeout", 30, "timeOfCountdownBeforeAnimation", 10, "reconString", "",
                "videoLayoutMode", "", "pexipTURNURL", turn[0], "pexipTURNUSERNAME", turn[1], "pexipTURNPASSWORD", turn[2]);
        return "<html><head><script type=\"text/javascript\">\nvar jsonInformations = " + Json.write(j) + ";\n"
                + "meeting.securityKey='" + u.key + "';m.webConsole=true;m.webConference=true;\n"
                + "</script></head><body></body></html>\n";
    }

    /**
     * A right of anw_Conf.aspx: its default, unless the data's confRightsOff (or, for one off by
     * default, confRightsOn) names it.
     */
    boolean right(String name, boolean byDefault) {
        return !Arrays.asList(one(data, "confRightsOff").split("\\s*,\\s*")).contains(name)
                && (byDefault || Arrays.asList(one(data, "confRightsOn").split("\\s*,\\s*")).contains(name));
    }

    /** At the login of a web user of a conference whose VoIP starts by itself: the call, to the telephony service. */
    synchronized void startVoip(User u) {
        send(u, "startVoIp('" + instance + "','" + u.id + "','" + esc(u.name) + "','rtmp://" + telephony.hostPort() + "','" + u.key + "');");
        notifyAll();
    }

    /** AnywhereContent's hook: a line to every stream. */
    synchronized void broadcast(String line) {
        toAll(line);
    }

    /** anw_Settings.aspx: the checkboxes in the exact form of ANWConstant's meeting-rights patterns. */
    synchronized String settingsPage() {
        StringBuilder b = new StringBuilder("<html><body><form>\n");
        for (Map.Entry<String, Boolean> r : rights.entrySet())
            b.append("<input id=\"checkbox_").append(r.getKey()).append("\" type=\"checkbox\" name=\"checkbox_")
                    .append(r.getKey()).append("\" ").append(r.getValue() ? "checked=\"checked\" " : "").append("/>\n");
        return b.append("</form></body></html>\n").toString();
    }
}
