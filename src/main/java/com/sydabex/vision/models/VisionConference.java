package com.sydabex.vision.models;

import android.app.Activity;
import android.util.Log;
import android.util.Xml;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.Countries.CountryCodes;
import com.sydabex.common.models.Countries.CountryComparator;
import com.sydabex.common.models.Countries.CountryObject;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumberComparator;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumberListParser;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.vision.adapters.ParticipantsAdapter;
import com.sydabex.vision.controllers.VisionConferenceController.AttendeeIdType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The vision conference as the event stream describes it: its users (a web user, and the audio and
 * video users that the server merges into it), the attendees of the participants list (one per
 * person, holding its web, audio and video ids), and the conference's own state. Every access to
 * the users and attendees holds this object's monitor, because the parser thread writes them while
 * the service and UI threads read them.
 */
public class VisionConference {
    private static final String TAG = "VisionConference";
    private static final String URL_DDI_LIST = "https://%1$s/mobile/mwp.asmx/GetDDIPhoneNumberList?conferenceRef=%2$s";

    private final Map<String, VisionUser> mUsers = new LinkedHashMap<>();
    private final Map<String, AttendeeIdType> mIdTypes = new LinkedHashMap<>();
    private final List<Attendee> mAttendees = new ArrayList<>();
    private Attendee mSelfAttendee;
    private List<DDIPhoneNumber> mDDIPhoneNumbers = new ArrayList<>();

    private String mMyWebUserId;
    private String mMyUserName;
    private boolean mIsConnected;
    private boolean mAudioLocked;
    private boolean mAudioMuted;
    private boolean mAudioOnHold;
    private boolean mRecording;
    private String mMeetingHeaderLine;
    private String mMeetingTitle;
    private String mPairingCode;
    private String mReconnectionString;

    public VisionConference() {
    }

    // ************************* Users *************************

    public synchronized VisionUser addUserById(String userId) {
        VisionUser user = mUsers.get(userId);
        if (user == null) {
            user = new VisionUser(userId);
            mUsers.put(userId, user);
        }
        return user;
    }

    /**
     * Also records the kind of the id and gives it an attendee of its own, until a merge joins it
     * to its web user's.
     */
    public synchronized VisionUser addUserById(String userId, AttendeeIdType idType) {
        VisionUser user = addUserById(userId);
        mIdTypes.put(userId, idType);
        if (getAttendee(userId) == null) {
            Attendee attendee = new Attendee();
            setAttendeeId(attendee, userId, idType);
            mAttendees.add(attendee);
        }
        return user;
    }

    public synchronized VisionUser getUserById(String userId) {
        return userId == null ? null : mUsers.get(userId);
    }

    /**
     * The web user that owns the id: its own, its audio user's or its video user's.
     */
    public synchronized VisionUser getWebUserWithId(String id) {
        if (id == null) return null;
        for (VisionUser user : mUsers.values()) {
            if (mIdTypes.get(user.getUserID()) == AttendeeIdType.WEB
                    && (id.equals(user.getUserID()) || id.equals(user.getAudioUserID()) || id.equals(user.getVideoUserID()))) {
                return user;
            }
        }
        return null;
    }

    /**
     * The web user whose audio part the id is.
     */
    public synchronized VisionUser getUserWithAudioID(String audioId) {
        if (audioId == null) return null;
        for (VisionUser user : mUsers.values()) {
            if (mIdTypes.get(user.getUserID()) == AttendeeIdType.WEB && audioId.equals(user.getAudioUserID())) {
                return user;
            }
        }
        return null;
    }

    public synchronized VisionUser getMyWebUser() {
        return getUserById(mMyWebUserId);
    }

    public synchronized String getMyWebUserId() {
        return mMyWebUserId;
    }

    public synchronized void setMyWebUserId(String myWebUserId) {
        mMyWebUserId = myWebUserId;
    }

    public synchronized void setMyUserName(String myUserName) {
        mMyUserName = myUserName;
    }

    public synchronized String getMyAudioUserId() {
        VisionUser me = getMyWebUser();
        return me == null ? null : me.getAudioUserID();
    }

    public synchronized VisionUser getMyAudioUser() {
        return getUserById(getMyAudioUserId());
    }

    public synchronized String getMyVideoUserId() {
        VisionUser me = getMyWebUser();
        return me == null ? null : me.getVideoUserID();
    }

    public synchronized VisionUser getMyVideoUser() {
        return getUserById(getMyVideoUserId());
    }

    /**
     * True for my web user's id and for the ids of its audio and video parts.
     */
    public synchronized boolean isMe(String userId) {
        return userId != null && (userId.equals(mMyWebUserId) || userId.equals(getMyAudioUserId()) || userId.equals(getMyVideoUserId()));
    }

