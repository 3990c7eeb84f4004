/*
 * Holds the shared part of the conference screens, and the subclasses override the many empty
 * hooks. onCreate registers this screen for the controller's orders and the service's events, and
 * onDestroy removes both registrations. Orders and events either become message codes for
 * MainActivityHandler or become Runnables posted through onUiThread, so the screen updates run on
 * the handler's thread with their exceptions logged. A subclass calls initScreen after setting its
 * layout: it creates the shared WebView, wires the participants, chats and shared-content views,
 * and fills them. Video orders add, pause or remove views through the view manager, which gives
 * each one its place in the container. Dialogs opened with openPopup answer through
 * onActivityResult, keyed by the dialog id.
 */
package com.sydabex.anywhere.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.controllers.ANWBackgroundController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWOrdersListener;
import com.sydabex.anywhere.controllers.ANWPopupController;
import com.sydabex.anywhere.controllers.ANWServerCommandsController;
import com.sydabex.anywhere.controllers.ANWUserController;
import com.sydabex.anywhere.controllers.ANWViewManager;
import com.sydabex.anywhere.controllers.ANWCamera2;
import com.sydabex.anywhere.activities.extensions.VideoView;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWChatRights;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.models.ANWVideoStartMessage;
import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IConferenceListener;
import com.sydabex.anywhere.service.eventListeners.IConnectionStateListener;
import com.sydabex.anywhere.service.eventListeners.IPopupListener;
import com.sydabex.anywhere.service.eventListeners.IUserListener;
import com.sydabex.anywhere.util.ANWChatUtil;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.controllers.ImageControllerBase.BitmapWithKey;
import com.sydabex.common.util.ANWDebug;

import java.util.ArrayList;

/**
 * The base of the conference screens (ANWMainActivityTB on a tablet, ANWMainActivitySP on a
 * phone): the participants list with the actions on each participant, the chats list, the orders
 * of the stream and the events of the service turned into calls of the screen's hooks on the main
 * thread, the video panel, the dialogs' answers and leaving. The screen on show keeps its web view
 * here, for the parsers that need its context.
 */
public abstract class ANWMainActivity extends ActivityBase implements IConferenceListener, IUserListener, IConnectionStateListener, IPopupListener {

    private static final String TAG = "ANWMainActivity";

    /**
     * Static, so one web view is shared across instances: each initScreen replaces it, and
     * onDestroy clears it only when it still belongs to the screen being destroyed.
     */
    private static WebView webView;

    private ANWParticipantAdapter participantAdapter;
    private ANWChatListAdapter chatListAdapter;
    /**
     * Created in onCreate, so it is bound to the main thread's looper; every message code and
     * posted job below runs there.
     */
    private MainActivityHandler handler;
    private MainActivityOrdersListener ordersListener;

    /**
     * Null while no conference screen is shown.
     */
    public static WebView getWebView() {
        return webView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler and the orders listener must exist before the two registrations below,
        // because a callback can arrive as soon as this screen is registered.
        handler = new MainActivityHandler();
        ordersListener = new MainActivityOrdersListener();
        ANWController.getInstance().addOrdersListener(ordersListener);
        MainServiceController.getInstance().addServiceListener(this);
        // Its loop, each second while connected, shows the notification when the app leaves the foreground
        ANWBackgroundController.getInstance().startBackgroundManager(false);
    }

