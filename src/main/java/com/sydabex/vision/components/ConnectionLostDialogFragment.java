/*
 * A full-screen notice for a lost connection, built on MessageDialogFragment with its own layout,
 * a transparent background and no title or message. The constructor fixes every setting, so
 * newInstance needs no arguments, and each resume restarts a pulse animation on the layout's
 * image.
 */
package com.sydabex.vision.components;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.sydabex.vision.R;
import com.sydabex.vision.controllers.VisionPopupController;

public class ConnectionLostDialogFragment extends MessageDialogFragment {

    private final static String TAG = "ConnectionLostDialogFragment";

    public ConnectionLostDialogFragment() {
        mHasTitleAndMessage = false;
        setMessageType(VisionPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST);
        // A non-cancelable DialogFragment is not dismissed by the back key or by touches outside
        // it.
        this.setCancelable(false);
        setTransparentBackground(true);
    }

    public static ConnectionLostDialogFragment newInstance() {
        return new ConnectionLostDialogFragment();
    }

    @Override
    public int getViewResId() {
        return R.layout.vision_connection_lost;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a created view the image lookup would fail, so the pulse is skipped.
        if (getView() == null)
            return;

        ImageView imageView = (ImageView) getView().findViewById(R.id.vision_connection_lost_img);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
        imageView.startAnimation(animation);

    }
}
