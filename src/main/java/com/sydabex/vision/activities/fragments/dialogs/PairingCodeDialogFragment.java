/*
 * Shows the conference's pairing code and waits for another device to pair, closing itself when
 * the WebRTC connection comes up or fails. onViewCreated registers the fragment as a service
 * listener, writes the formatted code from the current conference and calls
 * VisionDialController.waitingPairing; onDestroyViewExtended removes the listener. A failed
 * connection also shows a network-issue toast before closing.
 */
package com.sydabex.vision.activities.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sydabex.common.tools.ListenerHelper;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionDialController;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IWebRtcListener;

public class PairingCodeDialogFragment extends DialogFragmentBase implements View.OnClickListener, IWebRtcListener {

    private static final String TAG = "PairingCodeDialogFragment";
    private Context mContext = null;

    public static PairingCodeDialogFragment newInstance() {
        return new PairingCodeDialogFragment();
    }

    @Override
    public int getViewResId() {
        return R.layout.vision_dialog_pairing_code;
    }

    @Override
    public void onDestroyViewExtended() {
        // Removes the listener added in onViewCreated so WebRTC events no longer reach a destroyed
        // dialog.
        MainServiceController.getInstance().removeServiceListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        try {
            super.onViewCreated(view, bundle);

            // Kept for the failure toast, which is shown from a listener callback.
            mContext = getActivity();
            // Closes on WebRTC connected or failed
            MainServiceController.getInstance().addServiceListener(this);

            // register click listener
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_pairing_code_close);

            // updates values
            TextView pairingCode = view.findViewById(R.id.vision_dialog_pairing_code_value);
            // If there is no conference this throws, and the catch logs it: the code keeps its
            // layout default and waitingPairing is never called, though the listener is already
            // registered.
            pairingCode.setText(Utils.formatPairingCode(VisionConferenceController.getInstance().getConference().getPairingCode()));

            // waiting pairing attendee
            VisionDialController.getInstance().waitingPairing();
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.vision_dialog_pairing_code_close) {
                this.dismiss();
            }
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onWebRtcConnected(Bundle extras) {
        // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws when
        // the callback arrives after the activity has saved its state.
        this.dismissAllowingStateLoss();
    }

    /**
     * This and the other empty callbacks are required by IWebRtcListener; only connect and
     * connection-failed close the dialog.
     */
    @Override
    public void onWebRtcDisconnected(Bundle extras) {

    }

    @Override
    public void onWebRtcDisposed(Bundle extras) {

    }

    @Override
    public void onWebRtcConnectionFailed(Bundle extras) {
        // Tells the user why the dialog is closing before it is dismissed.
        Toast toast = Toast.makeText(mContext, R.string.common_network_issue, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();

        this.dismissAllowingStateLoss();

    }

    @Override
    public void onWebRtcReconnected(Bundle extras) {

    }

    @Override
    public void onWebRtcReconnectionFailed(Bundle extras) {

    }

    @Override
    public void onWebRtcConnectedPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onWebRtcDisconnectedPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onWebRtcDisposedPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onWebRtcConnectionFailedPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onWebRtcReconnectedPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onWebRtcReconnectionFailedPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onWebRtcVideoStateChanged(Bundle extras) {

    }

    @Override
    public void onWebRtcVideoStateChangedPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onWebRtcIceGatheringComplete(Bundle extras) {

    }

    @Override
    public void onWebRtcIceGatheringCompletePreCall(MainService service, Bundle extras) {

    }
}
