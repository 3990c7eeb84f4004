/*
 * Shows a non-cancelable, transparent-background wait popup with a pulsing image while the device
 * is in low-consumption mode. It also has a disconnect button that stays hidden until
 * addDisconnectButton reveals it. mDisconnectButtonVisible remembers that the button was revealed,
 * is saved into the instance-state bundle, and is read back in onViewCreated so a recreated
 * fragment shows the button again.
 */
package com.sydabex.vision.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.sydabex.common.components.AnimateButton;
import com.sydabex.vision.R;
import com.sydabex.vision.controllers.VisionPopupController;

public class WaitLowConsumptionModeDialogFragment extends MessageDialogFragment {
    private static final String TAG = "WaitLowConsumptionModeDialogFragment";
    /**
     * Becomes true only inside the runnable posted by addDisconnectButton, so it reflects a reveal
     * that has actually happened.
     */
    private boolean mDisconnectButtonVisible = false;

    public static WaitLowConsumptionModeDialogFragment newInstance() {
        return new WaitLowConsumptionModeDialogFragment();
    }

    public WaitLowConsumptionModeDialogFragment() {
        super();
        // The popup is type-only: no title or message, and the user cannot dismiss it with back or
        // an outside touch.
        mHasTitleAndMessage = false;
        setMessageType(VisionPopupController.MessageType.MESSAGETYPE_WAIT_LOW_CONSUMPTION);
        setCancelable(false);
        setTransparentBackground(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View onMessageIgnored;
        // The disconnect button's clicks go to this fragment as the listener, so click handling
        // comes from MessageDialogFragment.
        onMessageIgnored = getView().findViewById(R.id.vision_wait_low_consumption_disconnect);
        if (onMessageIgnored != null)
            onMessageIgnored.setOnClickListener(this);
        // The flag is read under the same "disconnectedButton" key that onSaveInstanceState
        // writes, then used to re-show the button after recreation.
        if (savedInstanceState != null) {
            mDisconnectButtonVisible = savedInstanceState.getBoolean("disconnectedButton");
        }
        if (mDisconnectButtonVisible) {
            addDisconnectButton();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("disconnectedButton", mDisconnectButtonVisible);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pulse animation starts on every resume, so the image animates again after the
        // fragment returns from the background.
        ImageView imageView = (ImageView) getView().findViewById(R.id.vision_wait_low_consumption_img);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
        imageView.startAnimation(anim);
    }

    @Override
    public int getViewResId() {
        return R.layout.vision_wait_low_comsumption_mode;
    }

    public void addDisconnectButton() {
        AnimateButton button = (AnimateButton) getView().findViewById(R.id.vision_wait_low_consumption_disconnect);
        if (button != null) {
            // Posting queues the reveal and the flag update on the button's UI message queue, so
            // callers on other threads can use this method.
            button.post(new Runnable() {
                @Override
                public void run() {
                    button.setVisibility(View.VISIBLE);
                    mDisconnectButtonVisible = true;
                }
            });
        }
    }

}
