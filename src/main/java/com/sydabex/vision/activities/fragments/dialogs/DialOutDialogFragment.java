package com.sydabex.vision.activities.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.sydabex.common.tools.ListenerHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.components.DialOutArea;
import com.sydabex.vision.controllers.VisionDialController;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IDialListener;
import com.sydabex.vision.service.eventListeners.IWebRtcListener;

/**
 * Dialog hosting a DialOutArea, in which the user asks to be called back. Both the fragment and
 * the area are registered as main-service listeners in onActivityCreated and removed in
 * onDestroyView. While a call-me is in progress the dialog cannot be cancelled, and it becomes
 * cancelable again on success or cancellation. A WebRTC connection closes it, and a failed
 * connection also shows a network toast. The close button dismisses the dialog and cancels the
 * call-me in both the controller and the area.
 */
public class DialOutDialogFragment extends DialogFragmentBase
		implements View.OnClickListener, IDialListener, IWebRtcListener {

	private static final String TAG = DialOutDialogFragment.class.getSimpleName();

	private View mView = null;
	private Context mContext = null;

	public static DialOutDialogFragment newInstance() {
		return new DialOutDialogFragment();
	}

	/**
	 * Package-private, so the same package can set it before the view is built; when non-null,
	 * onActivityCreated selects that country in the area.
	 */
	String mLastCalledCountryCode = null;

	@Override
	public int getViewResId() {
		return R.layout.vision_dialog_dial_out;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		try {
			super.onViewCreated(view, savedInstanceState);
			ANWDebug.log(TAG, "onViewCreated");
			// In a layout-editor preview the setup stops here, leaving mView null.
			if (view.isInEditMode()) {
				return;
			}
			this.mView = view;
			this.mContext = getActivity();

			//set listeners
			ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_dial_out_close);

		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ANWDebug.log(TAG, "onActivityCreated");
		// This relies on mView set in onViewCreated, which runs before onActivityCreated.
		DialOutArea dialOutArea = (DialOutArea) mView.findViewById(R.id.vision_dialog_dial_out_area);
		if (mLastCalledCountryCode != null) {
			dialOutArea.setCountryByCode(mLastCalledCountryCode);
		}

		MainServiceController.getInstance().addServiceListener(this);
		// The area is registered separately so it receives service events itself, not through this
		// fragment.
		MainServiceController.getInstance().addServiceListener(dialOutArea);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ANWDebug.log(TAG, "onDestroyView");
		// mView still refers to the destroyed view, which is how the same area instance is found
		// again for removal.
		DialOutArea dialOutArea = (DialOutArea) mView.findViewById(R.id.vision_dialog_dial_out_area);
		MainServiceController.getInstance().removeServiceListener(dialOutArea);
		MainServiceController.getInstance().removeServiceListener(this);
	}

	@Override
	public void onClick(View v) {
		try {
			DialOutArea dialOutArea = (DialOutArea) mView.findViewById(R.id.vision_dialog_dial_out_area);
			if (v.getId() == R.id.vision_dialog_dial_out_close) {
				// Dismissing first closes the dialog at once; both the controller's and the area's
				// call-me are then cancelled.
				dismiss();
				VisionDialController.getInstance().cancelCallMe();
				dialOutArea.cancelCall();
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	public void onDialOnCallMeInProgressPreCall(MainService service, Bundle bundle) {
		//keep the dialog from being cancelled while the call is in progress
		setCancelable(false);
	}

	@Override
	public void onDialPairingDonePreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onDialOnCallMeCancelledPreCall(MainService service, Bundle bundle) {
		// Cancellation ends the lock set while the call-me was in progress; only the PreCall
		// variants change cancelability.
		setCancelable(true);
	}

	@Override
	public void onDialOnCallMeSuccessPreCall(MainService service, Bundle bundle) {
		// Success likewise makes the dialog cancelable again.
		setCancelable(true);
	}

	@Override
	public void onWebRtcConnectedPreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onWebRtcDisconnectedPreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onWebRtcReconnectedPreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onWebRtcDisposedPreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onWebRtcReconnectionFailedPreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onWebRtcConnectionFailedPreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onWebRtcIceGatheringCompletePreCall(MainService service, Bundle bundle) {
	}

	@Override
	public void onWebRtcVideoStateChangedPreCall(MainService service, Bundle bundle) {
	}

	@Override
	public void onWebRtcConnected(Bundle bundle) {
		// Same as the dial-in dialog: state loss is allowed because the callback can arrive after
		// state was saved.
		dismissAllowingStateLoss();
	}

	@Override
	public void onWebRtcDisconnected(Bundle bundle) {

	}

	@Override
	public void onWebRtcReconnected(Bundle bundle) {

	}

	@Override
	public void onWebRtcDisposed(Bundle bundle) {

	}

	@Override
	public void onWebRtcReconnectionFailed(Bundle bundle) {

	}

	@Override
	public void onWebRtcConnectionFailed(Bundle bundle) {
		Toast toast = Toast.makeText(mContext, R.string.common_network_issue, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
		// The toast is shown before dismissing, using the activity captured in onViewCreated.
		dismissAllowingStateLoss();
	}

	@Override
	public void onWebRtcIceGatheringComplete(Bundle bundle) {

	}

	@Override
	public void onWebRtcVideoStateChanged(Bundle bundle) {

	}

	/**
	 * The non-PreCall dial events need no handling here.
	 */
	@Override
	public void onDialOnCallMeInProgress(Bundle data) {

	}

	@Override
	public void onDialOnCallMeSuccess(Bundle data) {

	}

	@Override
	public void onDialOnCallMeCancelled(Bundle data) {

	}

	@Override
	public void onDialPairingDone(Bundle data) {

	}
}
