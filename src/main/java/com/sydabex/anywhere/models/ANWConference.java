package com.sydabex.anywhere.models;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWOldAppShareController;
import com.sydabex.anywhere.controllers.ANWParserCommunication;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.AppShare.CacheCursor;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.util.ANWRightUtil;
import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.common.models.Settings;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.common.util.ANWDebug;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The state of the conference this client is in: its users, my own web and audio users, the
 * rights, the chats, the shared documents and the frames of the old application sharing. One
 * instance per conference, made by ANWConferenceController.createConference.
 */
public class ANWConference {
    private static final String TAG = "ANWConference";

    /**
     * The screens whose menus updateActionbarMenu and updateNavigationMenu set up.
     */
    public enum activityName {
        ANWMainActivityTB,
        ANWMainActivitySP,
        ANWChatActivitySP
    }

    public static ANWConference getInstance() {
        return ANWConferenceController.getInstance().getConference();
    }

    // Users, by id, in order of arrival
    private final String usersToken = "usersToken";
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Attendee> attendees = new ArrayList<>();
    private Attendee selfAttendee;
    private String myWebUserId;
    private String myUserName;

    // State
    private boolean isConnected;
    private boolean audioMuted, audioLocked, audioOnHold;
    private boolean audioConsoleRight, webConferenceRight;
    private boolean userAudioMode;
    private String meetingTitle;
    private String meetingID = "";
    private String welcomePageMeetingID;
    private String pairingCode;
    private String reconnectionString;
    private boolean hasToShowRecording = true;
    private ANWMeetingRights meetingRights;
    private final ANWChatRights meetingChatRights = new ANWChatRights();
    private boolean sharingIconStatus, videoNotification;

    // Chats
    private final List<ANWChat> chats = new ArrayList<>();

    // Documents
    private final Map<String, ANWFolder> folders = new LinkedHashMap<>();
    private final List<ANWThumbnail> slideThumbnails = new ArrayList<>();
    private final Map<String, List<ANWAnnotation>> annotations = new LinkedHashMap<>();
    private String currentSlideID;
    private ImageController.BitmapWithKey currentSlide;
    private List<ANWContentBank> contentBankFiles = new ArrayList<>();

    // Phone numbers
    private List<DDIPhoneNumber> ddiPhoneNumbers = new ArrayList<>();

    // Old application sharing: frames in arrival order, drawn in that order once downloaded
    private final String appShareToken = "appShareToken";
    private final LinkedList<ANWAppShareData> appShareData = new LinkedList<>();
    private ANWCursorMovement lastCursorMovement;

