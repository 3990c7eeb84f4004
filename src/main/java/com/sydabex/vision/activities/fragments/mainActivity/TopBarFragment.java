/*
 * Top bar of the main screen showing the conference title and headline, with an exit button. The
 * header is filled once when the view is inflated and again each time the service reports a
 * conference property change. The fragment listens through MainServiceController from
 * onActivityCreatedExtended until onDestroyViewExtended. Clicks on the title and exit views come
 * back through onClickById.
 */
package com.sydabex.vision.activities.fragments.mainActivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.fragments.FragmentWithOnClickListenerBase;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IConferenceListener;

/**
 * Top bar holding the meeting title and headline and an exit button. Both are redrawn when a
 * conference property changes.
 */
public class TopBarFragment extends FragmentWithOnClickListenerBase implements IConferenceListener {
    @Override
    public View onCreateViewExtended(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vision_fragment_top_bar, container, false);
        // Filled from the freshly inflated view, because getView() still returns null at this
        // point.
        updateHeader(v);

        setOnClickListener(v, R.id.vision_mainview_title);
        setOnClickListener(v, R.id.vision_mainview_exit);
        return v;
    }

    @Override
    public void onActivityCreatedExtended(@Nullable Bundle savedInstanceState) {
        MainServiceController.getInstance().addServiceListener(this);
    }

    @Override
    public void onDestroyViewExtended() {
        MainServiceController.getInstance().removeServiceListener(this);
    }

    @Override
    public void onClickById(int id) {
        if (id==R.id.vision_mainview_title) {
            // The title has no click action.
        }
        else if (id==R.id.vision_mainview_exit) {
            // Disconnection is handed to MainActivityController with the hosting activity rather
            // than handled here.
            MainActivityController.getInstance().askDisconnection(getActivity());
        }
    }

    @Override public void onConferenceCreatedPreCall(MainService service, Bundle event) {}
    @Override public void onConferenceCreated(Bundle event) {}
    @Override public void onConferenceOnPropertyChangePreCall(MainService service, Bundle event) {}
    @Override public void onConferenceOnPropertyChange(Bundle event) {
        // getView() is null before the view is created and after it is destroyed, and property
        // events arriving then are dropped.
        View v = getView();
        if (v!=null)
            updateHeader(v);
    }
    @Override public void onConferenceLockUpdatedPreCall(MainService service, Bundle event) {}
    @Override public void onConferenceLockUpdated(Bundle event) {}
    @Override public void onConferenceMuteUpdatedPreCall(MainService service, Bundle event) {}
    @Override public void onConferenceMuteUpdated(Bundle event) {}
    @Override public void onConferenceOnHoldUpdatedPreCall(MainService service, Bundle event) {}
    @Override public void onConferenceOnHoldUpdated(Bundle event) {}
    @Override public void onConferenceRecordingUpdatedPreCall(MainService service, Bundle event) {}
    @Override public void onConferenceRecordingUpdated(Bundle event) {}
    @Override public void onParticipantAddedPreCall(MainService service, Bundle event) {}
    @Override public void onParticipantAdded(Bundle event) {}
    @Override public void onParticipantLeavePreCall(MainService service, Bundle event) {}
    @Override public void onParticipantLeave(Bundle event) {}
    @Override public void onMergeUserPreCall(MainService service, Bundle event) {}
    @Override public void onMergeUser(Bundle event) {}
    @Override public void onPairingCodeUpdatedPreCall(MainService service, Bundle event) {}
    @Override public void onPairingCodeUpdated(Bundle event) {}

    /**
     * Both texts are read from VisionConferenceController's current conference each time. The
     * headline view is checked for null before use, so a layout without it still gets its title
     * set.
     */
    private void updateHeader(View v) {
        TextView headline = ((TextView) v.findViewById(R.id.vision_mainview_headline));
        if (headline!=null)
            headline.setText(VisionConferenceController.getInstance().getConference().getMeetingHeaderLine());
        ((TextView) v.findViewById(R.id.vision_mainview_title)).setText(VisionConferenceController.getInstance().getConference().getMeetingTitle());
    }
}
