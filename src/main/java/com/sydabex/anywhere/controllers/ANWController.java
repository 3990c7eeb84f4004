/*
 * A process-wide singleton that links the conference stream to the screens. Order handlers first
 * update the ANWConference model, then call each registered ANWOrdersListener. Only the chat-line
 * and chat-clear orders are moved to the main thread by uiHandler; the others call listeners on
 * the calling thread. Requests go out through async HttpRequestHelper calls: the conference page
 * and then the meeting-rights page, strictly in that order, and content urls for thumbnails and
 * slides. The controller also holds my own camera state and the phone's video-panel flag.
 */
package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWIPCall;
import com.sydabex.anywhere.models.ANWMessage;
import com.sydabex.anywhere.models.ANWMessageVoIP;
import com.sydabex.anywhere.models.ANWThumbnail;
import com.sydabex.anywhere.models.ANWVideo;
import com.sydabex.anywhere.models.ANWVideoStartMessage;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.util.ANWCache;
import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.common.util.ANWDebug;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;

/**
 * The orders hub of the conference screens: what the stream orders (chat, rights, slides,
 * annotations, VoIP, video) is stored in the conference and told to every ANWOrdersListener; and
 * the conference requests the screens make (rights and documents to load, actions to send).
 */
public class ANWController {
    private static final String TAG = "ANWController";

    /**
     * Zoom of the thumbnails in the content pulls; slides come at 1.
     */
    private static final String THUMBNAIL_ZOOM = "0.2";

    /**
     * The state of my own camera in the conference.
     */
    public enum VideoState {
        /**
         * Only a start for my own id, accepted by ANWVideo, gives RUNNING. Pause acts only from
         * RUNNING, and stop from any state.
         */
        STOPPED,
        PAUSED,
        RUNNING
    }

    /**
     * The holder class is initialised on the first getInstance, and the JVM's class initialisation
     * creates the instance exactly once.
     */
    private static class LazyHolder {
        static final ANWController INSTANCE = new ANWController();
    }

    public static ANWController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Copy-on-write: each dispatch loop walks a snapshot. A listener that registers or unregisters
     * during a dispatch does not break the loop.
     */
    private final List<ANWOrdersListener> ordersListeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so each posted runnable runs on the main thread whatever thread
     * posts it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * The last toast shown by slideMessage; null when none is pending.
     */
    private Toast slideToast;
    /**
     * Starts true; this class only reads and writes it through the accessors.
     */
    private boolean hasToShowJoinTheCall = true;
    private VideoState videoState = VideoState.STOPPED;
    /**
     * False until the phone screen's video toggle sets it.
     */
    private boolean isVideoPanel;

    public void addOrdersListener(ANWOrdersListener listener) {
        // The contains check makes a second registration harmless, so a listener is never called
        // twice per order.
        if (!ordersListeners.contains(listener)) {
            ordersListeners.add(listener);
        }
    }

