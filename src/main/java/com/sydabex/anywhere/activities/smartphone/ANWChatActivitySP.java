/*
 * Shows one conference chat and lets the user type and send messages in it. The chat can be the
 * public chat, a chat to moderators, a chat to presenters, or a private chat with one user.
 * onCreate reads the intent extras, gets the matching ANWChat from ANWConference and fills the
 * list through ANWChatAdapter. It then registers an orders listener with ANWController and the
 * activity itself with MainServiceController; onDestroy removes both. Listener callbacks become
 * Message codes posted to ANWChatActivityHandlerGUI, which was created on the UI thread and runs
 * updateModelMessage, updateUserInfo, navigation refreshes or closing there. Sending goes through
 * sendMessage, which checks the ANWChatUtil permission for the chat kind before calling the
 * controller.
 */
package com.sydabex.anywhere.activities.smartphone;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.ANWChatAdapter;
import com.sydabex.anywhere.activities.ANWPopupActivity;
import com.sydabex.anywhere.controllers.ANWAppShareController;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWOrdersListener;
import com.sydabex.anywhere.controllers.ANWUserController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWChatRights;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IAppShareListener;
import com.sydabex.anywhere.service.eventListeners.IConferenceListener;
import com.sydabex.anywhere.service.eventListeners.IConnectionStateListener;
import com.sydabex.anywhere.service.eventListeners.IUserListener;
import com.sydabex.anywhere.util.ANWChatUtil;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.util.ANWDebug;

/**
 * Implements the user, conference, app-share and connection-state listener interfaces so
 * MainServiceController can call it directly once registered. It also implements
 * View.OnClickListener for the two floating buttons.
 */
