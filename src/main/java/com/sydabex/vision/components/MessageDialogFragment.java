/*
 * Shows a dialog whose fields are set by newInstance and the setters before its view exists. The
 * fields are copied into the saved state and read back from it, so a recreated dialog shows the
 * same content. onViewCreated binds the views and may start a timer, and onDestroyViewExtended
 * cancels it. onClick sends the button's id, the message type and the parameter to the main
 * service, then dismisses the dialog.
 */
package com.sydabex.vision.components;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.sydabex.common.components.AnimateButton;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.controllers.VisionPopupController;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

/**
 * Full-screen message of the conference: a title, a message, an optional animated image and an OK
 * button. A click reports POPUP_CALLBACK_GLOBAL_POPUP {buttonId, messageType, parameter} and
 * closes it. With the countdown on, the seconds left show under the message and the dialog closes
 * unanswered when they run out.
 */
public class MessageDialogFragment extends DialogFragmentBase implements View.OnClickListener {

    private static final String TAG = "MessageDialogFragment";
    private static final int COUNTDOWN_SECONDS = 10;

    /**
     * Protected so a subclass can set it to false; it then keeps only the state restore in
     * onViewCreated.
     */
    protected boolean mHasTitleAndMessage = true;
    private String mTitle = null;
    private String mMessage = null;
    private String mOkButtonText = null;
    private boolean mMessageBottomIsInCountdown = false;
    /**
     * NULL and an empty parameter are what onClick reports when the caller set neither.
     */
    private VisionPopupController.MessageType mMessageType = VisionPopupController.MessageType.NULL;
    private String mParameter = "";
    private int mAnimatedGifResId = 0;
    private CountDownTimer mCountDownTimer = null;

    /**
     * The setters must be called before the view is created, because onViewCreated reads the
     * fields only once.
     */
    public static MessageDialogFragment newInstance(String title, String message, boolean messageBottomIsInCountdown) {
        MessageDialogFragment f = new MessageDialogFragment();
        f.mTitle = title;
        f.mMessage = message;
        f.mMessageBottomIsInCountdown = messageBottomIsInCountdown;
        return f;
    }

    public void setMessageType(VisionPopupController.MessageType messageType) {
        mMessageType = messageType;
    }

    public void setOkButtonText(String okButtonText) {
        mOkButtonText = okButtonText;
    }

    public void setAnimatedGif(int resId) {
        mAnimatedGifResId = resId;
    }

    public void setParameter(String parameter) {
        mParameter = parameter;
    }

    @Override
    public int getViewResId() {
        return R.layout.vision_message_dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // A recreated fragment is rebuilt without newInstance's assignments, so the fields are
            // back to their defaults and all seven are read from the keys that onSaveInstanceState
            // wrote.
            if (savedInstanceState != null) {
                mTitle = savedInstanceState.getString("title");
                mMessage = savedInstanceState.getString("message");
                mOkButtonText = savedInstanceState.getString("okButtonText");
                mParameter = savedInstanceState.getString("parameter");
                mMessageType = VisionPopupController.MessageType.getMessageTypeFromValue(savedInstanceState.getInt("messageType"));
                mMessageBottomIsInCountdown = savedInstanceState.getBoolean("messageBottomIsInCountdown");
                mAnimatedGifResId = savedInstanceState.getInt("animatedGifResId");
            }
            // Subclasses with a layout of their own have none of these views
            if (!mHasTitleAndMessage) return;

            ((TextView) view.findViewById(R.id.vision_message_title)).setText(mTitle);
            ((TextView) view.findViewById(R.id.vision_message_text)).setText(mMessage);

            GifImageView image = (GifImageView) view.findViewById(R.id.vision_message_image);
            // A resource id of 0 means no image was set, since valid resource ids are never 0, so
            // the view is hidden.
            if (mAnimatedGifResId == 0) {
                image.setVisibility(View.GONE);
            } else {
                image.setAnimatedGif(mAnimatedGifResId, GifImageView.TYPE.AS_IS);
            }

            AnimateButton okButton = (AnimateButton) view.findViewById(R.id.vision_message_ok);
            // Without a text set, the button keeps the text from its layout.
            if (mOkButtonText != null) okButton.setText(mOkButtonText);
            okButton.setOnClickListener(this);

            final TextView countdown = (TextView) view.findViewById(R.id.vision_message_countdown);
            if (mMessageBottomIsInCountdown) {
                // The timer ticks once a second; it is kept in a field so onDestroyViewExtended
                // can cancel it.
                mCountDownTimer = new CountDownTimer(COUNTDOWN_SECONDS * 1000L, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Rounds the milliseconds left up to whole seconds: 9400 ms shows (9400 +
                        // 999) / 1000 = 10, and 400 ms shows 1.
                        countdown.setText(String.valueOf((millisUntilFinished + 999) / 1000));
                    }

                    @Override
                    public void onFinish() {
                        // Allowing state loss lets the timer close the dialog even after its state
                        // has been saved, where a plain dismiss would throw.
                        dismissAllowingStateLoss();
                    }
                }.start();
            } else {
                countdown.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("title", mTitle);
        outState.putString("message", mMessage);
        outState.putString("okButtonText", mOkButtonText);
        outState.putString("parameter", mParameter);
        outState.putInt("messageType", mMessageType.getValue());
        outState.putBoolean("messageBottomIsInCountdown", mMessageBottomIsInCountdown);
        outState.putInt("animatedGifResId", mAnimatedGifResId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyViewExtended() {
        // Cancelling stops ticks that would write to a view that is gone, and a finish that would
        // dismiss a dialog that is already closed.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        MainService service = MainServiceController.getInstance().getServiceInstance();
        // Without a running service, the click reports nothing but still closes the dialog.
        if (service != null) {
            Bundle b = new Bundle();
            b.putInt("buttonId", v.getId());
            b.putInt("messageType", mMessageType.getValue());
            b.putString("parameter", mParameter);
            service.raiseEvent(VisionMainServiceCallback.POPUP_CALLBACK_GLOBAL_POPUP, b);
        }
        dismissAllowingStateLoss();
    }
}