    /**
     * The server says that mergedUserId (an audio or a video user) is the part of the web user
     * userId: the web user takes the id under its kind, and the two attendees become one.
     */
    public synchronized void mergeUser(String userId, String mergedUserId) {
        VisionUser webUser = getUserById(userId);
        if (webUser == null || getUserById(mergedUserId) == null) {
            Log.w(TAG, String.format("mergeUser: unknown user (%s, %s)", userId, mergedUserId));
            return;
        }
        AttendeeIdType type = mIdTypes.get(mergedUserId);
        if (type == AttendeeIdType.VIDEO) {
            webUser.setVideoUserID(mergedUserId);
        } else {
            webUser.setAudioUserID(mergedUserId);
            webUser.setIsPaired(true);
        }

        Attendee attendee = getAttendee(userId);
        Attendee merged = getAttendee(mergedUserId);
        if (attendee != null && merged != null && attendee != merged) {
            if (type == AttendeeIdType.AUDIO && Utils.isEmpty(attendee.getAudioUserId())) {
                attendee.setAudioUserId(mergedUserId);
            }
            attendee.merge(merged);
            removeAttendee(merged);
        }
    }

    /**
     * The user leaves: a web user that had it as its audio or video part drops it (keeping it as
     * its backup id), and its attendee goes when it holds no other id.
     */
    public synchronized void removeUser(String userId) {
        if (mUsers.remove(userId) == null) return;
        for (VisionUser user : mUsers.values()) {
            if (userId.equals(user.getAudioUserID())) user.setAudioUserID(null);
            if (userId.equals(user.getVideoUserID())) user.setVideoUserID(null);
        }
        Attendee attendee = getAttendee(userId);
        mIdTypes.remove(userId);
        if (attendee != null) {
            if (userId.equals(attendee.getWebUserId())) attendee.setWebUserId(null);
            if (userId.equals(attendee.getAudioUserId())) attendee.setAudioUserId(null);
            if (userId.equals(attendee.getVideoUserId())) attendee.setVideoUserId(null);
            if (Utils.isEmpty(attendee.getMainId())) {
                removeAttendee(attendee);
                if (attendee == mSelfAttendee) mSelfAttendee = null;
            }
        }
    }

    /**
     * No moderator among the users yet.
     */
    public synchronized boolean isWaitingForModerator() {
        for (VisionUser user : mUsers.values()) {
            if (user.isModerator()) return false;
        }
        return true;
    }

    // ************************* Attendees *************************

    private static void setAttendeeId(Attendee attendee, String userId, AttendeeIdType idType) {
        switch (idType) {
            case AUDIO:
                attendee.setAudioUserId(userId);
                break;
            case VIDEO:
                attendee.setVideoUserId(userId);
                break;
            default:
                attendee.setWebUserId(userId);
                break;
        }
    }

    private static boolean holds(Attendee attendee, String userId) {
        return userId.equals(attendee.getWebUserId()) || userId.equals(attendee.getAudioUserId()) || userId.equals(attendee.getVideoUserId());
    }

    /**
     * The attendee holding the id, mine included.
     */
    public synchronized Attendee getAttendee(String userId) {
        if (userId == null) return null;
        if (mSelfAttendee != null && holds(mSelfAttendee, userId)) return mSelfAttendee;
        for (Attendee attendee : mAttendees) {
            if (holds(attendee, userId)) return attendee;
        }
        return null;
    }

    /**
     * Mine is kept apart from the others' list.
     */
    public synchronized void setSelfAttendee(Attendee attendee) {
        mSelfAttendee = attendee;
    }

    public synchronized void removeAttendee(Attendee attendee) {
        mAttendees.remove(attendee);
    }

    /**
     * The participants list's adapter, on the attendees as they are now (mine left out).
     */
    public synchronized ParticipantsAdapter createParticipantsAdapter(Activity activity) {
        return new ParticipantsAdapter(activity, new ArrayList<>(mAttendees));
    }

    /**
     * Hands the adapter the attendees as they are now; notify redraws its rows.
     */
    public synchronized void refreshParticipantAdapter(Activity activity, ParticipantsAdapter adapter, boolean notify) {
        adapter.setAttendees(new ArrayList<>(mAttendees), notify);
    }

    /**
     * The attendees, mine first, as text for the log.
     */
    public synchronized String getListParticipants() {
        return "Me: " + mSelfAttendee + ", others: " + mAttendees;
    }

    // ************************* Lifecycle and state *************************

