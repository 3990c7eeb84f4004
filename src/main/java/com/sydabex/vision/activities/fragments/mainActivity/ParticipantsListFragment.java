/*
 * Shows the current conference's participants in a list with a counted title, or an empty-state
 * text when there are none. Once the activity exists, the fragment registers with
 * MainServiceController as a conference, user and app-share listener and builds its adapter from
 * VisionConferenceController's conference. Participant, user-property and app-share events raise a
 * shared dirty flag and then refresh the adapter and header under one lock. Teardown disposes the
 * adapter and unregisters the listener.
 */
package com.sydabex.vision.activities.fragments.mainActivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentBase;
import com.sydabex.vision.adapters.AttendeesAdapter;
import com.sydabex.vision.adapters.ParticipantsAdapter;
import com.sydabex.vision.components.ListViewExtended;
import com.sydabex.vision.controllers.UserController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IAppShareListener;
import com.sydabex.vision.service.eventListeners.IConferenceListener;
import com.sydabex.vision.service.eventListeners.IUserListener;

public class ParticipantsListFragment extends FragmentBase implements IConferenceListener, IUserListener, IAppShareListener {
    private static final String TAG = "ParticipantsListFragment";

    /**
     * Set to the adapter's row count on each updateUI call, so other code can read the latest
     * count without holding this fragment.
     */
    public static int attendeesCount;

