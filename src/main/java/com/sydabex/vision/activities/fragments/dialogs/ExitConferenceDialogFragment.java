/*
 * A confirmation dialog for leaving the current conference, with an optional "disconnect everyone"
 * checkbox. The checkbox is shown only when the conference's own web user does not report
 * isParticipant() and ParticipantsListFragment.attendeesCount is at least 1. The dialog registers
 * with MainServiceController when its view is created and unregisters when the view is destroyed;
 * in between, participant join and leave events re-run the visibility check. The first button only
 * dismisses. The second button dismisses and then disconnects through VisionConnectionController,
 * using disconnectAll() only when the checkbox is both checked and visible.
 */
package com.sydabex.vision.activities.fragments.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.sydabex.common.components.SmoothCheckBoxWithText;
import com.sydabex.common.tools.ListenerHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.activities.fragments.mainActivity.ParticipantsListFragment;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IConferenceListener;

/**
 * Both buttons share one onClick. Of the IConferenceListener callbacks, only participant added and
 * participant leave do any work.
 */
public class ExitConferenceDialogFragment extends DialogFragmentBase implements View.OnClickListener, IConferenceListener {

    private static final String TAG = "ExitConferenceDialogFragment";

    /**
     * No arguments or Bundle are set, so the dialog reads all of its state from the controllers at
     * run time.
     */
    public static ExitConferenceDialogFragment newInstance(){
       return new ExitConferenceDialogFragment();
    }

    @Override
    public int getViewResId()
    {
        return R.layout.vision_dialog_exit_conference;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try
        {
            super.onViewCreated(view, savedInstanceState);
            // This registration is paired with removeServiceListener in onDestroyView. Events can
            // therefore call refreshDisconnectCheckboxVisibility only while the dialog's view
            // exists.
            MainServiceController.getInstance().addServiceListener(this);
            // This sets the initial checkbox state from whatever conference and attendee count
            // exist when the dialog opens.
            refreshDisconnectCheckboxVisibility();
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_button1);
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_button2);
        }
        catch(Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Does nothing when there is no conference, no view, or no checkbox in the layout. INVISIBLE
     * hides the checkbox but keeps its space in the layout.
     */
    private void refreshDisconnectCheckboxVisibility(){
        VisionUser myUser;
        VisionConference conference= VisionConferenceController.getInstance().getConference();
        if (conference != null)
        {
            myUser= conference.getMyWebUser();
            if(getView()!=null) {

                SmoothCheckBoxWithText disconnectCheckBox= ((SmoothCheckBoxWithText)getView().findViewById(R.id.vision_dialog_exit_conference_disconnect_all));

                if (disconnectCheckBox != null) {
                    if (myUser != null && myUser.isParticipant()){
                        //hide the checkbox if I am a participant:
                        disconnectCheckBox.setVisibility(View.INVISIBLE);
                    }
                    else{
                        // attendeesCount is a static field shared with ParticipantsListFragment.
                        // With a count of 0, the checkbox is hidden and the count is logged. With
                        // a count of 1 or more, it is shown.
                        if (ParticipantsListFragment.attendeesCount < 1) {
                            ANWDebug.log(TAG, "Nb participants: "+ParticipantsListFragment.attendeesCount);
                            disconnectCheckBox.setVisibility(View.INVISIBLE);
                        }
                        else {
                            disconnectCheckBox.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super.onDestroyView() stops conference events from reaching the
        // refresh method once the view is being torn down.
        MainServiceController.getInstance().removeServiceListener(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            int id = view.getId();
            if(id==R.id.vision_dialog_button1)
                dismiss();
            else if (id == R.id.vision_dialog_button2)
            {
                if (getView()!=null)
                {
                    // The checkbox reference is taken before dismiss(). Its checked and visibility
                    // state are read afterwards to choose how to disconnect.
                    SmoothCheckBoxWithText disconnectCheckBox= ((SmoothCheckBoxWithText)getView().findViewById(R.id.vision_dialog_exit_conference_disconnect_all));
                    dismiss();

                    if (VisionConnectionController.getInstance().isConnected())
                    {
                        // Both conditions are needed. A checkbox left checked while hidden,
                        // because the user reports isParticipant() or no attendees remain, falls
                        // through to a plain disconnect(false).
                        if (disconnectCheckBox.isChecked() && disconnectCheckBox.getVisibility() == View.VISIBLE)
                            VisionConnectionController.getInstance().disconnectAll();
                        else
                            VisionConnectionController.getInstance().disconnect(false);
                    }
                    else
                    {
                        // When there is no live connection, the three-argument disconnect is
                        // called with a second flag of true. The warning log says this path forces
                        // the activity to close.
                        ANWDebug.log(TAG, "Force close activity because still on the main activity in disconnected state !", ANWDebug.eSeverityType.WARN);
                        VisionConnectionController.getInstance().disconnect(false, true);
                    }
                }
            }
        }
        catch(Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Participants joining or leaving can move attendeesCount across the 0/1 boundary while the
     * dialog is open, so visibility is recomputed on both events.
     */
    @Override
    public void onParticipantAdded(Bundle params){
        refreshDisconnectCheckboxVisibility();
    }

    @Override
    public void onParticipantLeave(Bundle args){
        refreshDisconnectCheckboxVisibility();
    }


    /**
     * This and the remaining IConferenceListener callbacks have no effect on this dialog.
     */
    @Override
    public void onConferenceCreated(Bundle params) {

    }

    @Override
    public void onConferenceCreatedPreCall(MainService sender, Bundle params) {

    }

    @Override
    public void onParticipantAddedPreCall(MainService sender, Bundle params) {

    }

    @Override
    public void onParticipantLeavePreCall(MainService sender, Bundle params) {

    }

    @Override
    public void onConferenceLockUpdated(Bundle params) {

    }

    @Override
    public void onConferenceLockUpdatedPreCall(MainService sender, Bundle params) {

    }

    @Override
    public void onConferenceMuteUpdated(Bundle params) {

    }

    @Override
    public void onConferenceMuteUpdatedPreCall(MainService sender, Bundle params) {

    }

    @Override
    public void onConferenceOnHoldUpdated(Bundle params) {

    }

    @Override
    public void onConferenceOnHoldUpdatedPreCall(MainService sender, Bundle params) {

    }

    @Override
    public void onConferenceOnPropertyChange(Bundle params) {

    }

    @Override
    public void onConferenceOnPropertyChangePreCall(MainService sender, Bundle params) {

    }

    @Override
    public void onConferenceRecordingUpdated(Bundle params) {

    }

    @Override
    public void onConferenceRecordingUpdatedPreCall(MainService sender, Bundle params) {

    }

    @Override
    public void onMergeUser(Bundle params) {

    }

    @Override
    public void onMergeUserPreCall(MainService sender, Bundle params) {

    }

    @Override
    public void onPairingCodeUpdated(Bundle params) {

    }

    @Override
    public void onPairingCodeUpdatedPreCall(MainService sender, Bundle params) {

    }

}