    @Override
    protected void onDestroy() {
        // The listeners are removed first so that no new message comes in; then the null token
        // drops every pending message and posted Runnable.
        MainServiceController.getInstance().removeServiceListener(this);
        ANWController.getInstance().removeOrdersListener(ordersListener);
        handler.removeCallbacksAndMessages(null);
        // The instanceof test also covers layouts without this view, where findViewById returns
        // null.
        View slide = findViewById(R.id.main_tb_slide);
        if (slide instanceof ANWShareViewLayout) {
            ((ANWShareViewLayout) slide).dispose();
        }
        // A newer screen may already have replaced the static view; comparing contexts keeps this
        // screen from clearing that screen's view.
        if (webView != null && webView.getContext() == this) {
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * After setContentView: the participants and chats lists filled from the conference, and the
     * rights applied.
     */
    protected void initScreen() {
        // The view gets this activity as its context, which is what onDestroy compares against.
        webView = new WebView(this);

        ListView participantList = findViewById(R.id.participant_list);
        // The adapter starts empty; the updateParticipantsModel call below fills it.
        participantAdapter = new ANWParticipantAdapter(this, false, new ArrayList<ANWUser>());
        participantList.setAdapter(participantAdapter);
        // A tap on a participant shows its actions behind the row, and hides those of the others
        participantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                View back = row.findViewById(R.id.back);
                // open is true when the tapped row's actions were hidden, so a second tap on the
                // same row closes it.
                boolean open = back.getVisibility() != View.VISIBLE;
                // Only the rows currently laid out are visited; all of them are hidden first, so
                // at most one row shows its actions afterwards.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    parent.getChildAt(i).findViewById(R.id.back).setVisibility(View.GONE);
                }
                back.setVisibility(open ? View.VISIBLE : View.GONE);
                // The adapter receives the open user's ID, or null when the tap closed the row.
                participantAdapter.setOpenUserID(open ? participantAdapter.getItem(position).getUserID() : null);
            }
        });

        ListView chatList = findViewById(R.id.chat_list);
        chatListAdapter = new ANWChatListAdapter(this);
        chatList.setAdapter(chatListAdapter);
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                ANWChat chat = chatListAdapter.getItem(position);
                // An empty user ID marks the public chat; a null ID fails this test and goes to
                // the private branch.
                if ("".equals(chat.getUserID())) {
                    clickOnPublicChat();
                } else {
                    clickOnPrivateChat(chat.getUserID(), chat.recipientId(), chat.recipient2Id(), chat.isToModerators(), chat.isToPresenters());
                }
            }
        });

        // A tap on the shared content
        View slide = findViewById(R.id.main_tb_slide);
        if (slide != null) {
            slide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateTabBarVisibility();
                }
            });
        }

        // The first fill: participants, chats and rights, then the subtitle, which
        // onConferenceOnPropertyChange reads from the conference and not from its null bundle.
        updateParticipantsModel(null);
        updateChatList();
        updateRights();
        onConferenceOnPropertyChange(null);
        // My name, when the conference already holds me
        String myId = ANWConference.getInstance().getMyWebUserId();
        // Before the conference holds me the ID is null; my name then arrives through
        // onUserUpdated.
        if (myId != null) updateUserName(ANWConference.getInstance().getUserName(myId, this));
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // The screens' hooks
    // ////////////////////////////////////////////////////////////////////////////////////////

    protected abstract void clickOnPublicChat();

    protected abstract void clickOnPrivateChat(String userID, String recipientId, String recipient2Id, boolean toModerators, boolean toPresenters);

    /**
     * The rights of my role: the shared view, the menu, the chats and the participants list.
     */
    protected void updateRights() {
        updateSlideViewRight();
        updateActionbar();
        updateChatList();
        View attendees = findViewById(R.id.attendees_panel);
        // Only phone layouts switch the attendees panel by withUsersList; on a tablet its
        // visibility is left as the layout sets it.
        if (attendees != null && !com.sydabex.common.service.MainService.isTablet) {
            attendees.setVisibility(ANWConference.getInstance().withUsersList() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The participants of the conference, me first, then the moderators and the presenters.
     */
    protected void updateParticipantsModel(String UsersWithCamera) {
        ANWConference conference = ANWConference.getInstance();
        // This returns before initScreen has run, because the adapter is still null then, and it
        // also returns when the conference is missing.
        if (participantAdapter == null || conference == null) {
            return;
        }
        // The shared comparator learns my ID before the list is handed to the adapter.
        ANWParticipantComparator.COMPARATOR.setMyID(conference.getMyWebUserId());
        participantAdapter.setParticipantModel(conference.getParticipantsList());
        participantAdapter.notifyDataSetChanged();
    }

    /**
     * allVisible: the rows show all their fields.
     */
    protected void refreshParticipantList(boolean allVisible) {
        if (participantAdapter != null) {
            participantAdapter.setAllVisible(allVisible);
            participantAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The chats; the public one is among them when it is allowed.
     */
    protected void updateChatList() {
        ANWConference conference = ANWConference.getInstance();
        if (chatListAdapter != null && conference != null) {
            if (ANWChatUtil.PublicChatAllowed()) {
                // The result of getChat is ignored; the call only serves to put the public chat
                // among the chats read on the next line.
                conference.getChat(ANWConstant.CHAT_PUBLIC_ID, null, null, false, false, false);
            }
            chatListAdapter.updateChatListModel(conference.getChatList());
        }
    }

    /**
     * Hides the actions shown behind the participants' rows.
     */
    public void closeActionsViews() {
        // The remembered row is cleared even when the list is absent from the layout.
        if (participantAdapter != null) participantAdapter.setOpenUserID(null);
        ListView participantList = findViewById(R.id.participant_list);
        // The null test sits in the loop condition, so a layout without the list skips the loop.
        for (int i = 0; participantList != null && i < participantList.getChildCount(); i++) {
            View back = participantList.getChildAt(i).findViewById(R.id.back);
            if (back != null) {
                back.setVisibility(View.GONE);
            }
        }
    }

    public void closeParticipantView() {
    }

    public void closeParticipantView(String userID) {
    }

    protected void updateTabBarVisibility() {
    }

    /**
     * A role changed: my rights if it is mine, the participants' order anyway.
     */
    protected void userRoleUpdated(String UserID) {
        ANWConference conference = ANWConference.getInstance();
        // Only a change to my own role changes my rights; the list is re-read for any user,
        // because roles take part in the ordering.
        if (conference.isMe(UserID)) {
            updateRights();
        }
        updateParticipantsModel(null);
    }

    public void documentSharingSlideChanged() {
    }

    public void documentSharingAnnotations(boolean updateOnly) {
    }

    protected void updateSlideViewRight() {
    }

    public void documentSharingThumbnailUpdated(boolean showThumbnail) {
    }

    public void updateDownload(int progress, int max) {
    }

    public void updateUpload(int progress, int max) {
    }

    public void finishDownload() {
    }

    public void finishUpload() {
    }

    /**
     * A video started (true) or stopped (false).
     */
    protected void videoStart(boolean isStarting) {
    }

    protected void updateActionbar() {
    }

    protected void updateUserName(String userName) {
    }

    /**
     * A sharing started: the shared screen's button shows it until the user looks.
     */
    protected void blinkWebMeetingTab() {
        // The flag is set before the menu update so that the rebuilt menu shows the sharing mark;
        // the activity name picks the tablet or the phone variant.
        ANWConference.getInstance().setSharingIconStatus(true);
        ANWConference.getInstance().updateNavigationMenu(this, com.sydabex.common.service.MainService.isTablet ? ANWConference.activityName.ANWMainActivityTB : ANWConference.activityName.ANWMainActivitySP);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Dialogs
    // ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Opens one of the dialogs of ANWPopupActivity; its answer comes to onActivityResult.
     */
    protected void openPopup(int dialogId) {
        // dialogId is both the extra and the request code, so onActivityResult tells the dialogs
        // apart by the same R.id value.
        Intent intent = new Intent(this, ANWPopupActivity.class);
        intent.putExtra("EDI", dialogId);
        startActivityForResult(intent, dialogId);
    }

    protected void askForExit() {
        openPopup(R.id.dialog_confirm_exit);
    }

    /**
     * The confirmation to leave answers "1" to disconnect everyone, else I leave alone; the private
     * chat chooser answers the id of the participant.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled dialogs and answers without data are ignored.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == R.id.dialog_confirm_exit) {
            ANWController.getInstance().sendAction_userControlsDisconnect("1".equals(data.getAction())
                    ? "*" : ANWConference.getInstance().getMyWebUserId());
        } else if (requestCode == R.id.dialog_open_private_chat) {
            String userId = data.getAction();
            // The private chat with the chosen user is fetched or set up, and the controller then
            // opens it; the controller answers through chatPrivate below.
            ANWChat chat = ANWConference.getInstance().getChat(userId, userId, null, true, false, false);
            ANWController.getInstance().OpenPrivateChat(userId, chat.recipientId(), chat.recipient2Id(), false, false);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Video
    // ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * My camera: the server orders its stream (startV, pauseV, stopV) once asked.
     */
    private void sendVideoAction(String action) {
        // The action goes with my web user ID; the resulting stream orders come back later through
        // videoStart, videoPause and videoStopped on the orders listener.
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_VIDEOACTION,
                ANWConference.getInstance().getMyWebUserId(), action);
    }

    protected void video_click_start() {
        sendVideoAction("start");
    }

    protected void video_click_resume() {
        sendVideoAction("resume");
    }

    protected void video_click_pause() {
        sendVideoAction("pause");
    }

    protected void video_click_stop() {
        sendVideoAction("stop");
    }

    /**
     * Places each video of the view manager at its place in the container; a video without a
     * place is hidden.
     */
    protected void UpdateVideoUI() {
        ANWViewManager manager = ANWViewManager.getInstance();
        for (ANWViewManager.VideoItem video : manager.getVideoList()) {
            View view = video.getView();
            // The position is asked for even when the view is null, and that item is then skipped.
            ANWViewManager.PanelPosition position = manager.GetPanelPosition(video);
            if (view == null) {
                continue;
            }
            // No position, or a zero width or height, hides the view; for example, a width of 0
            // with a height of 240 sets it to GONE.
            if (position == null || position.width == 0 || position.height == 0) {
                view.setVisibility(View.GONE);
                continue;
            }
            // The container is a FrameLayout, so margins place the view: a 320 by 240 position at
            // offsets 10 and 20 gives a 320 by 240 box, 10 pixels from the left and 20 from the
            // top.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(position.width, position.height);
            params.leftMargin = position.leftOffset;
            params.topMargin = position.topOffset;
            view.setLayoutParams(params);
            view.setVisibility(View.VISIBLE);
        }
    }

    private void addVideo(String userId, ANWVideoStartMessage message) {
        FrameLayout container = findViewById(R.id.container);
        boolean isMe = ANWConference.getInstance().isMe(userId);
        // With no container, nothing can be shown; with a video already held for this user, no
        // second view is added, and for another user that start changes nothing.
        if (container == null || ANWViewManager.getInstance().GetVideoItemByUserId(userId) != null) {
            // My startV after a pause: the camera goes on
            if (container != null && isMe && ANWCamera2.getInstance() != null) {
                ANWCamera2.getInstance().RestartCamera();
                videoStart(true);
            }
            return;
        }
        View view;
        if (isMe) {
            // My own stream shows the camera's layout; any other user gets a VideoView labelled
            // with their name, whose frames come later through videoPicture.
            ANWCamera2 camera = new ANWCamera2(this);
            camera.StartCamera();
            view = camera.getLayout();
        } else {
            VideoView videoView = new VideoView(this);
            videoView.SetUserName(ANWConference.getInstance().getUserName(userId, this));
            view = videoView;
        }
        container.addView(view);
        // The container is given to the manager before the user is added, so UpdateVideoUI lays
        // out the new view together with the existing ones.
        ANWViewManager.getInstance().SetContainer(container);
        ANWViewManager.getInstance().AddUser(userId, view, message);
        UpdateVideoUI();
        videoStart(true);
    }

    private void removeVideo(String userId) {
        ANWViewManager.VideoItem video = ANWViewManager.getInstance().GetVideoItemByUserId(userId);
        if (video == null) {
            return;
        }
        // The user leaves the manager first, so the UpdateVideoUI below lays out only the videos
        // that remain.
        ANWViewManager.getInstance().RemoveUser(userId);
        // The view is detached only if it still has a parent.
        if (video.getView() != null && video.getView().getParent() != null) {
            ((ViewGroup) video.getView().getParent()).removeView(video.getView());
        }
        if (ANWConference.getInstance().isMe(userId) && ANWCamera2.getInstance() != null) {
            ANWCamera2.getInstance().StopCamera();
        }
        UpdateVideoUI();
        videoStart(false);
    }

    private void pauseVideo(String userId) {
        ANWViewManager.VideoItem video = ANWViewManager.getInstance().GetVideoItemByUserId(userId);
        // Another participant's VideoView is only marked paused; otherwise, for my own stream, the
        // camera itself pauses and the screen is told the video stopped.
        if (video != null && video.getView() instanceof VideoView) {
            ((VideoView) video.getView()).SetPause(true);
        }
        else if (video != null && ANWConference.getInstance().isMe(userId) && ANWCamera2.getInstance() != null) {
            ANWCamera2.getInstance().PauseCamera();
            videoStart(false);
        }
    }

    private void showVideoPicture(String userId, BitmapWithKey picture) {
        ANWViewManager.VideoItem video = ANWViewManager.getInstance().GetVideoItemByUserId(userId);
        if (video != null) {
            // A new picture also clears the pause, so after a pause the next frame resumes the
            // display.
            video.setImageBitmap(picture);
            if (video.getView() instanceof VideoView) {
                ((VideoView) video.getView()).SetPause(false);
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // The stream's orders, on the main thread
    // ////////////////////////////////////////////////////////////////////////////////////////

    private class MainActivityHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                // The R.id values serve as message codes; any exception is logged, so one failing
                // update does not end the loop of the main thread.
                if (msg.what == R.id.ChatMessagesUpdate || msg.what == R.id.clearChatMessages) {
                    updateChatList();
                } else if (msg.what == R.id.UserInsertUpdate) {
                    updateParticipantsModel(null);
                } else if (msg.what == R.id.UserRoleUpdated) {
                    // onUserPropertyChange puts the user's ID in obj; conferenceRightsUpdated
                    // sends none, and then only my rights are refreshed.
                    if (msg.obj != null) {
                        userRoleUpdated((String) msg.obj);
                    } else {
                        updateRights();
                    }
                } else if (msg.what == R.id.DocumentSharingUpdated) {
                    documentSharingSlideChanged();
                } else if (msg.what == R.id.CloseActionsViews) {
                    closeActionsViews();
                } else if (msg.what == R.id.CloseParticipantView) {
                    // onParticipantLeave puts the leaving user's ID in obj; with no ID, the
                    // general close runs instead.
                    if (msg.obj != null) {
                        closeParticipantView((String) msg.obj);
                    } else {
                        closeParticipantView();
                    }
                } else if (msg.what == R.id.updateAudioconf) {
                    updateActionbar();
                    updateParticipantsModel(null);
                } else if (msg.what == R.id.updateNavigation) {
                    ANWConference.getInstance().updateNavigationMenu(ANWMainActivity.this, com.sydabex.common.service.MainService.isTablet
                            ? ANWConference.activityName.ANWMainActivityTB : ANWConference.activityName.ANWMainActivitySP);
                }
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
            }
        }
    }

    /**
     * Runs on the main thread, logging what fails.
     */
    private void onUiThread(final Runnable job) {
        // The job runs later on the handler's thread, not inside the caller's stack, and its
        // exceptions are logged there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } catch (Exception e) {
                    ANWDebug.log(TAG, e);
                }
            }
        });
    }

    private class MainActivityOrdersListener implements ANWOrdersListener {

        @Override
        public void chatNewMessage(String userId, String message, String chatType, String chatId, boolean fromAdmin, boolean public_, boolean moderator) {
            // The message's content is not used; the chat list is re-read from the conference.
            handler.sendEmptyMessage(R.id.ChatMessagesUpdate);
        }

        /**
         * The chat with this user opens (ANWController.OpenPrivateChat).
         */
        @Override
        public void chatPrivate(final String userId, final String recipientId, final String recipient2Id, final boolean toModerators, final boolean toPresenters) {
            // The hook opens a chat screen, so it must run on the main thread, which onUiThread
            // ensures.
            onUiThread(new Runnable() {
                public void run() {
                    clickOnPrivateChat(userId, recipientId, recipient2Id, toModerators, toPresenters);
                    updateChatList();
                }
            });
        }

        @Override
        public void chatClearMessages() {
            handler.sendEmptyMessage(R.id.clearChatMessages);
        }

        @Override
        public void conferenceRightsUpdated(ANWChatRights rights, int chatId, boolean enable) {
            handler.sendEmptyMessage(R.id.UserRoleUpdated);
        }

        /**
         * The conference asks me to join its call, once.
         */
        @Override
        public void showJoinCall() {
            onUiThread(new Runnable() {
                public void run() {
                    // The flag is read and cleared on the main thread, so repeated orders open the
                    // dialog once until the controller sets the flag again.
                    if (ANWController.getInstance().hasToShowJoinTheCall()) {
                        ANWController.getInstance().setHasToShowJoinTheCall(false);
                        openPopup(R.id.dialog_reach_audio_conf);
                    }
                }
            });
        }

        @Override
        public void showRecording() {
        }

        @Override
        public void documentSharingAnnotationAdded(ANWAnnotation annotation, final boolean updateDocument) {
            // Only annotations that change the document refresh the shared view.
            if (updateDocument) {
                onUiThread(new Runnable() {
                    public void run() {
                        documentSharingAnnotations(true);
                    }
                });
            }
        }

        @Override
        public void documentSharingAnnotationDeleted(String instanceId, String annotationId) {
            onUiThread(new Runnable() {
                public void run() {
                    documentSharingAnnotations(true);
                }
            });
        }

        @Override
        public void documentSharingThumbnailAdded() {
            onUiThread(new Runnable() {
                public void run() {
                    ANWMainActivity.this.documentSharingThumbnailUpdated(false);
                }
            });
        }

        @Override
        public void documentSharingThumbnailUpdated() {
            onUiThread(new Runnable() {
                public void run() {
                    ANWMainActivity.this.documentSharingThumbnailUpdated(true);
                }
            });
        }

        @Override
        public void documentSharingSlideChanged() {
            handler.sendEmptyMessage(R.id.DocumentSharingUpdated);
        }

        @Override
        public void requestProgress(final int requestId, final int progress, boolean passwordDefined) {
            onUiThread(new Runnable() {
                public void run() {
                    updateDownload(requestId, progress);
                }
            });
        }

        @Override
        public void requestFinish(boolean result) {
            onUiThread(new Runnable() {
                public void run() {
                    finishDownload();
                }
            });
        }

        @Override
        public void loginResultBadCredentials() {
        }

        @Override
        public void loginResultConnectionProblem() {
        }

        @Override
        public void loginResultConferenceNotOpened() {
        }

        @Override
        public void getNextScriptSet() {
        }

        @Override
        public void closeOpenedItems() {
            // Both orders end in the same code and close the actions shown behind the rows.
            handler.sendEmptyMessage(R.id.CloseActionsViews);
        }

        @Override
        public void closeActionsViews() {
            handler.sendEmptyMessage(R.id.CloseActionsViews);
        }

        @Override
        public void cameraPreviewCallback(Bitmap bitmap) {
        }

        @Override
        public void voipStart(String user, String password, String host, String port, String callId) {
            // The start and the end of a VoIP call both refresh the action bar and the
            // participants through updateAudioconf.
            handler.sendEmptyMessage(R.id.updateAudioconf);
        }

        @Override
        public void voipDisconnected() {
            handler.sendEmptyMessage(R.id.updateAudioconf);
        }

        @Override
        public void videoStart(final String streamId, String path, String protocol, String host, String port, String username, String password,
                               String resolution, String codec, String bandwidth, String frameRate) {
            // The message is built on the caller's thread; the final local lets the posted job use
            // it.
            final ANWVideoStartMessage message = new ANWVideoStartMessage(streamId, path, protocol, host, port, username, password, resolution, codec, bandwidth, frameRate);
            onUiThread(new Runnable() {
                public void run() {
                    // The stream ID serves as the user ID that the view manager keys its videos
                    // by.
                    addVideo(streamId, message);
                }
            });
        }

        @Override
        public void videoPause(final String streamId) {
            onUiThread(new Runnable() {
                public void run() {
                    pauseVideo(streamId);
                }
            });
        }

        @Override
        public void videoStopped(final String streamId) {
            onUiThread(new Runnable() {
                public void run() {
                    removeVideo(streamId);
                }
            });
        }

        @Override
        public void compatibilityCheckedError(String errorMessage) {
        }

        @Override
        public void videoPicture(final String userId, final BitmapWithKey bitmap, Boolean updatePresentation) {
            onUiThread(new Runnable() {
                public void run() {
                    showVideoPicture(userId, bitmap);
                }
            });
        }

        @Override
        public void conferenceRecordingStateUpdated(int state, int subState) {
        }

        @Override
        public void androidAppStopped() {
            onUiThread(new Runnable() {
                public void run() {
                    // finish runs through onUiThread, so it happens on the main thread.
                    finish();
                }
            });
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // The service's events (the UI calls run on the main thread)
    // ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onParticipantAdded(Bundle dataBundle) {
        // Any change of participants re-reads the whole list from the conference.
        handler.sendEmptyMessage(R.id.UserInsertUpdate);
    }

    /**
     * A participant who leaves closes its views.
     */
    @Override
    public void onParticipantLeave(Bundle dataBundle) {
        handler.sendEmptyMessage(R.id.UserInsertUpdate);
        // Both messages go to the same handler and are handled in order, so the list is updated
        // before the leaving user's views close.
        Message msg = Message.obtain(handler, R.id.CloseParticipantView);
        msg.obj = dataBundle.get("userId");
        handler.sendMessage(msg);
    }

    @Override
    public void onMergeUser(Bundle dataBundle) {
        handler.sendEmptyMessage(R.id.updateAudioconf);
    }

    @Override
    public void onPairingCodeUpdated(Bundle dataBundle) {
        handler.sendEmptyMessage(R.id.UserInsertUpdate);
    }

    @Override
    public void onUserUpdated(Bundle dataBundle) {
        handler.sendEmptyMessage(R.id.UserInsertUpdate);
        // For my own update, the name and the menu refresh here at once, without going through the
        // handler.
        String userId = (String) dataBundle.get("userId");
        if (userId != null && ANWConference.getInstance().isMe(userId)) {
            updateUserName(ANWConference.getInstance().getUserName(userId, this));
            updateActionbar();
        }
    }

    /**
     * A new role re-sorts the list; mine also changes my rights.
     */
    @Override
    public void onUserPropertyChange(Bundle dataBundle) {
        // == is enough, because each enum constant is a single instance.
        if (dataBundle.get("property") == ANWUserController.UserProperty.USER_ROLE) {
            Message msg = Message.obtain(handler, R.id.UserRoleUpdated);
            msg.obj = dataBundle.get("userId");
            handler.sendMessage(msg);
        } else {
            handler.sendEmptyMessage(R.id.UserInsertUpdate);
        }
    }

    @Override
    public void onConferenceMuteUpdated(Bundle dataBundle) {
        handler.sendEmptyMessage(R.id.updateAudioconf);
    }

    @Override
    public void onConferenceOnHoldUpdated(Bundle dataBundle) {
        handler.sendEmptyMessage(R.id.updateAudioconf);
    }

    /**
     * The conference is over for me: the screen goes.
     */
    @Override
    public void onConnectionStateDisconnectedOnEnd(Bundle dataBundle) {
        // finish is called directly, not through the handler.
        finish();
    }

    /**
     * The service's messages: the connection is lost (the stream waits for it), or I was
     * disconnected while away.
     */
    @Override
    public void onPopupDisplayGlobalMessage(Bundle dataBundle) {
        // getInt gives 0 when the key is missing; every message type except the two below is
        // ignored.
        switch (ANWPopupController.MessageType.getMessageTypeFromValue(dataBundle.getInt("messageType"))) {
            case MESSAGETYPE_CONNECTION_LOST:
                Toast.makeText(this, R.string.vision_dialog_lost_connection, Toast.LENGTH_LONG).show();
                break;
            case MESSAGETYPE_GOT_DISCONNECTED:
                Toast.makeText(this, R.string.vision_dialog_disconnected_message, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * The PreCall variants also receive the service; this screen acts on none of them.
     */
    @Override
    public void onPopupDisplayGlobalMessagePreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onPopupCloseGlobalMessage(Bundle dataBundle) {
    }

    @Override
    public void onPopupCloseGlobalMessagePreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onPopupCallbackGlobalPopup(Bundle dataBundle) {
    }

    @Override
    public void onPopupCallbackGlobalPopupPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onConferenceCreated(Bundle dataBundle) {
    }

    @Override
    public void onConferenceCreatedPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onConferenceOnHoldUpdatedPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onConferenceMuteUpdatedPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onConferenceLockUpdated(Bundle dataBundle) {
    }

    @Override
    public void onConferenceLockUpdatedPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onConferenceRecordingUpdated(Bundle dataBundle) {
    }

    @Override
    public void onConferenceRecordingUpdatedPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onPairingCodeUpdatedPreCall(MainService service, Bundle dataBundle) {
    }

    /**
     * The conference's title (sT), under the screen's title.
     */
    @Override
    public void onConferenceOnPropertyChange(Bundle dataBundle) {
        // getActionBar is null when the theme has no action bar; the bundle is not read, and the
        // title always comes from the conference.
        if (getActionBar() != null) {
            getActionBar().setSubtitle(ANWConference.getInstance().getMeetingTitle());
        }
    }

    @Override
    public void onConferenceOnPropertyChangePreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onParticipantAddedPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onParticipantLeavePreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onMergeUserPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onUserUpdatedPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onUserPropertyChangePreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateOnConnected(Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateOnConnectedPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateOnLostConnection(Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateOnLostConnectionPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateOnResumedConnection(Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateOnResumedConnectionPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateDisconnectedOnBegin(Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateDisconnectedOnBeginPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onConnectionStateDisconnectedOnEndPreCall(MainService service, Bundle dataBundle) {
    }
}
