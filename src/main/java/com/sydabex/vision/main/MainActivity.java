package com.sydabex.vision.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.activities.FragmentActivityBase;
import com.sydabex.vision.components.ConnectionLostDialogFragment;
import com.sydabex.vision.components.MessageDialogFragment;
import com.sydabex.vision.components.WaitLowConsumptionModeDialogFragment;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.VisionBackgroundController;
import com.sydabex.vision.controllers.VisionPopupController;
import com.sydabex.vision.controllers.VisionTelephonyController;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IConnectionStateListener;
import com.sydabex.vision.service.eventListeners.IPopupListener;

/**
 * The conference screen, so far what the service side asks of it: it starts the conference's
 * session helpers (background manager, telephony), shows the popups that the popup controller
 * raises, shows the active speaker and the wait for a moderator, and closes when the
 * disconnection ends. The screen's fragments, chat and dialogs come with the vision screens.
 */
public class MainActivity extends FragmentActivityBase implements MainContract.View, IConnectionStateListener, IPopupListener {

    private MainContract.Presenter mPresenter;
    private TextView mActiveSpeaker;
    private View mWaitingForModerator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vision_main_activity);
        mActiveSpeaker = (TextView) findViewById(R.id.vision_main_active_speaker);
        mWaitingForModerator = findViewById(R.id.vision_main_waiting_for_moderator);

        MainActivityController.getInstance().initialize();
        MainServiceController.getInstance().addServiceListener(this);
        MainPresenter.getInstance().setView(this);
        mPresenter.start();
        updateActiveSpeaker(mPresenter.activeSpeakerNow() ? mPresenter.getActiveSpeakerName() : null);

        VisionBackgroundController.getInstance().startBackgroundManager(true);
        VisionTelephonyController.getInstance().initializeTelephonyManager();
    }

    @Override
    protected void onDestroy() {
        MainServiceController.getInstance().removeServiceListener(this);
        super.onDestroy();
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
        runOnUiThread(() -> mWaitingForModerator.setVisibility(View.GONE));
    }

    /**
     * @param userName who speaks, or null when nobody does
     */
    @Override
    public void updateActiveSpeaker(final String userName) {
        runOnUiThread(() -> mActiveSpeaker.setText(userName == null ? "" : userName));
    }

    // IPopupListener

    @Override
    public void onPopupDisplayGlobalMessage(Bundle b) {
        VisionPopupController.getInstance().createPopupMessage(this,
                VisionPopupController.MessageType.getMessageTypeFromValue(b.getInt("messageType")), b.getString("parameter"));
    }

    @Override
    public void onPopupDisplayGlobalMessagePreCall(MainService service, Bundle b) {
    }

    @Override
    public void onPopupCloseGlobalMessage(Bundle b) {
        Class<? extends DialogFragmentBase> dialogClass;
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
        if (dialog != null) dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onPopupCloseGlobalMessagePreCall(MainService service, Bundle b) {
    }

    @Override
    public void onPopupCallbackGlobalPopup(Bundle b) {
    }

    @Override
    public void onPopupCallbackGlobalPopupPreCall(MainService service, Bundle b) {
    }

    // IConnectionStateListener

    @Override
    public void onConnectionStateDisconnectedOnEnd(Bundle b) {
        finish();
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
}
