/*
 * Hosts the conference screen and reacts to service events. onCreate builds the fragments on first
 * creation, wires the chat button and drawer entries, registers the activity as a service listener
 * and hands itself to MainPresenter before starting the presenter. Most behaviour arrives through
 * listener callbacks, each reading its values from a Bundle under keys such as messageType,
 * parameter, mode, idConversation and link; every PreCall variant, which also receives the
 * service, is left empty. View methods post their work with runOnUiThread, and a global-layout
 * observer tracks the soft keyboard for the chat fragment.
 */
package com.sydabex.vision.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.activities.FragmentActivityBase;
import com.sydabex.vision.activities.fragments.chat.ChatFragment;
import com.sydabex.vision.activities.fragments.dialogs.AudioSettingsDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.DialInDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.DialOutDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.ExitConferenceDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.InviteByPhoneDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.OptionsDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.PairingCodeDialogFragment;
import com.sydabex.vision.activities.fragments.mainActivity.BottomBarFragment;
import com.sydabex.vision.activities.fragments.mainActivity.LogoFragment;
import com.sydabex.vision.activities.fragments.mainActivity.MeetingHeaderFragment;
import com.sydabex.vision.activities.fragments.mainActivity.ParticipantsListFragment;
import com.sydabex.vision.activities.fragments.mainActivity.TopBarFragment;
import com.sydabex.vision.activities.fragments.toast.ToastFragment;
import com.sydabex.vision.components.ConnectionLostDialogFragment;
import com.sydabex.vision.components.MessageDialogFragment;
import com.sydabex.vision.components.WaitLowConsumptionModeDialogFragment;
import com.sydabex.vision.components.button.ButtonBadge;
import com.sydabex.vision.components.shareview.AppShareView;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.VisionBackgroundController;
import com.sydabex.vision.controllers.VisionChatController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.controllers.VisionPopupController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.controllers.VisionTelephonyController;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.models.chat.VisionConversation;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IAppShareListener;
import com.sydabex.vision.service.eventListeners.IConnectionStateListener;
import com.sydabex.vision.service.eventListeners.IInvitationListener;
import com.sydabex.vision.service.eventListeners.IMainActivityListener;
import com.sydabex.vision.service.eventListeners.IPopupListener;
import com.sydabex.vision.service.eventListeners.IVisionConferenceListener;

/**
 * The conference screen: the top bar (title, headline, exit), my header (name, role, mute, video, the
 * drawer, the participants list), the stage (the active speaker, or the screen a presenter shares),
 * the participants list, the toasts and the chat; the drawer opens the dialogs (options, audio,
 * dial-in, call me, invite by phone, pairing code) and holds the moderator's tools. It starts the
 * conference's session helpers (background manager, telephony), shows the popups that the popup
 * controller raises and acts on their answer (the privacy popup while a phone call lasts), sends
 * the invitation link with the system's share sheet, and closes when the disconnection ends.
 */
