/*
 * Shows the moderator bottom bar, with conference-wide mute, lock and recording toggles. At view
 * creation it draws each button from the conference's stored state and from whether a change is
 * still pending. It also reveals the moderator title and, when rights allow, the recording button,
 * and registers with the event bus and the service listener list; onDestroyView undoes both
 * registrations. A click sends the inverse of the stored state through the commands helper. The
 * icons are redrawn only later, when a listener callback or a bus event reports the change, with
 * that event's "now" flag in the slot that holds the not-waiting value at creation.
 */
package com.sydabex.vision.activities.fragments.mainActivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.fragments.FragmentWithOnClickListenerBase;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IConferenceListener;
import com.sydabex.vision.tools.IconsUpdateHelper;

import org.greenrobot.eventbus.Subscribe;

public class BottomBarFragment extends FragmentWithOnClickListenerBase implements IConferenceListener {
	@Override
	public View onCreateViewExtended(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vision_fragment_bottom_bar, container, false);

		// The bus registration here is matched by unregisterToEventBus in onDestroyView, so bus
		// events reach this fragment only while its view exists.
		MainServiceController.getInstance().registerToEventBus(this);

		setOnClickListener(view, R.id.bottombar_button_mute_conference);
		setOnClickListener(view, R.id.bottombar_button_lock_conference);
		setOnClickListener(view, R.id.bottombar_button_recording);

		VisionConferenceController conferenceController = VisionConferenceController.getInstance();
		VisionConference conference = conferenceController.getConference();
		// The third argument is true when no mute, lock or recording change is pending, and the
		// fourth is the state stored on the conference.
		IconsUpdateHelper.updateMuteAllButton(view, R.id.bottombar_button_mute_conference, !conferenceController.isWaitingForMuteAllState(), conference.isMuteState());
		IconsUpdateHelper.updateLockButton(view, R.id.bottombar_button_lock_conference, !conferenceController.isWaitingForLockState(), conference.isLockState());
		IconsUpdateHelper.updateRecordingButton(view, R.id.bottombar_button_recording, !conferenceController.isWaitingForRecordingState(), conference.isRecordingState());

		// Show moderator tools title in the activity for moderators
		View moderatorTitle = getActivity().findViewById(R.id.vision_mainview_moderatortools_title);
		// The title belongs to the activity's layout, not this fragment's, so it may be missing
		// and is null-checked before use.
		if (moderatorTitle != null && VisionConferenceController.getInstance().getConference().getMyWebUser().isModerator()) {
			moderatorTitle.setVisibility(View.VISIBLE);
		}

		// Enable recording button depending on RSP config
		if (VisionConferenceController.getInstance().getConference().getMyWebUser().isModerator() && RSPConferenceRights.isRecordingAllowed) {
			// Visibility is set on the button's parent, so the container around the recording
			// button is what appears, and only for a moderator when
			// RSPConferenceRights.isRecordingAllowed is true.
			View buttonRecording = view.findViewById(R.id.bottombar_button_recording);
			if (buttonRecording != null)
				((View) buttonRecording.getParent()).setVisibility(View.VISIBLE);
		}

		MainServiceController.getInstance().addServiceListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MainServiceController.getInstance().addServiceListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MainServiceController.getInstance().unregisterToEventBus(this);
		// Removing the listener along with the bus registration keeps callbacks from calling
		// getView after the view is gone.
		MainServiceController.getInstance().removeServiceListener(this);
	}

	@Override
	public void onClickById(int id) {
		// Each button sends the opposite of the stored state; for example, a conference stored as
		// muted sends muteAllToggle(false). The icon is not touched here and waits for the update
		// callback.
		if (id == R.id.bottombar_button_mute_conference)
			VisionServerCommandsHelper.muteAllToggle(!VisionConferenceController.getInstance().getConference().isMuteState());
		else if (id == R.id.bottombar_button_lock_conference)
			VisionServerCommandsHelper.lockToggle(!VisionConferenceController.getInstance().getConference().isLockState());
		else if (id == R.id.bottombar_button_recording)
			VisionServerCommandsHelper.recordingToggle(!VisionConferenceController.getInstance().getConference().isRecordingState());
	}

	/****
	 *
	 * IConferenceListener callbacks
	 *
	 ****/

	@Override
	public void onConferenceCreated(Bundle args) {
	}

	/**
	 * Membership and property callbacks are left empty because only the mute, lock and recording
	 * updates change this bar.
	 */
	@Override
	public void onParticipantAdded(Bundle args) {
	}

	@Override
	public void onParticipantLeave(Bundle args) {
	}

	@Override
	public void onMergeUser(Bundle args) {
	}

	@Override
	public void onConferenceMuteUpdated(Bundle args) {
		// Only the "now" flag is taken from the bundle; the mute state itself is read back from
		// the conference.
		boolean value = (boolean)args.get("now");
		IconsUpdateHelper.updateMuteAllButton(getView(), R.id.bottombar_button_mute_conference, value, VisionConferenceController.getInstance().getConference().isMuteState());
	}

	@Override
	public void onConferenceLockUpdated(Bundle args) {
		boolean value = (boolean)args.get("now");
		IconsUpdateHelper.updateLockButton(getView(), R.id.bottombar_button_lock_conference, value, VisionConferenceController.getInstance().getConference().isLockState());
	}

	@Override
	public void onConferenceRecordingUpdated(Bundle args) {
		boolean value = (boolean)args.get("now");
		IconsUpdateHelper.updateRecordingButton(getView(), R.id.bottombar_button_recording, value, VisionConferenceController.getInstance().getConference().isRecordingState());
	}

	@Override
	public void onConferenceOnPropertyChange(Bundle args) {
	}

	@Override
	public void onConferenceOnHoldUpdated(Bundle args) {
	}

	@Override
	public void onPairingCodeUpdated(Bundle args) {
	}

	@Subscribe
	public void onEventReceived(InternalEvent event) {
		// EventBus may deliver on the posting thread, so the view update is moved onto the UI
		// thread before the icon is touched.
		getActivity().runOnUiThread(() -> {
			Bundle args = event.getBundle();
			switch (event.getType()) {
				// Only recording updates are handled from the bus, and other event types fall
				// through the switch unchanged; the recording icon can thus be redrawn both from
				// here and from onConferenceRecordingUpdated.
				case CONFERENCE_RECORDING_UPDATED: {
					boolean now = (boolean)args.get("now");
					IconsUpdateHelper.updateRecordingButton(getView(), R.id.bottombar_button_recording, now, VisionConferenceController.getInstance().getConference().isRecordingState());
					break;
				}
			}
		});
	}

	@Override
	public void onConferenceCreatedPreCall(MainService service, Bundle args) {
	}

	@Override
	public void onParticipantAddedPreCall(MainService service, Bundle args) {
	}

	@Override
	public void onParticipantLeavePreCall(MainService service, Bundle args) {

	}

	@Override
	public void onMergeUserPreCall(MainService service, Bundle args) {
	}

	@Override
	public void onConferenceMuteUpdatedPreCall(MainService service, Bundle args) {
	}

	@Override
	public void onConferenceLockUpdatedPreCall(MainService service, Bundle args) {
	}

	@Override
	public void onConferenceRecordingUpdatedPreCall(MainService service, Bundle args) {
	}

	@Override
	public void onConferenceOnPropertyChangePreCall(MainService service, Bundle args) {

	}

	@Override
	public void onConferenceOnHoldUpdatedPreCall(MainService service, Bundle args) {

	}

	@Override
	public void onPairingCodeUpdatedPreCall(MainService service, Bundle args) {
	}
}