    /**
     * Forgets the users, the attendees and the state of the conference that ended.
     */
    public synchronized void cleanInstance() {
        mUsers.clear();
        mIdTypes.clear();
        mAttendees.clear();
        mSelfAttendee = null;
        mMyWebUserId = null;
        mMyUserName = null;
        mAudioLocked = false;
        mAudioMuted = false;
        mAudioOnHold = false;
        mRecording = false;
        mPairingCode = null;
        mReconnectionString = null;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    public boolean isLockState() {
        return mAudioLocked;
    }

    public void setAudioLocked(boolean audioLocked) {
        mAudioLocked = audioLocked;
    }

    public boolean isMuteState() {
        return mAudioMuted;
    }

    public void setAudioMuted(boolean audioMuted) {
        mAudioMuted = audioMuted;
    }

    public void setAudioOnHold(boolean audioOnHold) {
        mAudioOnHold = audioOnHold;
    }

    public boolean isRecordingState() {
        return mRecording;
    }

    public void setRecordingState(boolean recording) {
        mRecording = recording;
    }

    /**
     * My audio goes through the conference: a phone merged into my web user, or the WebRTC call of
     * my video user.
     */
    public synchronized boolean isAudioActivated() {
        VisionUser me = getMyWebUser();
        return me != null && (me.haveAudioUser() || me.haveVideoUser());
    }

    /**
     * My audio is the WebRTC call's, heard from the device itself: no phone takes it.
     */
    public synchronized boolean needProximitySensor() {
        VisionUser me = getMyWebUser();
        return me != null && me.haveVideoUser() && !me.haveAudioUser();
    }

    public String getMeetingHeaderLine() {
        return mMeetingHeaderLine;
    }

    public void setMeetingHeaderLine(String meetingHeaderLine) {
        mMeetingHeaderLine = meetingHeaderLine;
    }

    public String getMeetingTitle() {
        return mMeetingTitle;
    }

    public void setMeetingTitle(String meetingTitle) {
        mMeetingTitle = meetingTitle;
    }

    public String getPairingCode() {
        return mPairingCode;
    }

    public void setPairingCode(String pairingCode) {
        mPairingCode = pairingCode;
    }

    public void setReconnectionString(String reconnectionString) {
        mReconnectionString = reconnectionString;
    }

    // ************************* Dial-in numbers *************************

    /**
     * Asks the MWP portal for the conference's dial-in numbers; the callback, when given, gets the
     * list or the failure.
     */
    public void getDDIPhoneNumberList(final Utils.Callback callback) {
        SettingsController settings = SettingsController.getInstance();
        String url = String.format(URL_DDI_LIST, settings.settings.mwpServer, settings.settings.confRef);
        new HttpRequestHelper().getASync(url, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> responseHeaders, byte[] body) {
                try {
                    DDIPhoneNumberListParser parser = new DDIPhoneNumberListParser();
                    Xml.parse(new String(body, StandardCharsets.UTF_8), parser);
                    synchronized (VisionConference.this) {
                        mDDIPhoneNumbers = parser.getEntries();
                    }
                    if (callback != null) callback.execute(parser.getEntries());
                } catch (Exception e) {
                    Log.e(TAG, "DDI list not read: " + e);
                    if (callback != null) callback.failed(null, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> responseHeaders, byte[] body, Throwable error) {
                Log.e(TAG, "DDI list not received: " + statusCode);
                if (callback != null) callback.failed(null, error);
            }
        });
    }

    /**
     * The country of the conference: that of its first geographic dial-in number, else of its
     * first one; null while none is known.
     */
    public synchronized String getCountryCode() {
        for (DDIPhoneNumber number : mDDIPhoneNumbers) {
            if ("GEO".equals(number.getType())) return number.getCountryCode();
        }
        return mDDIPhoneNumbers.isEmpty() ? null : mDDIPhoneNumbers.get(0).getCountryCode();
    }

    /**
     * The countries that have a dial-in number, sorted.
     */
    public synchronized List<CountryObject> getListCountryCodesForDialIn() {
        List<CountryObject> countries = new ArrayList<>();
        for (DDIPhoneNumber number : mDDIPhoneNumbers) {
            CountryObject country = CountryCodes.getByCode(number.getCountryCode());
            if (country != null && !countries.contains(country)) countries.add(country);
        }
        Collections.sort(countries, CountryComparator.COMPARATOR);
        return countries;
    }

    public synchronized List<DDIPhoneNumber> getDDIPhoneNumberFromCountryCode(String countryCode) {
        List<DDIPhoneNumber> numbers = new ArrayList<>();
        for (DDIPhoneNumber number : mDDIPhoneNumbers) {
            if (number.getCountryCode() != null && number.getCountryCode().equalsIgnoreCase(countryCode)) numbers.add(number);
        }
        Collections.sort(numbers, DDIPhoneNumberComparator.COMPARATOR);
        return numbers;
    }
}