public class MainActivity extends FragmentActivityBase implements MainContract.View, IConnectionStateListener, IPopupListener,
        IMainActivityListener, IAppShareListener, IVisionConferenceListener, IInvitationListener {

    /**
     * Told when the soft keyboard shows or hides (the chat keeps its last line in sight).
     */
    public interface KeyboardListener {
        /**
         * height is the screen height minus the bottom of the window's visible frame, in the same
         * units as the view heights.
         */
        void onShowKeyboard(int height);

        void onHideKeyboard();
    }

    /**
     * Assigned only through setPresenter; onCreate depends on it being set before it calls start.
     */
    private MainContract.Presenter mPresenter;
    private TextView mActiveSpeaker;
    private View mWaitingForModerator;
    /**
     * Disposed in onDestroy; it starts and stops with the app-share callbacks.
     */
    private AppShareView mAppShareView;
    private ButtonBadge mChatButton;
    /**
     * Last keyboard state reported, so the chat is told only on a change; it starts false, so a
     * first layout with no keyboard sends nothing.
     */
    private boolean mKeyboardShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vision_main_activity);
        mActiveSpeaker = (TextView) findViewById(R.id.vision_main_active_speaker);
        mWaitingForModerator = findViewById(R.id.vision_main_waiting_for_moderator);
        mAppShareView = (AppShareView) findViewById(R.id.vision_main_appshare_view);

        // After a recreation the fragment manager restores these fragments itself, so adding them
        // again would stack duplicates in the same containers.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.vision_main_top_bar, new TopBarFragment())
                    .add(R.id.vision_main_meeting_header, new MeetingHeaderFragment())
                    .add(R.id.vision_main_logo, new LogoFragment())
                    .add(R.id.vision_main_participants, new ParticipantsListFragment())
                    .add(R.id.vision_main_toast, new ToastFragment())
                    .add(R.id.vision_main_bottom_bar, new BottomBarFragment())
                    .commit();
        }

        mChatButton = (ButtonBadge) findViewById(R.id.vision_main_chat_button);
        mChatButton.setBackgroundButton(getResources().getDrawable(R.drawable.drawable_circle_primary_color, null));
        mChatButton.setIconButton(getResources().getDrawable(R.drawable.vision_mobile_11_chat_red, null));
        mChatButton.setBadgeBackground(getResources().getDrawable(R.drawable.drawable_circle_white, null));
        mChatButton.setBadgeTextColor(getResources().getColor(R.color.primaryColor, null));
        // Opens the public conversation through MainActivityController rather than by adding the
        // chat fragment directly.
        mChatButton.setOnClickListener(v -> MainActivityController.getInstance().askOpenChat(this, VisionConversation.DefaultConversation.ID_PUBLIC_CHAT.getId()));
        // The button shows the unread count; onDestroy clears this so the controller stops holding
        // the finished activity.
        VisionChatController.getInstance(this).setBadgeListener(mChatButton);

        // Each of the six entries closes the drawer before opening its dialog.
        setDrawerEntry(R.id.vision_main_drawer_options, OptionsDialogFragment.class);
        setDrawerEntry(R.id.vision_main_drawer_audio, AudioSettingsDialogFragment.class);
        setDrawerEntry(R.id.vision_main_drawer_dial_in, DialInDialogFragment.class);
        setDrawerEntry(R.id.vision_main_drawer_dial_out, DialOutDialogFragment.class);
        setDrawerEntry(R.id.vision_main_drawer_invite, InviteByPhoneDialogFragment.class);
        setDrawerEntry(R.id.vision_main_drawer_pairing, PairingCodeDialogFragment.class);

        final View root = findViewById(R.id.vision_main_activity_drawer);
        // The listener fires on every layout pass; onLayoutHeightChanged ignores passes that do
        // not change the keyboard state.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutHeightChanged(root));

        MainActivityController.getInstance().initialize();
        MainServiceController.getInstance().addServiceListener(this);
        // mPresenter is only assigned in setPresenter, so setView must hand the presenter back
        // through it before the next line calls start.
        MainPresenter.getInstance().setView(this);
        mPresenter.start();
        // A null name clears the label when nobody is speaking yet.
        updateActiveSpeaker(mPresenter.activeSpeakerNow() ? mPresenter.getActiveSpeakerName() : null);
        // This only hides the indicator; while the conference still waits for a moderator it stays
        // as the layout leaves it.
        if (!VisionConferenceController.getInstance().getConference().isWaitingForModerator())
            hideWaitingForModeratorIndicator();

        VisionBackgroundController.getInstance().startBackgroundManager(false);
        VisionTelephonyController.getInstance().initializeTelephonyManager();
    }

    /**
     * The screen leaves the foreground: the background manager sees whether the app went with it,
     * while the conference goes on (not once it is left).
     */
    @Override
    protected void onStop() {
        super.onStop();
        VisionConnectionController connection = VisionConnectionController.getInstance();
        // Only while a conference is up and no disconnection is under way; once leaving has
        // started, the background manager is not started again.
        if (connection.isConnected() && !connection.getDisconnectingIsInProgress())
            VisionBackgroundController.getInstance().startBackgroundManager(false);
    }

    @Override
    protected void onDestroy() {
        // Removed first so that no service event reaches the activity while its views are being
        // torn down.
        MainServiceController.getInstance().removeServiceListener(this);
        VisionChatController.getInstance(this).setBadgeListener(null);
        mAppShareView.dispose();
        super.onDestroy();
    }

    /**
     * A drawer entry closes the drawer and opens its dialog.
     */
    private void setDrawerEntry(int entryId, final Class<? extends DialogFragmentBase> dialogClass) {
        // The drawer is looked up on each click, and the click closes the left drawer before the
        // dialog opens.
        findViewById(entryId).setOnClickListener(v -> {
            ((DrawerLayout) findViewById(R.id.vision_main_activity_drawer)).closeDrawer(Gravity.LEFT);
            showDialogFragment(dialogClass);
        });
    }

    /**
     * The window's visible part shrinks by more than a quarter of the screen while the soft
     * keyboard shows; the chat is told when that changes.
     */
    private void onLayoutHeightChanged(View root) {
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int screenHeight = root.getRootView().getHeight();
        // Example: a root view 2000 high with a visible frame ending at 1200 gives 800, over the
        // 500 threshold, so the keyboard counts as shown; a frame ending at 1900 gives 100 and
        // counts as hidden.
        int keyboardHeight = screenHeight - visible.bottom;
        boolean shown = keyboardHeight > screenHeight / 4;
        if (shown == mKeyboardShown) return;
        // Updated even when no chat fragment is present, so opening the chat later does not replay
        // an old change.
        mKeyboardShown = shown;
        Fragment chat = getSupportFragmentManager().findFragmentById(R.id.vision_main_chat);
        // False for a null fragment or one that does not implement the listener, so nothing is
        // sent then.
        if (chat instanceof KeyboardListener) {
            if (shown) ((KeyboardListener) chat).onShowKeyboard(keyboardHeight);
            else ((KeyboardListener) chat).onHideKeyboard();
        }
    }

    private void leaveConference() {
        // The connected and not-connected cases call different disconnect overloads; the second
        // adds a true argument.
        if (VisionConnectionController.getInstance().isConnected())
            VisionConnectionController.getInstance().disconnect(false);
        else
            VisionConnectionController.getInstance().disconnect(false, true);
    }

    // MainContract.View

    @Override
    public void setPresenter(MainContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void hideWaitingForModeratorIndicator() {
        // Safe to call from any thread: the change is posted to the UI thread.
        runOnUiThread(() -> mWaitingForModerator.setVisibility(View.GONE));
    }

    /**
     * @param userName who speaks, or null when nobody does
     */
    @Override
    public void updateActiveSpeaker(final String userName) {
        // Posted to the UI thread like the other view methods; null shows as an empty label.
        runOnUiThread(() -> mActiveSpeaker.setText(userName == null ? "" : userName));
    }

    // IPopupListener

    @Override
    public void onPopupDisplayGlobalMessage(Bundle b) {
        // The message type arrives as an int and the optional text as "parameter"; the popup is
        // built against this activity.
        VisionPopupController.getInstance().createPopupMessage(this,
                VisionPopupController.MessageType.getMessageTypeFromValue(b.getInt("messageType")), b.getString("parameter"));
    }

    /**
     * Like every PreCall method on this screen, left empty: the screen acts only on the callbacks
     * that take the bundle alone.
     */
    @Override
    public void onPopupDisplayGlobalMessagePreCall(MainService service, Bundle b) {
    }

    @Override
    public void onPopupCloseGlobalMessage(Bundle b) {
        Class<? extends DialogFragmentBase> dialogClass;
        // Lost-connection and low-consumption popups have their own dialog classes; every other
        // type is a generic MessageDialogFragment.
        switch (VisionPopupController.MessageType.getMessageTypeFromValue(b.getInt("messageType"))) {
            case MESSAGETYPE_CONNECTION_LOST:
                dialogClass = ConnectionLostDialogFragment.class;
                break;
            case MESSAGETYPE_WAIT_LOW_CONSUMPTION:
                dialogClass = WaitLowConsumptionModeDialogFragment.class;
                break;
            default:
                dialogClass = MessageDialogFragment.class;
                break;
        }
        DialogFragmentBase dialog = getDialog(dialogClass);
        // getDialog gives null when no such dialog is shown; dismissAllowingStateLoss still works
        // after the state has been saved.
        if (dialog != null) dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onPopupCloseGlobalMessagePreCall(MainService service, Bundle b) {
    }

    /**
     * The OK of a popup: disconnect the participant, or leave the conference that was lost or that
     * a phone call interrupts.
     */
    @Override
    public void onPopupCallbackGlobalPopup(Bundle b) {
        switch (VisionPopupController.MessageType.getMessageTypeFromValue(b.getInt("messageType"))) {
            case MESSAGETYPE_KICK_USER_CONFIRMATION:
                // "parameter" carries the participant to disconnect.
                VisionServerCommandsHelper.disconnectUser(b.getString("parameter"));
                break;
            case MESSAGETYPE_CONNECTION_LOST:
                // Its wait ends with it, so that a later lost connection shows its popup again
                VisionPopupController.getInstance().closeGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST);
            // MESSAGETYPE_CONNECTION_LOST falls through to here after closing its popup, so all
            // three types leave the conference.
            case MESSAGETYPE_HARD_PRIVACY_MODE:
            case MESSAGETYPE_WAIT_LOW_CONSUMPTION:
                leaveConference();
                break;
            case MESSAGETYPE_GOT_DISCONNECTED:
                // Only this screen closes; no disconnection is sent, since the session has already
                // ended.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPopupCallbackGlobalPopupPreCall(MainService service, Bundle b) {
    }

    // IConnectionStateListener

    /**
     * The screen stays while the session closes only to log in again after a lost connection, or
     * to show on the return the "got disconnected" popup of a disconnection while away, whose OK
     * closes it.
     */
    @Override
    public void onConnectionStateDisconnectedOnEnd(Bundle b) {
        // For example, a disposal with isLoggingOut while the call was up leaves isConnectionLost
        // true, so the screen stays for the new login; a plain exit finishes it.
        if (!WebRTCController.getInstance().isConnectionLost() && !VisionConnectionController.getInstance().wasKicked()) finish();
    }

    @Override
    public void onConnectionStateDisconnectedOnEndPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onConnectionStateDisconnectedOnBegin(Bundle b) {
    }

    @Override
    public void onConnectionStateDisconnectedOnBeginPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onConnectionStateOnLostConnection(Bundle b) {
    }

    @Override
    public void onConnectionStateOnLostConnectionPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onConnectionStateOnResumedConnection(Bundle b) {
        // Closes the lost-connection popup, if any, once the connection is back.
        VisionPopupController.getInstance().closeGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST);
    }

    @Override
    public void onConnectionStateOnResumedConnectionPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onConnectionStateOnConnected(Bundle b) {
    }

    @Override
    public void onConnectionStateOnConnectedPreCall(MainService service, Bundle b) {
    }

    // IMainActivityListener

    @Override
    public void onChangeModeCallback(Bundle b) {
        int mode = b.getInt("mode");
        // Stored on the controller so other code can read the current mode.
        MainActivityController.getInstance().currentModeInCarousel = mode;
        // Each container shows only for its own mode; any other mode value hides both.
        findViewById(R.id.vision_main_video_mode).setVisibility(mode == MainActivityController.MODE_VIDEO ? View.VISIBLE : View.GONE);
        findViewById(R.id.vision_main_appshare_mode).setVisibility(mode == MainActivityController.MODE_APPSHARE ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onChangeModeCallbackPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onChangeModeScrollCallback(Bundle b) {
    }

    @Override
    public void onChangeModeScrollCallbackPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onInitCameraErrorCallback(Bundle b) {
    }

    @Override
    public void onInitCameraErrorCallbackPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onMainActivityDialogOpened(Bundle b) {
    }

    @Override
    public void onMainActivityDialogOpenedPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onMainActivityDialogClosed(Bundle b) {
    }

    @Override
    public void onMainActivityDialogClosedPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onAskOpenCloseLowConsumptionConfirmCallback(Bundle b) {
    }

    @Override
    public void onAskOpenCloseLowConsumptionConfirmCallbackPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onAskCloseChatCallback(Bundle b) {
        Fragment chat = getSupportFragmentManager().findFragmentById(R.id.vision_main_chat);
        // The fragment is removed with state loss allowed, since this can arrive while the
        // activity is stopped.
        if (chat != null) getSupportFragmentManager().beginTransaction().remove(chat).commitAllowingStateLoss();
        findViewById(R.id.vision_main_chat).setVisibility(View.GONE);
        // The flag is reset even when no chat fragment was present.
        MainActivityController.getInstance().isPublicChatOpened = false;
    }

    @Override
    public void onAskCloseChatCallbackPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onAskOpenChatCallback(Bundle b) {
        ChatFragment chat = ChatFragment.newInstance();
        // The conversation is looked up by the id the event carries.
        chat.setConversation(VisionChatController.getInstance(this).getConversation(b.getString("idConversation")));
        // replace keeps a single chat fragment in the container even if one was already open.
        getSupportFragmentManager().beginTransaction().replace(R.id.vision_main_chat, chat).commitAllowingStateLoss();
        findViewById(R.id.vision_main_chat).setVisibility(View.VISIBLE);
        MainActivityController.getInstance().isPublicChatOpened = true;
    }

    @Override
    public void onAskOpenChatCallbackPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onAskDisconnectionCallback(Bundle b) {
        showDialogFragment(ExitConferenceDialogFragment.class);
    }

    @Override
    public void onAskDisconnectionCallbackPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onToggleParticipantsViewCallback(Bundle b) {
        View participants = findViewById(R.id.vision_main_participants);
        // Flips the list between visible and gone on each event.
        participants.setVisibility(participants.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onToggleParticipantsViewCallbackPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onLowConsumptionModeChanged(Bundle b) {
    }

    @Override
    public void onLowConsumptionModeChangedPreCall(MainService service, Bundle b) {
    }

    // IAppShareListener: the stage shows the shared screen while a presenter shares

    @Override
    public void onAppShareStarted(Bundle b) {
        mAppShareView.startAppShare();
        // The view starts before the mode switch, so the shared screen has begun when its
        // container is shown.
        MainActivityController.getInstance().changeMode(this, MainActivityController.MODE_APPSHARE);
    }

    @Override
    public void onAppShareStartedPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onAppShareStopped(Bundle b) {
        mAppShareView.stopAppShare();
        // The view stops before the mode switch back to the video stage.
        MainActivityController.getInstance().changeMode(this, MainActivityController.MODE_VIDEO);
    }

    @Override
    public void onAppShareStoppedPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onAppShareUpdateView(Bundle b) {
    }

    @Override
    public void onAppShareUpdateViewPreCall(MainService service, Bundle b, Object data) {
    }

    @Override
    public void onAppShareUpdateCursorOnly(Bundle b) {
    }

    @Override
    public void onAppShareUpdateCursorOnlyPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onAppShareNewCursorPosition(Bundle b) {
    }

    @Override
    public void onAppShareNewCursorPositionPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onAppShareNewFrame(Bundle b) {
    }

    @Override
    public void onAppShareNewFramePreCall(MainService service, Bundle b, Object frame) {
    }

    // IVisionConferenceListener: my video is private while a phone call lasts

    @Override
    public void onVisionConferenceStartHardPrivacyMode(Bundle b) {
        // Empty parameter: the privacy popup carries no text of its own.
        VisionPopupController.getInstance().createPopupMessage(this, VisionPopupController.MessageType.MESSAGETYPE_HARD_PRIVACY_MODE, "");
    }

    @Override
    public void onVisionConferenceStartHardPrivacyModePreCall(MainService service, Bundle b) {
    }

    @Override
    public void onVisionConferenceStopHardPrivacyMode(Bundle b) {
        // The popup goes when the privacy mode ends, even if it was never acknowledged.
        VisionPopupController.getInstance().closeGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_HARD_PRIVACY_MODE);
    }

    @Override
    public void onVisionConferenceStopHardPrivacyModePreCall(MainService service, Bundle b) {
    }

    // IInvitationListener

    @Override
    public void onInvitationLinkReady(Bundle b) {
        // TextUtils.isEmpty also covers a missing key, so an absent or empty link opens no share
        // sheet.
        if (TextUtils.isEmpty(b.getString("link"))) return;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, b.getString("link"));
        // The chooser lets the user pick the target app, titled by the shared-link string.
        startActivity(Intent.createChooser(send, getString(R.string.common_invitation_share_link)));
    }

    @Override
    public void onInvitationLinkReadyPreCall(MainService service, Bundle b) {
    }

    @Override
    public void onInvitationMailReady(Bundle b) {
    }

    @Override
    public void onInvitationMailReadyPreCall(MainService service, Bundle b) {
    }
}