    public void removeOrdersListener(ANWOrdersListener listener) {
        ordersListeners.remove(listener);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // CONFERENCE
    // ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Loads the conference page (rights, security key, console and web conference rights), then
     * the meeting rights page, then runs the callback. A failure raises CONNECTION_ON_FAILURE and
     * tells the callback (failed).
     */
    public void getConferenceRights(final MainService serviceContext, final String url, final Utils.Callback callback) {
        ANWDebug.log(TAG, "Getting conference rights on " + url);
        new HttpRequestHelper().getASync(url, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                // new String(body) decodes with the platform default charset.
                String text = new String(body);
                ANWConferenceController.getInstance().parseConferenceRights(text);
                ANWParserCommunication.parseHttpResponse(ANWConstant.TAG_REQUEST_GET_CONF_INFO, text, url);
                // The meeting-rights request starts only after the conference page is parsed. A
                // failure on the first page skips the second, and the callback runs only when both
                // pages succeed.
                getMeetingRights(serviceContext, callback);
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] data, Throwable error) {
                connectionFailed(serviceContext, statusCode, error, callback);
            }
        });
    }

    private void getMeetingRights(final MainService serviceContext, final Utils.Callback callback) {
        // The url is built from the server setting read at this moment.
        final String url = String.format(ANWConstant.URL_MEETING_RIGHTS, SettingsController.getInstance().settings.urlServer);
        new HttpRequestHelper().getASync(url, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                ANWParserCommunication.parseHttpResponse(ANWConstant.TAG_REQUEST_SETTING_UPDATE, new String(body), url);
                // A null callback is allowed; success then only parses the page.
                if (callback != null) {
                    callback.execute(serviceContext);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] data, Throwable error) {
                connectionFailed(serviceContext, statusCode, error, callback);
            }
        });
    }

    private void connectionFailed(MainService serviceContext, int statusCode, Throwable error, Utils.Callback callback) {
        ANWDebug.log(TAG, "Conference pages failed (" + statusCode + ")", error);
        Bundle bundle = new Bundle();
        // The failure event is marked as not a cancelled login.
        bundle.putSerializable("cancelledLogin", false);
        // The service event is raised before the callback hears of the failure; the callback gets
        // a null first argument and the error.
        serviceContext.raiseEvent(ANWMainServiceCallback.CONNECTION_ON_FAILURE, bundle);
        if (callback != null) {
            callback.failed(null, error);
        }
    }

    public String getMwpServer() {
        return SettingsController.getInstance().settings.mwpServer;
    }

    /**
     * Asks the MWP portal for the participant PIN; it lands in the settings.
     */
    public void requestParticipantPIN() {
        // The url takes, in order, the MWP server, the conference reference and the moderator PIN.
        // Only success is handled here: the parser stores the PIN.
        final String url = String.format(ANWConstant.URL_AUTHENTICATE, getMwpServer(),
                SettingsController.getInstance().settings.confRef, SettingsController.getInstance().settings.modPIN);
        new HttpRequestHelper().getASync(url, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                ANWParserCommunication.parseHttpResponse(ANWConstant.TAG_REQUEST_PPIN, new String(body), url);
            }
        });
    }

    public void compatibilityChecked(boolean ok, String message) {
        // A passed check tells nobody; only the error message is sent to listeners.
        if (!ok) {
            for (ANWOrdersListener l : ordersListeners) l.compatibilityCheckedError(message);
        }
    }

    /**
     * The meeting rights of the stream (mR): chat rights bits, document right, audio console mode
     * and recording.
     */
    public void setMeetingRightsOrderReceived(int chatRights, int documentRight, boolean audioMode, boolean recording, boolean micCC,
                                              boolean warningMessage, int warningQuestion) {
        ANWConference conference = ANWConference.getInstance();
        // Only the chat-rights bits and the audio mode are stored.
        conference.getMeetingChatRights().setChatRights(chatRights);
        conference.setUserAudioMode(audioMode);
        for (ANWOrdersListener l : ordersListeners) {
            // Listeners get the meeting chat rights, then recording as 1 or 0 in the int argument,
            // then whether public chat is allowed.
            l.conferenceRightsUpdated(conference.getMeetingChatRights(), recording ? 1 : 0, conference.getMeetingChatRights().isPublicChatAllowed());
        }
    }

    public boolean hasToShowJoinTheCall() {
        return hasToShowJoinTheCall;
    }

    public void setHasToShowJoinTheCall(boolean hasToShowJoinTheCall) {
        this.hasToShowJoinTheCall = hasToShowJoinTheCall;
    }

    public void showJoinCall() {
        for (ANWOrdersListener l : ordersListeners) l.showJoinCall();
    }

    public void showRecording() {
        for (ANWOrdersListener l : ordersListeners) l.showRecording();
    }

    /**
     * aR(id, startStop): startStop 2 is a recording that runs, 0 one that stopped.
     */
    public void recordingOrderReceived(int id, int startStop) {
        Bundle extras = new Bundle();
        // Only startStop 2 counts as recording: 2 gives true, 0 or any other value gives false.
        // Listeners still get the raw id and startStop.
        extras.putSerializable("recording", startStop == 2);
        MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_RECORDING_CHANGE, extras);
        for (ANWOrdersListener l : ordersListeners) l.conferenceRecordingStateUpdated(id, startStop);
    }

    public void closeOpenItems() {
        for (ANWOrdersListener l : ordersListeners) l.closeOpenedItems();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // MESSAGES
    // ////////////////////////////////////////////////////////////////////////////////////////

    public void showMessage(final Context context, final int resId) {
        // A Toast must be made on a looper thread, so it is posted to the main looper. This makes
        // showMessage callable from any thread.
        uiHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shown until the slide changes (cancelSlideMessage).
     */
    public void slideMessage(final Context context, final int resId) {
        uiHandler.post(new Runnable() {
            public void run() {
                // The previous slide toast is cancelled first, so at most one is on screen.
                cancelSlideMessage();
                slideToast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
                slideToast.show();
            }
        });
    }

    public void cancelSlideMessage() {
        // The null check and the reset make repeated calls harmless.
        if (slideToast != null) {
            slideToast.cancel();
            slideToast = null;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // CHAT
    // ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * On the main thread, as every change of the chats: the chat screens' lists show them.
     */
    public void clearChatMessagesOrderReceived() {
        uiHandler.post(new Runnable() {
            public void run() {
                // The chats are cleared and the listeners notified in the same runnable, so each
                // listener already sees empty chats.
                ANWConference.getInstance().clearChats();
                for (ANWOrdersListener l : ordersListeners) l.chatClearMessages();
            }
        });
    }

    /**
     * A chat line of the stream (naC), put in its chat: the public one, the one of the moderators
     * (recipient -1), of the presenters (-2), or the private one with the other user.
     */
    public void addChatMessageOrderReceivedV5(final String senderId, final String senderName, final String message, final String recipientId,
                                              final String recipientName, final Boolean isPrivate, final String date, final Boolean toModerators,
                                              final Boolean toPresenters) {
        uiHandler.post(new Runnable() {
            public void run() {
                addChatMessage(senderId, senderName, message, recipientId, recipientName, isPrivate, date, toModerators, toPresenters);
            }
        });
    }

    /**
     * On the main thread: the chat screens' lists show the chat's own list of lines.
     */
    private void addChatMessage(String senderId, String senderName, String message, String recipientId, String recipientName,
                                Boolean isPrivate, String date, Boolean toModerators, Boolean toPresenters) {
        ANWConference conference = ANWConference.getInstance();
        ANWChat chat;
        // isPrivate is unboxed and must not be null. When it is true, toModerators, and if that is
        // false toPresenters, are unboxed too. A line that is not private goes to the public chat
        // whatever the group flags say.
        if (!isPrivate) {
            chat = conference.getChat(ANWConstant.CHAT_PUBLIC_ID, null, null, false, false, false);
        } else if (toModerators) {
            chat = conference.getChat(ANWConstant.CHAT_TO_MODERATORS, recipientId, null, true, true, false);
        } else if (toPresenters) {
            chat = conference.getChat(ANWConstant.CHAT_TO_PRESENTERS, recipientId, null, true, false, true);
        } else {
            // The private chat is keyed by the other user. When I (A) write to B, sender A is me,
            // so the key is B; when B writes to me, the key is again B, so both lines land in one
            // chat.
            String otherId = conference.isMe(senderId) ? recipientId : senderId;
            chat = conference.getChat(otherId, otherId, null, true, false, false);
        }
        // The line is stored before listeners are told, so they find it in the chat's list.
        chat.addMessage(new ANWMessage(senderName, senderId, message, date, recipientId, recipientName, isPrivate, toModerators, toPresenters));
        for (ANWOrdersListener l : ordersListeners) {
            // The listener's four string arguments are, in order, sender id, recipient id, text
            // and date.
            l.chatNewMessage(senderId, recipientId, message, date, isPrivate, toModerators, toPresenters);
        }
    }

    /**
     * Opens the chat with this user ("-1" the moderators, "-2" the presenters): the screen on show
     * starts its chat screen (ANWOrdersListener.chatPrivate).
     */
    public void OpenPrivateChat(String userId, String recipientId, String recipient2Id, boolean toModerators, boolean toPresenters) {
        // No state changes here; every listener is called on the caller's thread and decides for
        // itself.
        for (ANWOrdersListener l : ordersListeners) l.chatPrivate(userId, recipientId, recipient2Id, toModerators, toPresenters);
    }

    /**
     * The line comes back on the stream to everyone, me included.
     */
    public void sendAction_sendChatPublic(String text) {
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_CHATMESSAGE, text);
    }

    public void sendAction_sendChatPrivate(String userId, String text, boolean toModerators, boolean toPresenters) {
        // The moderators group wins when both flags are true, then the presenters group, then the
        // user id.
        String recipient = toModerators ? ANWConstant.CHAT_TO_MODERATORS : toPresenters ? ANWConstant.CHAT_TO_PRESENTERS : userId;
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_CHATMESSAGE, text, recipient);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // USERS
    // ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * "*" ends the conference for everyone (and then for me); my own id leaves it.
     */
    public void sendAction_userControlsDisconnect(String userId) {
        // userId must not be null. My own id disconnects locally without sending an action; any
        // other id, "*" included, is sent to the server.
        if (userId.equals(ANWConferenceController.getInstance().getMyWebUserId())) {
            AnywhereConnectionController.getInstance().disconnect(false);
        } else {
            ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_DISCONNECT, userId);
        }
    }

    /**
     * A participant becomes presenter, a presenter participant.
     */
    public void sendAction_userControlsPromote(String userId, boolean isParticipant) {
        // The flag is sent as the text "true" or "false".
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_MAKEPARTICIPANTORPRESENTER,
                userId, String.valueOf(isParticipant));
    }

    public void sendAction_userControlsRename(String userId, String userName) {
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_RENAMEUSER, userId, userName);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // DOCUMENTS
    // ////////////////////////////////////////////////////////////////////////////////////////

    private String contentUrl(String contentId, String type, String zoom) {
        // Fills URL_CONTENT in this order: server address, content id, type, meeting id, zoom.
        return String.format(ANWConstant.URL_CONTENT, ANWHttpClient.HTTP_CLIENT.getServerAddress(), contentId, type,
                ANWConference.getInstance().getMeetingID(), zoom);
    }

    public String getContentIDFromThumbnailUrl(String url) {
        // The first param=digits in the query wins. For "?a=1&param=42&param=7" the result is
        // "42"; a url without it gives null.
        Matcher matcher = Utils.regexPattern("[?&]param=(\\d+)", url);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * A content shared in the meeting: its thumbnail goes in its folder.
     */
    public void sendRequestSlideThumbnails(String contentId, String type, String folderId) {
        final String url = contentUrl(contentId, type, THUMBNAIL_ZOOM);
        // The entry is added and listeners are told before the download, so they must handle a
        // thumbnail without a bitmap. A failed download leaves it without one.
        final ANWThumbnail thumbnail = ANWConference.getInstance().addSlideThumbnail(url, folderId);
        for (ANWOrdersListener l : ordersListeners) l.documentSharingThumbnailAdded();
        new HttpRequestHelper().getASync(url, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                thumbnail.setBitmap(ImageController.getInstance().createBitmap(body, url));
                // The bitmap is set, then listeners are told through the Updated call, not the
                // Added one.
                for (ANWOrdersListener l : ordersListeners) l.documentSharingThumbnailUpdated();
            }
        });
    }

    /**
     * The slide on show (sD): from the cache when it was loaded before.
     */
    public void sendRequestSlide(final String contentId, String type) {
        final Context context = MainServiceController.getInstance().getServiceInstance();
        // The current id is set before the cache lookup or download. If sD(A) is downloading when
        // sD(B) is served from the cache, A's bitmap arrives while the current id is B and is
        // recycled.
        ANWConference.getInstance().setCurrentSlideID(contentId);
        ImageController.BitmapWithKey cached = ANWCache.GetPicture(context, contentId);
        if (cached != null) {
            slideLoaded(contentId, cached);
            return;
        }
        final String url = contentUrl(contentId, type, "1");
        new HttpRequestHelper().getASync(url, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                // The raw bytes are cached under the content id before decoding, so the next sD
                // for the same id skips the network.
                ANWCache.SavePicture(context, contentId, body);
                slideLoaded(contentId, ImageController.getInstance().createBitmap(body, url));
            }
        });
    }

    private void slideLoaded(String contentId, ImageController.BitmapWithKey slide) {
        ANWConference conference = ANWConference.getInstance();
        // A later sD may have changed the slide meanwhile
        if (contentId.equals(conference.getCurrentSlideID())) {
            conference.setCurrentSlide(slide);
            for (ANWOrdersListener l : ordersListeners) l.documentSharingSlideChanged();
        } else {
            // A slide that arrives too late is recycled instead of being stored.
            ImageController.getInstance().recycleBitmap(slide, "slide no longer shown");
        }
    }

    public void removeSlideThumbnail(String contentId) {
        ANWConference.getInstance().removeSlideThumbnail(contentId);
        // Both removal and reordering notify through the Updated call.
        for (ANWOrdersListener l : ordersListeners) l.documentSharingThumbnailUpdated();
    }

    public void moveSlideThumbnail(String contentId, int position) {
        ANWConference.getInstance().moveSlideThumbnail(contentId, position);
        for (ANWOrdersListener l : ordersListeners) l.documentSharingThumbnailUpdated();
    }

    public void insertFolder(String folderId, String folderName) {
        // The folder is stored without notifying any listener.
        ANWConference.getInstance().insertFolder(folderId, folderName);
    }

    public void addAnnotation(ANWAnnotation annotation) {
        ANWConference.getInstance().addAnnotation(annotation);
        // The annotation is stored whatever its slide. The listeners' updateDocument flag is true
        // only when its content id matches the current slide, and getContentID must not return
        // null.
        boolean onCurrentSlide = annotation.getContentID().equals(ANWConference.getInstance().getCurrentSlideID());
        for (ANWOrdersListener l : ordersListeners) l.documentSharingAnnotationAdded(annotation, onCurrentSlide);
    }

    public void deleteAnnotation(String contentId, String annotationId) {
        ANWConference.getInstance().deleteAnnotation(contentId, annotationId);
        // Listeners get the content id as the first argument.
        for (ANWOrdersListener l : ordersListeners) l.documentSharingAnnotationDeleted(contentId, annotationId);
    }

    /**
     * Asks the server to show the slide of this thumbnail to everyone; false when the url names
     * no content.
     */
    public boolean sendAction_changeSlide(String thumbnailUrl) {
        // A url without a content id sends nothing and returns false.
        String contentId = getContentIDFromThumbnailUrl(thumbnailUrl);
        if (contentId == null) {
            return false;
        }
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_CHANGESLIDE, contentId);
        return true;
    }

    public void sendAction_appShareAskKeyFrame() {
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_ASKKEYFRAME);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // VOIP
    // ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * startVoIp: the VoIP call of my participant into the meeting, on the media server of the
     * home url.
     */
    public void sendRequestStartVoip(String meetingNumber, String participantId, String participantName, String homePageUrl, String signaturePbx) {
        // Defaults: rtmp, with the whole url as both server and host, and no port. They stay when
        // parsing throws or when the url lacks a scheme or authority.
        String protocol = "rtmp";
        String server = homePageUrl;
        String host = homePageUrl;
        String port = "";
        try {
            URI uri = new URI(homePageUrl);
            if (uri.getScheme() != null && uri.getAuthority() != null) {
                // With scheme rtmps, host h and port 1935, this gives protocol rtmps, server
                // "h:1935", host h and port "1935". When no port is given, getPort returns -1 and
                // the port stays empty.
                protocol = uri.getScheme();
                server = uri.getAuthority();
                host = uri.getHost();
                port = uri.getPort() < 0 ? "" : String.valueOf(uri.getPort());
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        ANWIPCall.getInstance().call(new ANWMessageVoIP(participantId, protocol, server, signaturePbx, meetingNumber));
        // The call starts before listeners are told. They get participant id, signature, host,
        // port and meeting number, in that order.
        for (ANWOrdersListener l : ordersListeners) l.voipStart(participantId, signaturePbx, host, port, meetingNumber);
    }

    public void voipDisconnected() {
        for (ANWOrdersListener l : ordersListeners) l.voipDisconnected();
    }

    public void setVoipCallOnEarSpeaker(Boolean onEarSpeaker) {
        ANWIPCall.getInstance().setVoipCallOnEarSpeaker(onEarSpeaker);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // VIDEO
    // ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * startV: the video stream of a user; my own one publishes my camera.
     */
    public void sendRequestStartVideo(String userId, String uri, String host, String port, String user, String password, String token,
                                      String codec, String width, String height, String frameRate) {
        ANWVideoStartMessage message = new ANWVideoStartMessage(userId, uri, host, port, user, password, token, codec, width, height, frameRate);
        // The && stops ANWVideo from being started for anyone else's stream. RUNNING is set only
        // when my start succeeds, and listeners are told in every case.
        if (ANWConference.getInstance().isMe(userId) && ANWVideo.getInstance().start(message)) {
            videoState = VideoState.RUNNING;
        }
        for (ANWOrdersListener l : ordersListeners) {
            l.videoStart(userId, uri, host, port, user, password, token, codec, width, height, frameRate);
        }
    }

    public void sendRequestPauseVideo(String userId) {
        // Pausing acts only from RUNNING; a PAUSED or STOPPED state stays unchanged.
        if (ANWConference.getInstance().isMe(userId) && videoState == VideoState.RUNNING) {
            ANWVideo.getInstance().pause();
            videoState = VideoState.PAUSED;
        }
        for (ANWOrdersListener l : ordersListeners) l.videoPause(userId);
    }

    public void sendRequestStopVideo(String userId) {
        // My stop always stops the camera and resets the state, from any state.
        if (ANWConference.getInstance().isMe(userId)) {
            ANWVideo.getInstance().stop();
            videoState = VideoState.STOPPED;
        }
        for (ANWOrdersListener l : ordersListeners) l.videoStopped(userId);
    }

    public VideoState getVideoState() {
        return videoState;
    }

    /**
     * The phone screens show the video panel rather than the list.
     */
    public void setisVideoPanel(boolean isVideoPanel) {
        // Set by the phone screen's video toggle and read back in its onResume.
        this.isVideoPanel = isVideoPanel;
    }

    public boolean isVideoPanel() {
        return isVideoPanel;
    }
}