public class ANWChatActivitySP extends ActivityBase
        implements IUserListener, IConferenceListener, IAppShareListener, IConnectionStateListener,
        View.OnClickListener {
    /**
     * Intent extra keys read in onCreate: the chat partner's user id, whose emptiness selects the
     * public chat, and the moderator and presenter flags. The two recipient ids are passed
     * straight to ANWConference.getChat.
     */
    public static final String EXTRA_USER_CHAT = "EUC";
    public static final String EXTRA_CHAT_TO_MODERATORS = "ECTM";
    public static final String EXTRA_CHAT_TO_PRESENTERS = "ECTP";
    public static final String EXTRA_RECIPIENT_ID = "ERID";
    public static final String EXTRA_RECIPIENT2_ID = "ER2ID";
    private static final String TAG = "ANWChatActivitySP";
    /**
     * Feeds chat_message_list; updateModelMessage refills it from chat.getMessages() each time the
     * chat changes.
     */
    private ANWChatAdapter adapter;
    /**
     * Null until onCreate reaches its creation. Every listener callback that must touch views
     * posts to it instead of changing views directly. onUserPropertyChange checks it for null
     * before use.
     */
    private ANWChatActivityHandlerGUI handler;
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private ANWChatActivityOrdersListener listener;
    /**
     * Resolved once in onCreate. Its user id and moderator/presenter flags decide the title, the
     * send permission, the message filter and when the screen closes.
     */
    private ANWChat chat;
    private int dialFromAnotherPhone = 654987;

    /*---------------------------------
     *     CREATE
     *•••••••••••••••••••••••••••••••*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup is in one try block; an exception at any step is logged and the activity
        // keeps whatever was built before it.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.chat_sp);
            ANWConference conference = ANWConference.getInstance();
            ANWController controller = ANWController.getInstance();
            String userId = getIntent().getExtras().getString(EXTRA_USER_CHAT);
            boolean chatToModerators = getIntent().getExtras().getBoolean(EXTRA_CHAT_TO_MODERATORS, false);
            boolean chatToPresenters = getIntent().getExtras().getBoolean(EXTRA_CHAT_TO_PRESENTERS, false);
            String recipientUserId = getIntent().getExtras().getString(EXTRA_RECIPIENT_ID);
            String recipientUserId2 = getIntent().getExtras().getString(EXTRA_RECIPIENT2_ID);
            this.adapter = new ANWChatAdapter(this);

            this.chat = conference.getChat(userId, recipientUserId, recipientUserId2, !Utils.isEmpty(userId), chatToModerators,
                    chatToPresenters);
            // updateUserInfo sets up the input panel for the chat's permissions and already calls
            // updateModelMessage itself, so the next line reloads the list a second time.
            updateUserInfo();
            updateModelMessage();
            ListView list = findViewById(R.id.chat_message_list);
            list.setAdapter(this.adapter);

            // Created on the UI thread, so handleMessage always runs there whatever thread posts
            // to it. It must exist before the listeners are registered, because their callbacks
            // post to it.
            handler = new ANWChatActivityHandlerGUI();
            listener = new ANWChatActivityOrdersListener();
            // Registered after chat and handler are set, since chatNewMessage and the other
            // callbacks dereference both.
            controller.addOrdersListener(listener);// Listener de ordenes de mobilecontroller
            MainServiceController.getInstance().addServiceListener(this);// Listener de ordenes de mobilecontroller al servicio

            findViewById(R.id.floating_sharing).setOnClickListener(this);
            findViewById(R.id.floating_video).setOnClickListener(this);

            // Keeps the screen on for as long as this chat window is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            String title;
            // Same order of checks as updateUserInfo: an empty user id gives the public title,
            // then the moderator flag, then the presenter flag. Otherwise the partner's display
            // name is used, e.g. a chat whose id is that of a user called Anna gets the title
            // Anna.
            if (this.chat.getUserID().equals("")) {
                title = getString(R.string.chat_list_public_chat);
            } else if (this.chat.isToModerators()) {
                title = getString(R.string.chat_list_title_to_moderators);
            } else if (this.chat.isToPresenters()) {
                title = getString(R.string.chat_list_title_to_presenters);
            } else {
                title = conference.getUserName(this.chat.getUserID(), getApplicationContext());
            }


            // Shows the up arrow (handled as finish in onOptionsItemSelected) and the chat title,
            // with no home icon or logo. getActionBar returns null when the theme has no action
            // bar, so that case is only logged.
            ActionBar bar = getActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setDisplayShowHomeEnabled(false);
                bar.setDisplayShowTitleEnabled(true);
                bar.setTitle(title);
                bar.setDisplayUseLogoEnabled(false);
            } else {
                ANWDebug.log(TAG, "ActionBar is null");
            }

            //chat with someone not connected (some user disconnected, conference finished)
            if (!ANWConference.getInstance().userExists(this.chat.getUserID()) && !this.chat.getUserID()
                    .equals("") && !this.chat.getUserID().equals("-1") && !this.chat.getUserID().equals("-2")) {
                findViewById(R.id.chat_panel_send_button).setVisibility(View.GONE);
                findViewById(R.id.chat_panel_edit_message).setVisibility(View.GONE);
            }

            final View activityView = findViewById(R.id.activity_chat_sp);
            // Detects the soft keyboard from layout changes and scrolls to the newest message so
            // it isn't hidden behind the keyboard.
            activityView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Height taken from the window by the keyboard. Example: root 1920 px,
                    // activity 1100 px gives a difference of 820, which is above 1920/3 = 640, so
                    // the keyboard counts as open.
                    int heightDiff = activityView.getRootView().getHeight() - activityView.getHeight();
                    if (heightDiff > activityView.getRootView().getHeight() / 3) {
                        // if more than one-third of the screen size, it is considered a keyboard.

                        final ListView chatList = findViewById(R.id.chat_message_list);

                        // Posted so the scroll runs after the current layout pass has resized the
                        // list.
                        chatList.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // getCount() is one past the last index, which scrolls to the
                                    // very bottom of the list.
                                    chatList.smoothScrollToPosition(chatList.getCount());
                                } catch (Exception e) {
                                    ANWDebug.log(TAG, e);
                                }
                            }
                        });

                    }
                }
            });

        } catch (Exception e) {
            ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // The dial item from the shared menu is hidden every time the menu is prepared, so it
            // never shows on this screen.
            menu.findItem(R.id.top_bar_item_dial).setVisible(false);
            // Asks the handler to rebuild the navigation menu through
            // ANWConference.updateNavigationMenu. If onCreate failed before creating the handler,
            // the resulting exception is caught and logged here.
            handler.sendEmptyMessage(R.id.updateNavigation);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        super.onPrepareOptionsMenu(menu);
        // Returns true in every case, including after an exception, so the menu is always allowed
        // to be displayed.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the same menu resource used by the main activity; onPrepareOptionsMenu then
        // adjusts it.
        getMenuInflater().inflate(R.menu.mainactivity_sp, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        try {
            // Only moderators and presenters may open the menu. Returning false, also when an
            // exception is thrown, stops it from opening for everyone else.
            return ANWConference.getInstance().userIsModerator() || ANWConference.getInstance().userIsPresenter();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Only the up arrow is acted on, by closing this screen. Every other item is reported
            // as handled (true) without doing anything.
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**************************************************************************************
     **************************************************************************************/

    /*---------------------------------
     *     DESTROY
     *•••••••••••••••••••••••••••••••*/

    @Override
    protected void onDestroy() {
        // Unregisters both listeners so the singleton controllers stop calling into this destroyed
        // activity and its handler.
        super.onDestroy();
        MainServiceController.getInstance().removeServiceListener(this);
        ANWController.getInstance().removeOrdersListener(this.listener);
    }
    /**************************************************************************************
     **************************************************************************************/

    /***************
     * Handle dialogs
     ***************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Result of the confirm-exit popup started by askForExit with the same request code.
            // The popup reports its choice in the intent action: "1" disconnects everyone, any
            // other value only this user.
            if (requestCode == R.id.dialog_confirm_exit && resultCode == Activity.RESULT_OK) {
                boolean disconnectAll = data.getAction().equals("1");
                disconnectUser(disconnectAll);
            } else {
                // Any other request is left to the base class.
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }
    /**************************************************************************************
     **************************************************************************************/

    /*---------------------------------
     *     UPDATE VIEW
     *•••••••••••••••••••••••••••••••*/

    private void updateUserInfo() {
        // Enables or disables the input panel according to the chat kind and the current rights in
        // ANWChatUtil, then reloads the messages. It runs from onCreate and again on
        // UserInsertUpdate and UserRoleUpdated, because roles and rights can change while the chat
        // is open.
        try {
            final EditText editText = findViewById(R.id.chat_panel_edit_message);
            final ListView chatList = findViewById(R.id.chat_message_list);
            Button btnSend = findViewById(R.id.chat_panel_send_button);

            boolean isPublicChat = "".equals(this.chat.getUserID());
            boolean allowed = true;
            // A chat to moderators or presenters also has a non-empty user id, so those flags are
            // only checked after the public case is excluded.
            if (this.chat.getUserID().equals("")) {
                allowed = ANWChatUtil.PublicChatAllowed();
            } else {
                if (this.chat.isToModerators()) {
                    allowed = ANWChatUtil.ChatToModAllowed();
                } else if (this.chat.isToPresenters()) {
                    allowed = ANWChatUtil.ChatToPreAllowed();
                } else {
                    allowed = ANWChatUtil.PrivateChatAllowed();
                }
            }
            if (!allowed) {
                if (editText != null) {
                    int id;
                    // The hint tells the user why the panel is disabled, using the same message
                    // that sendMessage shows for that chat kind.
                    if (isPublicChat) {
                        id = R.string.chat_panel_publicchatnotallowed;
                    } else if (this.chat.isToModerators()) {
                        id = R.string.chat_panel_privatechat_toMod_notallowed;
                    } else if (this.chat.isToPresenters()) {
                        id = R.string.chat_panel_privatechat_toPre_notallowed;
                    } else {
                        id = R.string.chat_panel_privatechatnotallowed;
                    }
                    editText.setHint(id);
                    // Drops any draft typed while sending was still allowed, so it cannot be sent
                    // after rights are withdrawn.
                    editText.getEditableText().clear();
                    editText.setEnabled(false);
                    if (btnSend != null) {
                        btnSend.setEnabled(false);
                    }
                    btnSend.setVisibility(View.GONE);
                    // Keeps the keyboard hidden while there is nothing that can be typed.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

            } else {
                if (editText != null) {
                    editText.setHint(R.string.chat_panel_hint);
                }
                editText.setEnabled(true);
                if (btnSend != null) {
                    btnSend.setEnabled(true);
                }
                btnSend.setVisibility(View.VISIBLE);
                // Lets the keyboard's send key send the message as well as the send button. Empty
                // text sends nothing, but the action is still reported as handled so nothing else
                // processes it. A new listener replaces the previous one on each call.
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            if (editText.getText().length() > 0) {
                                sendMessage();
                            }
                            handled = true;
                        }
                        return handled;
                    }
                });
            }

            // onCreate creates the adapter before calling this method, so this branch only runs if
            // the adapter is null.
            if (this.adapter == null) {
                this.adapter = new ANWChatAdapter(this);
                chatList.setAdapter(this.adapter);
            }
            this.updateModelMessage();

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Replaces the adapter's data with the chat's current message list and reattaches the adapter
     * to the list. A non-empty list is scrolled to the newest message with the keyboard hidden; an
     * empty one gets focus on the input field. For example, a chat with 0 messages opens ready to
     * type the first one.
     */
    private void updateModelMessage() {
        try {
            ListView chatList = findViewById(R.id.chat_message_list);
            this.adapter.updateMessageModel(this.chat.getMessages());
            // Reattaching the adapter makes the list rebuild its rows from the new data.
            chatList.setAdapter(this.adapter);
            if (chatList != null && chatList.getVisibility() == View.VISIBLE) {
                if (chatList.getCount() > 0) {
                    final ListView listChat = chatList;
                    // The scroll is posted so it runs after the list has laid out the rows just
                    // added.
                    chatList.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listChat.smoothScrollToPosition(listChat.getCount());
                            } catch (Exception e) {
                                ANWDebug.log(TAG, e);
                            }
                        }
                    });

                    // With messages to read, the keyboard stays hidden until the user taps the
                    // input field.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                } else {
                    EditText textField = findViewById(R.id.chat_panel_edit_message);
                    textField.requestFocus();
                }
            }

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }
    /**************************************************************************************
     **************************************************************************************/

    /*---------------------------------
     *     EVENTS LISTENERS
     *•••••••••••••••••••••••••••••••*/

    @Override
    public void onClick(View v) {
        // The same click listener serves both floating buttons, told apart by view id.
        if (v.getId() == R.id.floating_sharing) {
            onClickFloatingSharing(v);
        } else if (v.getId() == R.id.floating_video) {
            onClickFloatingVideo(v);
        }
    }

    /**
     * Sends the current input text; the View argument is not used.
     */
    public final void onClickChatPanel(View v) {
        try {
            this.sendMessage();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    public final void onClickFloatingSharing(View v) {
        try {
            launchAppShare(true);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    public final void onClickFloatingVideo(View v) {
        try {
            this.launchVideoActivity();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Starts no activity itself. It clears the video notification, sets the controller's
     * video-panel flag and closes this chat screen.
     */
    protected void launchVideoActivity() {
        try {
            ANWConference.getInstance().setVideoNotification(false);
            ANWDebug.log(TAG, "Launch Video Activity");
            ANWController.getInstance().setisVideoPanel(true);
            finish();

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Sends only non-empty text. Each chat kind re-checks its ANWChatUtil permission at send time,
     * because rights may have changed since updateUserInfo set up the panel. When sending is
     * refused, the matching not-allowed message is shown.
     */
    private void sendMessage() {
        try {
            ANWController controller = ANWController.getInstance();
            EditText textField = findViewById(R.id.chat_panel_edit_message);
            String mess = textField.getText().toString();

            if (textField.getText().length() > 0) {
                switch (this.chat.getchatType()) {
                    // Public messages carry only the text. Every private kind also passes the
                    // partner id and the moderator and presenter flags, so the controller can tell
                    // the three private kinds apart.
                    case PublicChat:
                        if (ANWChatUtil.PublicChatAllowed()) {
                            controller.sendAction_sendChatPublic(mess);
                        } else {
                            controller.showMessage(this, R.string.chat_panel_publicchatnotallowed);
                        }
                        break;
                    case ChattoModerator:
                        if (ANWChatUtil.ChatToModAllowed()) {
                            controller.sendAction_sendChatPrivate(this.chat.getUserID(), textField.getText().toString(),
                                    this.chat.isToModerators(), this.chat.isToPresenters());
                        } else {
                            controller.showMessage(this, R.string.chat_panel_privatechat_toMod_notallowed);
                        }
                        break;

                    case ChattoPresenter:
                        if (ANWChatUtil.ChatToPreAllowed()) {
                            controller.sendAction_sendChatPrivate(this.chat.getUserID(), textField.getText().toString(),
                                    this.chat.isToModerators(), this.chat.isToPresenters());
                        } else {
                            controller.showMessage(this, R.string.chat_panel_privatechat_toPre_notallowed);
                        }
                        break;
                    case ChattoSomeone:
                        if (ANWChatUtil.PrivateChatAllowed()) {
                            controller.sendAction_sendChatPrivate(this.chat.getUserID(), textField.getText().toString(),
                                    this.chat.isToModerators(), this.chat.isToPresenters());
                        } else {
                            controller.showMessage(this, R.string.chat_panel_privatechatnotallowed);
                        }
                        break;

                }
                // The field is cleared whether the message was sent or refused.
                textField.setText(R.string.empty_string);
                // Reloads the list and then redraws and scrolls it so the newest entry is visible.
                this.updateModelMessage();
                ListView listChat = findViewById(R.id.chat_message_list);
                if (listChat != null && listChat.getCount() > 0) {
                    listChat.invalidateViews();
                    listChat.smoothScrollToPosition(listChat.getCount());
                }
            }

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Closes the screen only when the user who left is this chat's partner. The public chat's id
     * is empty, so a departing user with a non-empty id never closes it.
     */
    public void closeParticipantView(String userId) {
        if (this.chat != null && this.chat.getUserID().equals(userId)) {
            this.finish();
        }
    }
    /**************************************************************************************
     **************************************************************************************/

	/*----------------------------------
     *     UTIL
     *•••••••••••••••••••••••••••••••*/

    private void askForExit() {
        // Opens the popup, telling it which dialog to show. Its answer comes back to
        // onActivityResult under the same request code.
        try {
            Intent intent = new Intent(this, ANWPopupActivity.class);
            intent.putExtra("EDI", R.id.dialog_confirm_exit);
            this.startActivityForResult(intent, R.id.dialog_confirm_exit);

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * "*" asks the controller to disconnect every user; otherwise only this user's own web user id
     * is disconnected. In both cases the chat screen then closes.
     */
    private void disconnectUser(boolean disconnectAll) {
        try {
            if (disconnectAll) {
                ANWController.getInstance().sendAction_userControlsDisconnect("*");
            } else {
                ANWController.getInstance()
                        .sendAction_userControlsDisconnect(ANWConferenceController.getInstance().getMyWebUserId());
            }
            finish();

        } catch (Exception e) {
            ANWDebug.log(TAG, e.toString());
        }
    }

    /**
     * Clears the sharing badge and refreshes the navigation menu, then opens the app-share screen.
     * The intent says whether the floating button launched it and whether app sharing is already
     * running.
     */
    protected void launchAppShare(boolean launchingFromFloating) {
        try {
            ANWDebug.log(TAG, "Show application sharing");
            ANWConference.getInstance().setSharingIconStatus(false);
            this.handler.sendEmptyMessage(R.id.updateNavigation);
            Intent intent = new Intent(getApplicationContext(), ANWAppShareActivitySP.class);
            intent.putExtra("ELTA", launchingFromFloating);
            intent.putExtra("EAPS", ANWAppShareController.getInstance().isRunning());
            this.startActivity(intent);

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Turns the sharing badge on or off and rebuilds the navigation menu so the change shows. It
     * is set to true on document annotations, slide changes and app-share start, and to false when
     * app sharing stops.
     */
    private void notifyWebMeeting(boolean notify) {
        try {
            ANWConference.getInstance().setSharingIconStatus(notify);
            this.handler.sendEmptyMessage(R.id.updateNavigation);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }
    /**************************************************************************************
     **************************************************************************************/

    /*---------------------------------
     *     INNER CLASSES
     *•••••••••••••••••••••••••••••••*/

    private class ANWChatActivityHandlerGUI extends Handler {
        /**
         * Runs on the UI thread every view change that the listener callbacks request, chosen by
         * message code. Two codes, CloseParticipantView and CloseActionsViews, lead to activity
         * methods; the CloseActionsViews one is empty here.
         */
        @Override
        public void handleMessage(Message msg) {
            // Both new and cleared messages come down to reloading the list from the chat model.
            if (msg.what == R.id.ChatMessagesUpdate || msg.what == R.id.clearChatMessages) {
                updateModelMessage();
            } else if (msg.what == R.id.UserInsertUpdate) {
                updateUserInfo();
            } else if (msg.what == R.id.DocumentSharingUpdated) {
                notifyWebMeeting(true);
            } else if (msg.what == R.id.CloseActionsViews) {
                closeActionsViews();
            } else if (msg.what == R.id.UserRoleUpdated) {
                // L'usuari ha canviat de rols;
                updateUserInfo();
            } else if (msg.what == R.id.CloseParticipantView) {

                // onParticipantLeavePreCall puts the departing user's id in obj. Without an id,
                // the no-argument closeParticipantView is called, which does nothing in this
                // activity.
                if (msg.obj != null) {
                    closeParticipantView((String) msg.obj);
                } else {
                    closeParticipantView();
                }
            } else if (msg.what == R.id.updateAudioconf) {
            } else if (msg.what == R.id.updateNavigation) {
                // Rebuilds the navigation menu for this activity, for example after the sharing
                // badge or video state changes.
                ANWConference.getInstance()
                        .updateNavigationMenu(ANWChatActivitySP.this, ANWConference.activityName.ANWChatActivitySP);
            }
        }
    }

    private class ANWChatActivityOrdersListener implements ANWOrdersListener {

        /**
         * Receives ANWController orders. Most of them need nothing on this screen; the rest post a
         * handler code, except androidAppStopped, which closes the chat at once.
         */
        @Override
        public void androidAppStopped() {
            finish();
        }

        @Override
        public void chatNewMessage(String userId, String mss, String userName, String imageId,
                                   boolean isPrivate, boolean toModerator, boolean toPresenter) {

            // Refreshes only when the message belongs to this window. That is a public message
            // while showing the public chat, a private message from the partner, any private
            // message while showing the public chat, or a moderator or presenter message in the
            // matching chat. Example: a private message from user 7 refreshes the chat with 7 but
            // not the chat with 9.
            if ((!isPrivate && Utils.isEmpty(chat.getUserID())) || (isPrivate && userId
                    .equals(chat.getUserID())) || (isPrivate && "".equals(chat.getUserID())) || (toModerator && chat
                    .isToModerators()) || (toPresenter && chat.isToPresenters())) {
                handler.sendEmptyMessage(R.id.ChatMessagesUpdate);
            }
        }

        @Override
        public void documentSharingAnnotationAdded(ANWAnnotation annotation, boolean updateDocument) {
            // A new annotation only turns on the sharing badge; the document itself is not shown
            // here.
            handler.sendEmptyMessage(R.id.DocumentSharingUpdated);
        }

        @Override
        public void documentSharingSlideChanged() {
            // Slide changes turn on the badge, except when the current slide is the welcome page.
            if (!ANWConference.getInstance().currentSlideIsTheWelcomePage()) {
                handler.sendEmptyMessage(R.id.DocumentSharingUpdated);
            }
        }

        @Override
        public void chatClearMessages() {
            // The cleared messages are read back from the chat model by updateModelMessage.
            handler.sendEmptyMessage(R.id.clearChatMessages);
        }

        @Override
        public void chatPrivate(String userId, String userName, String imageId, boolean toModerators,
                                boolean toPresenters) {
        }

        @Override
        public void cameraPreviewCallback(Bitmap b) {
        }

        @Override
        public void closeActionsViews() {
            // Forwards to the handler, which calls the activity's closeActionsViews.
            handler.sendEmptyMessage(R.id.CloseActionsViews);
        }

        @Override
        public void conferenceRecordingStateUpdated(int recordingState, int errorId) {
        }

        @Override
        public void conferenceRightsUpdated(ANWChatRights myRights, int userId, boolean isMe) {
            // Any rights change, whoever it concerns, re-runs updateUserInfo so the panel follows
            // the new chat permissions.
            Message msg = Message.obtain(handler, R.id.UserRoleUpdated);
            handler.sendMessage(msg);
        }

        @Override
        public void loginResultBadCredentials() {
        }

        @Override
        public void loginResultConferenceNotOpened() {
        }

        @Override
        public void loginResultConnectionProblem() {
        }

        @Override
        public void requestFinish(boolean requestIsCorrect) {
        }

        @Override
        public void requestProgress(int actual, int total, boolean completed) {
        }


        @Override
        public void getNextScriptSet() {
        }

        @Override
        public void closeOpenedItems() {
        }

        @Override
        public void videoPicture(String userName, ImageController.BitmapWithKey bmpW, Boolean mine) {
        }

        @Override
        public void compatibilityCheckedError(String errorMessage) {
        }

        @Override
        public void showJoinCall() {
        }

        @Override
        public void showRecording() {
        }

        @Override
        public void documentSharingAnnotationDeleted(String instanceId, String annotationId) {
        }

        @Override
        public void documentSharingThumbnailAdded() {
        }

        @Override
        public void documentSharingThumbnailUpdated() {
        }

        @Override
        public void videoStart(String UserId, String displayName, String realName, String documentId,
                               String documentName, String typeName, String domain, String url, String onlinePath, String controls,
                               String billboardTitle) {
            // Video start, pause and stop only change what the navigation menu shows.
            Message msg = Message.obtain(handler, R.id.updateNavigation);
            handler.sendMessage(msg);
        }

        @Override
        public void videoPause(String UserId) {
            Message msg = Message.obtain(handler, R.id.updateNavigation);
            handler.sendMessage(msg);
        }

        @Override
        public void videoStopped(String UserId) {
            Message msg = Message.obtain(handler, R.id.updateNavigation);
            handler.sendMessage(msg);
        }

        @Override
        public void voipStart(String userId, String name, String address, String conferenceId, String voipID) {
        }

        @Override
        public void voipDisconnected() {
        }
    }
    /**************************************************************************************
     **************************************************************************************/

    @Override
    public void onConferenceCreated(Bundle b) {
    }

    @Override
    public void onConferenceOnPropertyChange(Bundle b) {
    }

    @Override
    public void onConferenceLockUpdated(Bundle b) {
    }

    @Override
    public void onConferenceMuteUpdated(Bundle b) {
    }

    @Override
    public void onConferenceOnHoldUpdated(Bundle b) {
    }

    @Override
    public void onConferenceRecordingUpdated(Bundle b) {
    }

    @Override
    public void onPairingCodeUpdated(Bundle b) {
    }

    /**
     * Refreshes the panel only when the conference keeps a users list and the updated user is this
     * chat's partner, for example when that partner reconnects.
     */
    @Override
    public void onUserUpdated(Bundle b) {
        ANWController controller = ANWController.getInstance();
        ANWConference conference = ANWConference.getInstance();
        String userID = (String) b.get("userId");
        ANWUser user = (ANWUser) ANWConferenceController.getInstance().getConference().getUserById(userID);
        if (conference.withUsersList()) {
            if (userID.equals(this.chat.getUserID())) {
                this.handler.sendEmptyMessage(R.id.UserInsertUpdate);
            }
        }
    }

    @Override
    public void onParticipantAdded(Bundle b) {
    }

    @Override
    public void onParticipantLeave(Bundle b) {
    }

    @Override
    public void onUserPropertyChange(Bundle mBundle) {
        // Only role changes are acted on, and only for the local user, because the send
        // permissions depend on this user's own role.
        ANWUserController.UserProperty property = (ANWUserController.UserProperty) mBundle.get("property");
        String userID = (String) mBundle.get("userId");

        switch (property) {
            case USER_ROLE: {
                ANWUser user =
                        (ANWUser) ANWConferenceController.getInstance().getConference().getUserById(userID);
                if (user.isMe()) {
                    if (this.handler != null) {
                        Message msg = Message.obtain(this.handler, R.id.UserRoleUpdated);
                        // The new role travels in obj, but the handler's UserRoleUpdated branch
                        // re-reads permissions through updateUserInfo and does not read it.
                        msg.obj = user.getUserRole();
                        this.handler.sendMessage(msg);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onParticipantAddedPreCall(MainService mainService, Bundle b) {
    }

    @Override
    public void onUserPropertyChangePreCall(MainService mainService, Bundle b) {

    }

    /**
     * Posts the leaving user's id so the handler can close this chat if that user was the partner.
     */
    @Override
    public void onParticipantLeavePreCall(MainService mainService, Bundle b) {
        this.handler.sendEmptyMessage(R.id.updateAudioconf);
        String userId = (String) b.get("userId");
        // Message.obtain reuses a pooled Message targeted at the handler; obj carries the id read
        // by closeParticipantView.
        Message msg = Message.obtain(this.handler, R.id.CloseParticipantView);
        msg.obj = userId;
        this.handler.sendMessage(msg);
    }

    @Override
    public void onConferenceMuteUpdatedPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onConferenceLockUpdatedPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onConferenceOnPropertyChangePreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onConferenceCreatedPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onPairingCodeUpdatedPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onUserUpdatedPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onConferenceRecordingUpdatedPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onConferenceOnHoldUpdatedPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onConnectionStateDisconnectedOnBegin(Bundle b) {

    }

    @Override
    public void onAppShareStartedPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onAppShareStoppedPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onAppShareNewFramePreCall(MainService mainService, Bundle b, Object o) {

    }

    @Override
    public void onAppShareUpdateViewPreCall(MainService mainService, Bundle b, Object o) {

    }

    @Override
    public void onAppShareNewFrame(Bundle b) {

    }

    @Override
    public void onAppShareUpdateView(Bundle b) {

    }

    @Override
    public void onAppShareUpdateCursorOnlyPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onAppShareUpdateCursorOnly(Bundle b) {

    }

    @Override
    public void onAppShareNewCursorPositionPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onAppShareNewCursorPosition(Bundle b) {

    }

    @Override
    public void onConnectionStateDisconnectedOnEndPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onMergeUserPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onMergeUser(Bundle b) {

        // The merged user id is not used for now
        String userIdA = (String) b.get("userId");
        String userIdB = (String) b.get("mergedUserId");

        Message msg = Message.obtain(this.handler, R.id.updateAudioconf);
        msg.obj = userIdA;
        this.handler.sendMessage(msg);
    }

    @Override
    public void onConnectionStateOnConnectedPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onConnectionStateOnLostConnectionPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onConnectionStateDisconnectedOnEnd(Bundle b) {
    }

    /**
     * The chat closes as soon as a disconnection begins, without waiting for it to end.
     */
    @Override
    public void onConnectionStateDisconnectedOnBeginPreCall(MainService mainService, Bundle b) {
        this.finish();
    }

    @Override
    public void onConnectionStateOnConnected(Bundle b) {
    }

    @Override
    public void onConnectionStateOnLostConnection(Bundle b) {

    }

    @Override
    public void onConnectionStateOnResumedConnection(Bundle b) {

    }

    @Override
    public void onConnectionStateOnResumedConnectionPreCall(MainService mainService, Bundle b) {

    }

    @Override
    public void onAppShareStarted(Bundle b) {
        // App sharing started, so the sharing badge is shown and the navigation menu is refreshed.
        notifyWebMeeting(true);
    }

    @Override
    public void onAppShareStopped(Bundle b) {
        // App sharing stopped, so the sharing badge is cleared.
        notifyWebMeeting(false);
    }

    /**
     * Called by the handler for CloseParticipantView messages without a user id; this activity
     * does nothing in that case.
     */
    public void closeParticipantView() {
    }

    /**
     * Called by the handler for CloseActionsViews; this activity has no action views to close.
     */
    public void closeActionsViews() {
    }
    /**************************************************************************************
     **************************************************************************************/
}