    public ANWConference() {
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // USERS
    // ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The user with this id, made when missing.
     */
    public User addUserById(String userId) {
        synchronized (usersToken) {
            User user = users.get(userId);
            if (user == null) {
                user = new ANWUser(userId);
                users.put(userId, user);
            }
            return user;
        }
    }

    /**
     * Also makes this id known as the web, audio or video id of an attendee.
     */
    public User addUserById(String userId, ANWConferenceController.AttendeeIdType attendeeIdType) {
        User user = addUserById(userId);
        synchronized (usersToken) {
            if (getAttendee(userId) == null) {
                Attendee attendee = new Attendee();
                switch (attendeeIdType) {
                    case WEB: attendee.setWebUserId(userId); break;
                    case AUDIO: attendee.setAudioUserId(userId); break;
                    case VIDEO: attendee.setVideoUserId(userId); break;
                    default: return user;
                }
                attendees.add(attendee);
            }
        }
        return user;
    }

    public User getUserById(String userId) {
        if (userId == null) {
            return null;
        }
        synchronized (usersToken) {
            return users.get(userId);
        }
    }

    /**
     * The user with this id, unless it is only the audio part of another user.
     */
    public User getWebUserWithId(String webId) {
        synchronized (usersToken) {
            for (User u : users.values()) {
                if (!webId.equals(u.getUserID()) && webId.equals(u.getAudioUserID())) {
                    return null;
                }
            }
            return users.get(webId);
        }
    }

    /**
     * The user that carries this audio id: the web user it is merged into, else the audio user
     * itself.
     */
    public User getUserWithAudioID(String audioId) {
        synchronized (usersToken) {
            User self = null;
            for (User u : users.values()) {
                if (audioId != null && audioId.equals(u.getAudioUserID())) {
                    if (!audioId.equals(u.getUserID())) {
                        return u;
                    }
                    self = u;
                }
            }
            return self;
        }
    }

    public void removeUser(String userId) {
        synchronized (usersToken) {
            users.remove(userId);
            for (User u : users.values()) {
                if (userId.equals(u.getAudioUserID())) {
                    u.setAudioUserID(null);
                    u.setIsPaired(false);
                }
            }
            Attendee attendee = getAttendee(userId);
            if (attendee != null) {
                attendees.remove(attendee);
            }
        }
    }

    /**
     * The audio user mergedUserId becomes the audio part of the web user userId.
     */
    public void mergeUser(String userId, String mergedUserId) {
        User user = getUserById(userId);
        if (user != null) {
            user.setAudioUserID(mergedUserId);
            user.setIsPaired(true);
        }
    }

    /**
     * The users of the participants list: every user but the audio parts of web users.
     */
    public List<ANWUser> getParticipantsList() {
        synchronized (usersToken) {
            List<ANWUser> list = new ArrayList<>();
            for (User u : users.values()) {
                if (getWebUserWithId(u.getUserID()) != null) {
                    list.add((ANWUser) u);
                }
            }
            return list;
        }
    }

    public boolean userExists(String userId) {
        return getUserById(userId) != null;
    }

    public boolean isMe(String id) {
        User user = getUserById(id);
        return (user != null && user.isMe()) || (id != null && (id.equals(myWebUserId) || id.equals(getMyAudioUserId())));
    }

    /**
     * The user's name; "" for an unknown user.
     */
    public String getUserName(String userId, Context context) {
        User user = getUserById(userId);
        return user == null || user.getUserName() == null ? "" : user.getUserName();
    }

    public ANWUser getMyWebUser() {
        return (ANWUser) getUserById(myWebUserId);
    }

    public String getMyWebUserId() {
        return myWebUserId;
    }

    public void setMyWebUserId(String myWebUserId) {
        this.myWebUserId = myWebUserId;
    }

    public User getMyAudioUser() {
        return getUserById(getMyAudioUserId());
    }

    /**
     * The audio id of my web user: its own id while it is in a call, or its paired phone.
     */
    public String getMyAudioUserId() {
        User me = getMyWebUser();
        return me == null ? null : me.getAudioUserID();
    }

    public String getMyUserName() {
        return myUserName;
    }

    public void setMyUserName(String myUserName) {
        this.myUserName = myUserName;
    }

    public Attendee getAttendee(String id) {
        synchronized (usersToken) {
            for (Attendee a : attendees) {
                if (id != null && (id.equals(a.getWebUserId()) || id.equals(a.getAudioUserId()) || id.equals(a.getVideoUserId()))) {
                    return a;
                }
            }
            return null;
        }
    }

    public void setSelfAttendee(Attendee attendee) {
        selfAttendee = attendee;
    }

    public void removeAttendee(Attendee attendee) {
        synchronized (usersToken) {
            attendees.remove(attendee);
        }
    }

    public boolean userIsModerator() {
        User me = getMyWebUser();
        return me != null && me.isModerator();
    }

    public boolean userIsPresenter() {
        User me = getMyWebUser();
        return me != null && me.isPresenter();
    }

    public boolean userIsParticipant() {
        User me = getMyWebUser();
        return me != null && me.isParticipant();
    }

    /**
     * Whether I see the participants list.
     */
    public boolean withUsersList() {
        return ANWRightUtil.showAttendees();
    }

    /**
     * The meeting right of the participants to see the list; true until the rights page says.
     */
    public boolean getViewParticipantList() {
        return meetingRights == null || Boolean.TRUE.equals(meetingRights.getParticipantsCanViewParticipantList());
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // STATE
    // ////////////////////////////////////////////////////////////////////////////////////////

    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
    }

    public void setAudioLocked(boolean audioLocked) {
        this.audioLocked = audioLocked;
    }

    public void setAudioOnHold(boolean audioOnHold) {
        this.audioOnHold = audioOnHold;
    }

    public boolean isLockState() {
        return audioLocked;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * My audio is on: a VoIP call, or my phone in the call.
     */
    public boolean isAudioActivated() {
        User audio = getMyAudioUser();
        return ANWIPCall.getInstance().GetVoipCallState() == ANWIPCall.VoIPCallState.CONNECTED
                || (audio != null && audio.getCallType() == User.CALL_TYPE_CALL_IN_PROGRESS);
    }

    /**
     * True when I use the conference as an audio console rather than as a web conference.
     */
    public boolean getUserAudioMode() {
        return userAudioMode;
    }

    public void setUserAudioMode(boolean userAudioMode) {
        this.userAudioMode = userAudioMode;
    }

    public void setAudioConsoleRight(Boolean audioConsoleRight) {
        this.audioConsoleRight = audioConsoleRight;
    }

    public void setWebConferenceRight(Boolean webConferenceRight) {
        this.webConferenceRight = webConferenceRight;
    }

    /**
     * Participants may share their camera (the conference allows their video).
     */
    public boolean isParticipantVideoShare() {
        return RSPConferenceRights.isVideoAllowedForParticipants;
    }

    /**
     * The screen goes off against the ear while a VoIP call plays through the ear speaker.
     */
    public boolean needProximitySensor() {
        return ANWIPCall.getInstance().GetVoipCallState() == ANWIPCall.VoIPCallState.CONNECTED
                && ANWIPCall.getInstance().GetEarSpeakerState();
    }

    public void setMeetingTitle(String meetingTitle) {
        this.meetingTitle = meetingTitle;
    }

    public String getMeetingTitle() {
        return meetingTitle;
    }

    /**
     * "" until the server gives the meeting instance.
     */
    public String getMeetingID() {
        return meetingID;
    }

    public void setMeetingID(String meetingID) {
        this.meetingID = meetingID == null ? "" : meetingID;
    }

    public void setWelcomePageMeetingID(String welcomePageMeetingID) {
        this.welcomePageMeetingID = welcomePageMeetingID;
    }

    /**
     * My pairing code, ending with '#'.
     */
    public String getPairingCode() {
        return pairingCode;
    }

    public void setPairingCode(String pairingCode) {
        this.pairingCode = pairingCode;
    }

    public void setReconnectionString(String reconnectionString) {
        this.reconnectionString = reconnectionString;
    }

    public boolean hasToShowRecording() {
        return hasToShowRecording;
    }

    public void setHasToShowRecording(boolean hasToShowRecording) {
        this.hasToShowRecording = hasToShowRecording;
    }

    public void setMeetingRights(ANWMeetingRights meetingRights) {
        this.meetingRights = meetingRights;
    }

    public ANWChatRights getMeetingChatRights() {
        return meetingChatRights;
    }

    /**
     * Back to an empty conference: no user, chat, document or frame left.
     */
    public void cleanInstance() {
        synchronized (usersToken) {
            users.clear();
            attendees.clear();
            selfAttendee = null;
        }
        myWebUserId = null;
        synchronized (chats) {
            chats.clear();
        }
        synchronized (folders) {
            folders.clear();
            slideThumbnails.clear();
            annotations.clear();
            currentSlideID = null;
            setCurrentSlide(null);
        }
        clearAppShareData();
        meetingID = "";
    }

    public void disconnectVoipCall() {
        ANWIPCall.getInstance().hangUp();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // CHAT
    // ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The chat with userId ("" public, "-1" the moderators, "-2" the presenters, else a user),
     * made when missing.
     */
    public ANWChat getChat(String userId, String recipientId, String recipient2Id, boolean isPrivate, boolean toModerators, boolean toPresenters) {
        synchronized (chats) {
            for (ANWChat chat : chats) {
                if (chat.getUserID().equals(userId) && chat.isToModerators() == toModerators && chat.isToPresenters() == toPresenters) {
                    return chat;
                }
            }
            ANWChat chat = new ANWChat(userId, recipientId, recipient2Id, isPrivate, toModerators, toPresenters);
            chats.add(chat);
            return chat;
        }
    }

    /**
     * The chats, in the order they started.
     */
    public List<ANWChat> getChatList() {
        synchronized (chats) {
            return new ArrayList<>(chats);
        }
    }

    /**
     * Empties every chat (the server cleared them).
     */
    public void clearChats() {
        synchronized (chats) {
            for (ANWChat chat : chats) {
                chat.clear();
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // DOCUMENTS
    // ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Every slide thumbnail, in the order of the server.
     */
    public List<ANWThumbnail> getSlideThumbnailsList() {
        synchronized (folders) {
            return new ArrayList<>(slideThumbnails);
        }
    }

    public void insertFolder(String folderId, String folderName) {
        synchronized (folders) {
            if (!folders.containsKey(folderId)) {
                folders.put(folderId, new ANWFolder(folderId, folderName));
            }
        }
    }

    /**
     * The thumbnail of this url in its folder (null: the root), made when missing.
     */
    public ANWThumbnail addSlideThumbnail(String url, String folderId) {
        String id = folderId == null ? "" : folderId;
        synchronized (folders) {
            insertFolder(id, "");
            ANWThumbnail thumbnail = folders.get(id).addThumbnail(url, folderId);
            if (!slideThumbnails.contains(thumbnail)) {
                slideThumbnails.add(thumbnail);
            }
            return thumbnail;
        }
    }

    public void removeSlideThumbnail(String contentId) {
        synchronized (folders) {
            for (ANWFolder folder : folders.values()) {
                for (ANWThumbnail thumbnail : folder.getThumbnailsList()) {
                    if (contentId.equals(thumbnail.getContentID())) {
                        folder.removeThumbnail(thumbnail);
                        slideThumbnails.remove(thumbnail);
                        thumbnail.setBitmap(null);
                    }
                }
            }
            annotations.remove(contentId);
        }
    }

    /**
     * Moves the thumbnail of the content to position (0 first).
     */
    public void moveSlideThumbnail(String contentId, int position) {
        synchronized (folders) {
            for (ANWThumbnail thumbnail : slideThumbnails) {
                if (contentId.equals(thumbnail.getContentID())) {
                    slideThumbnails.remove(thumbnail);
                    slideThumbnails.add(Math.max(0, Math.min(position, slideThumbnails.size())), thumbnail);
                    return;
                }
            }
        }
    }

    public ImageController.BitmapWithKey getCurrentSlide() {
        return currentSlide;
    }

    /**
     * The slide on show; the previous one is recycled.
     */
    public void setCurrentSlide(ImageController.BitmapWithKey slide) {
        if (currentSlide != null && currentSlide != slide) {
            ImageController.getInstance().recycleBitmap(currentSlide, "previous slide");
        }
        currentSlide = slide;
    }

    public String getCurrentSlideID() {
        return currentSlideID;
    }

    public void setCurrentSlideID(String currentSlideID) {
        this.currentSlideID = currentSlideID;
    }

    /**
     * The welcome page is the content "0" that sInst asks for.
     */
    public boolean currentSlideIsTheWelcomePage() {
        return currentSlideID == null || "0".equals(currentSlideID);
    }

    public void addAnnotation(ANWAnnotation annotation) {
        synchronized (folders) {
            List<ANWAnnotation> list = annotations.get(annotation.getContentID());
            if (list == null) {
                list = new ArrayList<>();
                annotations.put(annotation.getContentID(), list);
            }
            for (ANWAnnotation a : list) {
                if (a.getAnnotationID().equals(annotation.getAnnotationID())) {
                    list.remove(a);
                    break;
                }
            }
            list.add(annotation);
        }
    }

    /**
     * An empty annotationId deletes every annotation of the content.
     */
    public void deleteAnnotation(String contentId, String annotationId) {
        synchronized (folders) {
            List<ANWAnnotation> list = annotations.get(contentId);
            if (list == null) {
                return;
            }
            if (Utils.isEmpty(annotationId)) {
                list.clear();
                return;
            }
            for (ANWAnnotation a : list) {
                if (a.getAnnotationID().equals(annotationId)) {
                    list.remove(a);
                    return;
                }
            }
        }
    }

    public List<ANWAnnotation> getAnnotationForCurrentSlide() {
        synchronized (folders) {
            List<ANWAnnotation> list = currentSlideID == null ? null : annotations.get(currentSlideID);
            return list == null ? new ArrayList<ANWAnnotation>() : new ArrayList<>(list);
        }
    }

    /**
     * Asks the server for the documents of the content bank (ANWConstant.URL_GET_CONTENT_BANK).
     */
    public void getContentBank(MainService service) {
        final String url = String.format(ANWConstant.URL_GET_CONTENT_BANK, SettingsController.getInstance().settings.urlServer);
        new HttpRequestHelper().getASync(url, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                ANWParserCommunication.parseHttpResponse(ANWConstant.TAG_REQUEST_CONTENT_BANK, new String(body), url);
            }
        });
    }

    public List<ANWContentBank> getContentBankFiles() {
        return contentBankFiles;
    }

    public void setContentBankFiles(List<ANWContentBank> contentBankFiles) {
        this.contentBankFiles = contentBankFiles;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // PHONE NUMBERS
    // ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Asks the MWP portal for the dial-in numbers of the conference; the callback, when given,
     * runs once they are stored.
     */
    public void getDDIPhoneNumberList(final Utils.Callback callback) {
        Settings settings = SettingsController.getInstance().settings;
        String ref = settings.loginResponse != null && !Utils.isEmpty(settings.loginResponse.ConferenceRef)
                ? settings.loginResponse.ConferenceRef : settings.confRef;
        final String url = String.format("https://%1$s/mobile/mwp.asmx/GetDDIPhoneNumberList?conferenceRef=%2$s", settings.mwpServer, ref);
        new HttpRequestHelper().getASync(url, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                ANWParserCommunication.parseHttpResponse(ANWConstant.TAG_REQUEST_PHONE_NUMBERS_LIST, new String(body), url);
                if (callback != null) {
                    callback.execute(ddiPhoneNumbers);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] body, Throwable error) {
                ANWDebug.log(TAG, "No dial-in numbers (" + statusCode + ")", error);
                if (callback != null) {
                    callback.failed(null, error);
                }
            }
        });
    }

    public void setDDIPhoneNumberList(List<DDIPhoneNumber> ddiPhoneNumbers) {
        this.ddiPhoneNumbers = ddiPhoneNumbers;
    }

    public List<DDIPhoneNumber> getDDIPhoneNumberFromCountryCode(String countryCode) {
        List<DDIPhoneNumber> list = new ArrayList<>();
        for (DDIPhoneNumber ddi : ddiPhoneNumbers) {
            if (countryCode.equalsIgnoreCase(ddi.getCountryCode())) {
                list.add(ddi);
            }
        }
        return list;
    }

    /**
     * The country of the conference: the one of its first dial-in number; null without any.
     */
    public String getCountryCode() {
        return ddiPhoneNumbers.isEmpty() ? null : ddiPhoneNumbers.get(0).getCountryCode();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // OLD APPLICATION SHARING
    // ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Queues a frame to download. A key frame replaces every frame still waiting, which then needs
     * no drawing.
     */
    public boolean addAppShareData(ANWAppShareData data) {
        synchronized (appShareToken) {
            if (data.isKeyFrame()) {
                for (ANWAppShareData d : appShareData) {
                    d.setCancelledValue();
                }
            }
            appShareData.add(data);
            appShareToken.notifyAll();
            return true;
        }
    }

    public ANWAppShareData appShareDataPeek() {
        synchronized (appShareToken) {
            return appShareData.peek();
        }
    }

    public ANWAppShareData appShareDataPoll() {
        synchronized (appShareToken) {
            return appShareData.poll();
        }
    }

    /**
     * Waits until the first frame is downloaded or cancelled.
     */
    public void waitAppShareData() throws InterruptedException {
        synchronized (appShareToken) {
            ANWAppShareData head;
            while ((head = appShareData.peek()) == null || !(head.isCancelled() || head.getBitmap() != null)) {
                appShareToken.wait();
            }
        }
    }

    public void appShareImageDownloaded(String imgFileName, ImageController.BitmapWithKey bitmap) {
        synchronized (appShareToken) {
            for (ANWAppShareData d : appShareData) {
                if (d.getImgFileName().equals(imgFileName) && !d.isCancelled() && d.getBitmap() == null) {
                    d.setBitmap(bitmap);
                    appShareToken.notifyAll();
                    return;
                }
            }
        }
        // No frame waits for it any more
        ImageController.getInstance().recycleBitmap(bitmap, "appShareImageDownloaded");
    }

    public void appShareImageCanceled(String imgFileName) {
        synchronized (appShareToken) {
            for (ANWAppShareData d : appShareData) {
                if (d.getImgFileName().equals(imgFileName)) {
                    d.setCancelledValue();
                }
            }
            appShareToken.notifyAll();
        }
    }

    public void clearAppShareData() {
        clearAppShareData(true);
    }

    /**
     * Drops every frame; withCursor also forgets the last cursor position.
     */
    public void clearAppShareData(boolean withCursor) {
        synchronized (appShareToken) {
            for (ANWAppShareData d : appShareData) {
                d.setCancelledValue();
            }
            appShareData.clear();
            if (withCursor) {
                lastCursorMovement = null;
            }
        }
    }

    public void logAppShareDataSize() {
        synchronized (appShareToken) {
            ANWDebug.log(TAG, "App share frames waiting: " + appShareData.size());
        }
    }

    /**
     * A cursor drawn with a frame: its image is downloaded the first time, and the screens hear of
     * every move.
     */
    public void addCursorMovementData(ANWCursorMovement movement) {
        if (CacheCursor.CACHE.getStateCursor(movement.getCursorType()) == CacheCursor.CURSOR_UNKNOWN) {
            CacheCursor.CACHE.updateCursor(movement.getCursorType(), null);
            ANWOldAppShareController.getInstance().downloadCursor(movement.getCursorType());
        }
        ANWCursorMovement last = lastCursorMovement;
        lastCursorMovement = movement;
        if (last == null || last.getX() != movement.getX() || last.getY() != movement.getY()
                || !last.getCursorType().equals(movement.getCursorType())) {
            ANWOldAppShareController.getInstance().newCursorPosition(movement.getCursorType(), movement.getX(), movement.getY());
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // SCREENS
    // ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Set while a sharing started that the user has not looked at.
     */
    public void setSharingIconStatus(boolean sharingIconStatus) {
        this.sharingIconStatus = sharingIconStatus;
    }

    /**
     * Set while a video started that the user has not looked at.
     */
    public void setVideoNotification(boolean videoNotification) {
        this.videoNotification = videoNotification;
    }

    /**
     * Shows the menu items that my rights and the conference state allow.
     */
    public void updateActionbarMenu(Activity activity, Menu menu, activityName name) {
        if (menu == null) {
            return;
        }
        User me = getMyWebUser();
        boolean inAudio = isAudioActivated();
        show(menu, R.id.top_bar_item_selfmute, inAudio);
        MenuItem selfMute = menu.findItem(R.id.top_bar_item_selfmute);
        if (selfMute != null && me != null) {
            // Its word, after its state's picture
            SpannableString title = new SpannableString("  " + activity.getString(R.string.anw_menu_selfmute));
            title.setSpan(new ImageSpan(activity, me.isMuted() ? R.drawable.notif_button_unmute : R.drawable.notif_button_mute), 0, 1, 0);
            selfMute.setTitle(title);
        }
        show(menu, R.id.top_bar_item_dial, !inAudio && (RSPConferenceRights.isAudioDialOutEnabled || RSPConferenceRights.isCallMeBackPopupEnabled));
        show(menu, R.id.top_bar_item_invite, ANWRightUtil.showInvitebyemail() || ANWRightUtil.showInvitebyphone());
        show(menu, R.id.top_bar_item_upload, ANWRightUtil.showSharing() && (ANWRightUtil.showUpload() || ANWRightUtil.showContentBank()));
        show(menu, R.id.top_bar_item_voip, !inAudio && RSPConferenceRights.isVoipAllowed && RSPConferenceRights.isBridgeVoIpAvailable);
        show(menu, R.id.top_bar_item_video, ANWRightUtil.showVideo() && name != activityName.ANWChatActivitySP);
        // A moderator may end the conference for everyone or leave alone
        show(menu, R.id.top_bar_item_disconnect, true);
        show(menu, R.id.top_bar_item_disconnect_alone, userIsModerator());
    }

    /**
     * Shows the floating buttons of the phone screens, marked while a sharing or a video waits to
     * be seen.
     */
    public void updateNavigationMenu(Activity activity, activityName name) {
        View sharing = activity.findViewById(R.id.floating_sharing);
        if (sharing != null) {
            sharing.setVisibility(ANWRightUtil.showSharing() || sharingIconStatus ? View.VISIBLE : View.GONE);
            sharing.setSelected(sharingIconStatus);
        }
        View video = activity.findViewById(R.id.floating_video);
        if (video != null) {
            video.setVisibility(ANWRightUtil.showVideo() ? View.VISIBLE : View.GONE);
            video.setSelected(videoNotification);
        }
    }

    private static void show(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }
}