    @Override
    public View onCreateViewExtended(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vision_fragment_participants_list, container, false);
    }

    @Override
    public void onActivityCreatedExtended(@Nullable Bundle savedInstanceState) {
        // The list must be bound here, before any event handler runs, because initParticipantsList
        // and updateUI use it directly.
        mListView = ((ListViewExtended)getView().findViewById(R.id.vision_component_participants_list));
        mListView.setMotionEventSplittingEnabled(false);

        // The listener is registered before the check below, so a conference that exists already
        // is handled at once and a later one arrives through onConferenceCreated.
        MainServiceController.getInstance().addServiceListener(this);
        // onConferenceCreated ignores its bundle, so passing null just runs initParticipantsList
        // against the conference that already exists.
        if (VisionConferenceController.getInstance().getConference()!=null)
            onConferenceCreated(null);
    }

    @Override
    public void onDestroyViewExtended() {
        // The adapter is null when no conference ever existed while this view was alive, so
        // dispose is skipped then.
        if (mParticipantsAdapter!=null)
            mParticipantsAdapter.dispose();

        MainServiceController.getInstance().removeServiceListener(this);
    }

    /**
     * Does nothing without a conference, leaving mParticipantsAdapter null. Otherwise the
     * conference builds the adapter for this activity, and the title and empty state are drawn
     * from its count.
     */
    private void initParticipantsList() {
        VisionConference visionConference = VisionConferenceController.getInstance().getConference();
        if (visionConference!=null) {
            mParticipantsAdapter = visionConference.createParticipantsAdapter(getActivity());
            mListView.setAdapter(mParticipantsAdapter);
            updateUI();
        }
    }



    private ListViewExtended mListView = null;


    @Override public void onConferenceCreatedPreCall(MainService service, Bundle bundle) {}
    @Override public void onConferenceCreated(Bundle bundle) {
        initParticipantsList();
    }
    @Override public void onConferenceOnPropertyChangePreCall(MainService service, Bundle bundle) {}
    @Override public void onConferenceOnPropertyChange(Bundle bundle) {}
    @Override public void onConferenceLockUpdatedPreCall(MainService service, Bundle bundle) {}
    @Override public void onConferenceLockUpdated(Bundle bundle) {}
    @Override public void onConferenceMuteUpdatedPreCall(MainService service, Bundle bundle) {}
    @Override public void onConferenceMuteUpdated(Bundle bundle) {}
    @Override public void onConferenceOnHoldUpdatedPreCall(MainService service, Bundle bundle) {}
    @Override public void onConferenceOnHoldUpdated(Bundle bundle) {}
    @Override public void onConferenceRecordingUpdatedPreCall(MainService service, Bundle bundle) {}
    @Override public void onConferenceRecordingUpdated(Bundle bundle) {}


    @Override public void onParticipantAddedPreCall(MainService service, Bundle bundle) {}
    @Override public void onParticipantAdded(Bundle bundle) {
        needToUpdateAdapter();
        updateAdapterIfNeeded();
    }
    @Override public void onParticipantLeavePreCall(MainService service, Bundle bundle) {}
    @Override public void onParticipantLeave(Bundle bundle) {
        needToUpdateAdapter();
        updateAdapterIfNeeded();
    }
    @Override public void onMergeUserPreCall(MainService service, Bundle bundle) {}
    @Override public void onMergeUser(Bundle bundle) {
        needToUpdateAdapter();
        updateAdapterIfNeeded();
    }

    @Override public void onPairingCodeUpdatedPreCall(MainService service, Bundle bundle) {}
    @Override public void onPairingCodeUpdated(Bundle bundle) {}


    @Override public void onUserPropertyChangePreCall(MainService service, Bundle bundle) {}
    /**
     * Only the seven properties listed below cause a list refresh. Any other property change
     * leaves the list as it is.
     */
    @Override public void onUserPropertyChange(Bundle event) {
        UserController.UserProperty property = (UserController.UserProperty) event.get("property");

        String userId = (String) event.get("userId");
        switch (property) {
            case IS_MUTED:
            case IS_TALKING:
            case USER_ROLE:
            case USERNAME:
            case CALL_TYPE:
            case IS_HOLDON:
            case IS_MOVING:
                needToUpdateAdapter();
                updateAdapterIfNeeded();
                break;
            default:
                break;
        }
    }

    @Override public void onUserUpdatedPreCall(MainService service, Bundle bundle) {}
    /**
     * Does not raise the flag itself, so it refreshes only if an earlier needToUpdateAdapter call
     * is still pending. Otherwise it does nothing.
     */
    @Override public void onUserUpdated(Bundle bundle) {
        updateAdapterIfNeeded();
    }

    @Override public void onAppShareNewCursorPositionPreCall(MainService service, Bundle bundle) {}
    @Override public void onAppShareNewCursorPosition(Bundle bundle) {}

    private ParticipantsAdapter mParticipantsAdapter = null;
    private AttendeesAdapter mAttendeesAdapter = null;

    @Override public void onAppShareNewFramePreCall(MainService service, Bundle bundle, Object codeListener) {}
    @Override public void onAppShareNewFrame(Bundle bundle) {}
    @Override public void onAppShareUpdateView(Bundle bundle) {}
    @Override public void onAppShareUpdateCursorOnly(Bundle bundle) {}
    @Override public void onAppShareUpdateViewPreCall(MainService service, Bundle bundle, Object codeListener) {}
    @Override public void onAppShareUpdateCursorOnlyPreCall(MainService service, Bundle bundle) {}
    @Override public void onAppShareStartedPreCall(MainService service, Bundle bundle) {}
    @Override
    public void onAppShareStarted(Bundle bundle) {
        needToUpdateAdapter();
        updateAdapterIfNeeded();
    }
    @Override public void onAppShareStoppedPreCall(MainService service, Bundle bundle) {}
    @Override
    public void onAppShareStopped(Bundle bundle) {
        needToUpdateAdapter();
        updateAdapterIfNeeded();
    }





    /**
     * Title is the localized label plus the count in parentheses, for example " (3)" appended for
     * three rows. With zero rows the empty text is shown and the list is removed from layout with
     * GONE. Any other count reverses both.
     */
    private void updateUI() {
        ((TextView) getView().findViewById(R.id.vision_component_participants_list_title)).setText(getString(R.string.vision_component_participants_list_title)+" ("+mParticipantsAdapter.getCount()+")");
        ParticipantsListFragment.attendeesCount = mParticipantsAdapter.getCount();
        TextView emptyText = (TextView) getView().findViewById(R.id.vision_component_participants_empty);
        if (mParticipantsAdapter.getCount()==0) {
            emptyText.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
        else {
            emptyText.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }
    private boolean mDataUpdateInProgress = false;
    /**
     * Lock object for mDataUpdateInProgress. Setting, testing and clearing the flag all happen
     * while holding it.
     */
    private String mDataUpdateInProgressToken = "mDataUpdateInProgressToken";
    private void needToUpdateAdapter() {
        synchronized (mDataUpdateInProgressToken) {
            mDataUpdateInProgress = true;
        }
    }
    /**
     * The refresh, the UI update and the clearing of the flag run inside one lock. Several
     * needToUpdateAdapter calls made before this runs are served by a single refresh. The flag is
     * cleared only after the refresh succeeds.
     */
    private void updateAdapterIfNeeded() {
        synchronized (mDataUpdateInProgressToken) {
            if (mDataUpdateInProgress) {
                VisionConferenceController.getInstance().getConference().refreshParticipantAdapter(getActivity(), mParticipantsAdapter, true);
                updateUI();
                mDataUpdateInProgress = false;
            }
        }
    }
}
