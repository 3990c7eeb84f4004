/*
 * Shows the in-call options dialog: the local user's name, role and attendee count, with mute,
 * video, exit and close buttons, and for moderators a mute-all, a lock and a floating invite menu.
 * onViewCreated reads the current state from VisionConferenceController and WebRTCController to
 * set each icon. From onActivityCreated until onDestroyView the fragment is a service listener, so
 * user, participant, conference and invitation events refresh the same views. Clicks send toggle
 * commands through VisionServerCommandsHelper, and the mute, mute-all and lock icons are redrawn
 * only when the matching event arrives. The share button's waiting state serves as the
 * pending-invitation flag that the share menu and onInvitationLinkReady both rely on.
 */
package com.sydabex.vision.activities.fragments.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sydabex.common.components.floatingactionbutton.FloatingActionButton;
import com.sydabex.common.components.floatingactionbutton.FloatingActionsMenu;
import com.sydabex.common.tools.CompatUtils;
import com.sydabex.common.tools.ListenerHelper;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.ViewObserverHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.activities.fragments.mainActivity.ParticipantsListFragment;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.UserController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionInvitationController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.models.User;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IConferenceListener;
import com.sydabex.vision.service.eventListeners.IInvitationListener;
import com.sydabex.vision.service.eventListeners.IUserListener;
import com.sydabex.vision.tools.IconsUpdateHelper;

public class OptionsDialogFragment extends DialogFragmentBase implements View.OnClickListener, IUserListener, IConferenceListener, IInvitationListener
{
    private static final String TAG = "OptionsDialogFragment";
    private Context mContext = null;

    /**
     * Takes no arguments; everything the dialog shows is read from controller singletons when its
     * view is created, not from a Bundle.
     */
    public static OptionsDialogFragment newInstance() {
        return new OptionsDialogFragment();
    }

    @Override
    public int getViewResId() {
        return R.layout.vision_dialog_options;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        // The whole setup sits in one try, so the first exception is logged and every later step
        // is skipped, which leaves the dialog partly initialised.
        try {
            super.onViewCreated(view, bundle);

            mContext = getActivity();

            // register click listener
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_options_mute);
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_options_video);
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_options_exit);
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_options_close);
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_options_muteall);
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_options_lock);

            UserController.getInstance();
            VisionConferenceController visionConferenceController = VisionConferenceController.getInstance();
            // Can be null; then the name, role, mute, video and attendee views keep their layout
            // defaults.
            VisionUser visionUser = visionConferenceController.getMyWebUser();

            if (visionUser != null) {
                // update users name
                updateMyUserName(visionUser.getUserName());
                updateMyUserRole(visionUser.getUserRole());

                // update mute button
                IconsUpdateHelper.updateMuteButton(view, R.id.vision_dialog_options_mute, !visionUser.isWaitingForMuteState(), visionUser.isMuted());

                // update video button
                boolean isVideoEnabled = WebRTCController.getInstance().isVideoEnabled();
                IconsUpdateHelper.updateVideoButton(view, R.id.vision_dialog_options_video, isVideoEnabled);

                updateAttendeesTitle();
            }

            // conference related states
            VisionConference visionConference = visionConferenceController.getConference();

            // Without a conference the mute-all and lock buttons keep their layout defaults; with
            // one, each is disabled while its request waits for server state.
            if (visionConference != null) {

                // update mute all button
                IconsUpdateHelper.updateMuteAllButton(view, R.id.vision_dialog_options_muteall, !visionConferenceController.isWaitingForMuteAllState(), visionConference.isMuteState());

                // update lock button
                IconsUpdateHelper.updateLockButton(view, R.id.vision_dialog_options_lock, !visionConferenceController.isWaitingForLockState(), visionConference.isLockState());
            }

            // hide moderator panel if not moderator
            if (visionUser != null && !visionUser.isModerator())
            {
                View moderator = view.findViewById(R.id.vision_dialog_options_moderator_controls);
                if (moderator != null)
                    moderator.setVisibility(View.GONE);
            }

            // show if user is moderator
            getView().findViewById(R.id.vision_dialog_options_invite_menu)
                    .setVisibility(visionUser != null && visionUser.isModerator() ? View.VISIBLE : View.GONE);

            if (visionUser != null && visionUser.isModerator()) {

                final View menuPlaceHolder = view.findViewById(R.id.vision_dialog_options_invite_menu_placeholder);
                final View controls = view.findViewById(R.id.vision_dialog_options_moderator_controls);

                // set the position of fab invite menu
                ViewObserverHelper.execute(menuPlaceHolder, new ViewObserverHelper.ViewObserverCallback() {
                    @Override
                    public void execute() {

                        FloatingActionsMenu menu = (FloatingActionsMenu) OptionsDialogFragment.this.getView().findViewById(R.id.vision_dialog_options_invite_menu);
                        View chooseShareLayout = OptionsDialogFragment.this.getView().findViewById(R.id.vision_dialog_options_choose_share);

                        int[] menuPlaceHolderLoc = new int[2];
                        int[] chooseShareLoc = new int[2];

                        menuPlaceHolder.getLocationOnScreen(menuPlaceHolderLoc);
                        chooseShareLayout.getLocationOnScreen(chooseShareLoc);

                        // Lines the menu up with the placeholder, 3 dp to its left.
                        menu.setX(menuPlaceHolder.getX() - CompatUtils.dp2px(OptionsDialogFragment.this.getContext(), 3));
                        // The menu's bottom edge lands 3 dp below the placeholder's bottom,
                        // measured from the controls panel: with controls y 800, placeholder y 20
                        // and height 56, menu height 300 and 3 dp = 9 px, y = 800 - 300 + 56 + 20
                        // + 9 = 585, so the bottom sits at 885.
                        menu.setY(controls.getY() - menu.getHeight() + menuPlaceHolder.getHeight() + menuPlaceHolder.getY() + CompatUtils.dp2px(OptionsDialogFragment.this.getContext(), 3));

                        // set listeners
                        ListenerHelper.setOnClickListener(OptionsDialogFragment.this, menu, R.id.fab_expand_menu_button);
                        // Both the expand button and the share button route to onClick, which
                        // checks their ids.
                        ListenerHelper.setOnClickListener(OptionsDialogFragment.this, menu, R.id.vision_dialog_options_invite_menu_share);

                        // labels
                        FloatingActionButton share = menu.findViewById(R.id.vision_dialog_options_invite_menu_share);
                        // The share button's label is set from resources here and not in the
                        // layout.
                        share.setTitle(OptionsDialogFragment.this.getResources().getString(R.string.common_invitation_share_link));

                        // close share menu due update
                        if (menu.isExpanded())
                            closeShareMenu();
                    }
                });
            }

        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        try {
            // Registering here, after onViewCreated has drawn the initial state, means later
            // events update the views; onDestroyView removes the registration again.
            super.onActivityCreated(savedInstanceState);
            MainServiceController.getInstance().addServiceListener(this);
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();
            // Unregistering keeps events from arriving after the view is gone, when getView()
            // would be null in the update methods.
            MainServiceController.getInstance().removeServiceListener(this);
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Resets the overlay and collapses the menu so a reopened dialog starts closed;
        // closeShareMenu does nothing if the view is already gone.
        closeShareMenu();
    }

    private void updateMyUserName(String userName) {
        // Assumes the view exists; it is called only from setup and listener callbacks that run
        // while the fragment is registered.
        TextView myName = (TextView) getView().findViewById(R.id.vision_dialog_options_name);
        if (myName != null)
            myName.setText(userName);
    }

    private void updateMyUserRole(String userRole) {
        TextView myRole = (TextView) getView().findViewById(R.id.vision_dialog_options_role);
        if (myRole != null)
            myRole.setText(User.getUserRoleString(getActivity(), userRole));
    }

    private void updateAttendeesTitle() {
        TextView attendeesTitle = (TextView) getView().findViewById(R.id.vision_dialog_options_attendees);
        // The count comes from the static ParticipantsListFragment.attendeesCount, so with 4
        // attendees the text is the title string followed by " (4)".
        if (attendeesTitle != null)
            attendeesTitle.setText(getString(R.string.vision_options_participants_title) + " (" + ParticipantsListFragment.attendeesCount + ")");
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();

            if (id == R.id.vision_dialog_options_close) {
                this.dismiss();
            }

            else if (id == R.id.vision_dialog_options_mute) {
                // Only sends the request; the icon changes when the IS_MUTED property event
                // arrives in onUserPropertyChange.
                VisionServerCommandsHelper.selfMuteToggle();
            }

            else if (id == R.id.vision_dialog_options_video) {
                // toggleVideo returns the new state, so the video icon is updated right away with
                // no server round trip.
                boolean isVideoEnabled = WebRTCController.getInstance().toggleVideo();
                IconsUpdateHelper.updateVideoButton(getView(), R.id.vision_dialog_options_video, isVideoEnabled);
            }

            else if (id == R.id.vision_dialog_options_exit) {
                MainActivityController.getInstance().askDisconnection(getActivity());
            }

            else if (id == R.id.vision_dialog_options_invite_menu_share) {
                // A second share is ignored while the share button still shows its waiting state.
                if (!isInvitationPending())
                    shareLink();
            }

            else if (id == R.id.fab_expand_menu_button) {
                // The menu's own expand button opens or closes the share overlay through
                // chooseSharing, and is also ignored while an invitation is pending.
                if (!isInvitationPending())
                    chooseSharing();
            }

            else if (id == R.id.vision_dialog_options_muteall) {
                // Sends the opposite of the conference's current mute-all state; a null conference
                // throws here and the exception is logged below.
                boolean isMuted = VisionConferenceController.getInstance().getConference().isMuteState();
                VisionServerCommandsHelper.muteAllToggle(!isMuted);
            }

            else if (id == R.id.vision_dialog_options_lock) {
                // Same pattern for lock: request the inverse of the current state and let
                // onConferenceLockUpdated redraw the icon.
                boolean isLocked = VisionConferenceController.getInstance().getConference().isLockState();
                VisionServerCommandsHelper.lockToggle(!isLocked);
            }
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Works as a toggle: an expanded menu is closed, a collapsed one gets a touch-to-close
     * overlay, a dimmed background and is expanded.
     */
    private void chooseSharing() {

        if (getView() == null)
            return;

        final View layout = getView().findViewById(R.id.vision_dialog_options_choose_share);
        final FloatingActionsMenu menu = getView().findViewById(R.id.vision_dialog_options_invite_menu);

        if (layout != null) {

            if (menu.isExpanded())
                closeShareMenu();

            else {

                // The overlay listener consumes every touch by returning true, so views under it
                // get none while the menu is open.
                layout.setOnTouchListener((View v, MotionEvent event) -> {

                    // shouldn't close the menu if invitation in preparing or being sent
                    if (!isInvitationPending())
                        closeShareMenu();

                    return true;
                });

                // Dims the overlay behind the open menu; closeShareMenu sets it back to
                // transparent.
                layout.setBackgroundColor(Color.parseColor("#CC000000"));
                menu.expand();
            }
        }

    }

    /**
     * Reverses each step of chooseSharing; clearing the touch listener stops the overlay from
     * swallowing touches once the menu is closed.
     */
    private void closeShareMenu() {

        if (getView() != null) {
            View layout = getView().findViewById(R.id.vision_dialog_options_choose_share);
            FloatingActionsMenu menu = getView().findViewById(R.id.vision_dialog_options_invite_menu);
            layout.setBackgroundColor(Color.TRANSPARENT);
            menu.collapse();
            layout.setOnTouchListener(null);
        }
    }

    private void shareLink() {
        try {

            if (getView() != null) {
                FloatingActionButton button = getView().findViewById(R.id.vision_dialog_options_invite_menu_share);
                // The waiting state is set before sending so isInvitationPending returns true
                // until onInvitationLinkReady clears it.
                button.setWaitingState(true);
                VisionInvitationController.getInstance().sendLink();
            }
        }
        catch (Exception e)
        {
            // Logs only the exception's text.
            ANWDebug.log(TAG, e.toString());
        }
    }

    @Override
    public void onUserPropertyChange(Bundle bundle) {
        // The bundle carries "property", "userId" and, by property, "value" and "now"; only events
        // whose userId is the local user change this dialog.
        UserController.UserProperty userProperty = (UserController.UserProperty) bundle.get("property");
        String userId = (String) bundle.get("userId");

        switch(userProperty) {

            case USERNAME:

                if (VisionConferenceController.getInstance().isMe(userId)) {
                    // For a name change the name is read again from the controller, not from the
                    // bundle.
                    VisionUser visionUser = VisionConferenceController.getInstance().getMyWebUser();
                    if (visionUser != null)
                        updateMyUserName(visionUser.getUserName());
                }
                break;

            case USER_ROLE:

                if (VisionConferenceController.getInstance().isMe(userId)) {
                    // For a role change the new role string comes straight from the bundle's
                    // "value".
                    updateMyUserRole((String) bundle.get("value"));
                }
                break;

            case IS_MUTED:

                if (VisionConferenceController.getInstance().isMe(userId))
                {
                    boolean isMuted = (Boolean) bundle.get("value");
                    // A missing "now" counts as enabled, so the button is enabled unless the event
                    // says otherwise.
                    boolean isEnabled = bundle.get("now") != null ? (Boolean)bundle.get("now") : true;

                    IconsUpdateHelper.updateMuteButton(getView(), R.id.vision_dialog_options_mute, isEnabled, isMuted);
                }
                break;
        }
    }

    @Override
    public void onParticipantAdded(Bundle bundle) {
        // Adds, leaves and merges all recompute the title from the shared static count instead of
        // adjusting it themselves.
        updateAttendeesTitle();
    }

    @Override
    public void onParticipantLeave(Bundle bundle) {
        updateAttendeesTitle();
    }

    @Override
    public void onMergeUser(Bundle bundle) {
        updateAttendeesTitle();
    }

    @Override
    public void onConferenceMuteUpdated(Bundle bundle) {
        // "now" sets whether the button is enabled; the muted icon itself is read again from the
        // conference's current mute state.
        boolean isEnabled = (Boolean) bundle.get("now");
        IconsUpdateHelper.updateMuteAllButton(getView(), R.id.vision_dialog_options_muteall, isEnabled, VisionConferenceController.getInstance().getConference().isMuteState());
    }

    @Override
    public void onConferenceLockUpdated(Bundle bundle) {
        boolean isEnabled = (Boolean) bundle.get("now");
        IconsUpdateHelper.updateLockButton(getView(), R.id.vision_dialog_options_lock, isEnabled, VisionConferenceController.getInstance().getConference().isLockState());
    }

    /**
     * Pending means the share button is in its waiting state; with no view this reports false.
     */
    private boolean isInvitationPending() {

        if (getView() != null)
            return ((FloatingActionButton) getView().findViewById(R.id.vision_dialog_options_invite_menu_share)).isWaiting();

        return false;
    }

    @Override
    public void onInvitationLinkReady(Bundle bundle) {

        if (getView() != null) {

            final FloatingActionButton button = getView().findViewById(R.id.vision_dialog_options_invite_menu_share);

            // error occur
            if (Utils.isEmpty(bundle.getString("link"))) {

                // preparing invitation should be visible at least for 1 second
                button.postDelayed(() -> {
                    // On failure a toast is shown and the waiting state cleared, but the share
                    // menu stays open so the user can try again.
                    Toast toast = Toast.makeText(getFragmentActivityBase().getApplicationContext(), R.string.login_conf_connection_error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();
                    button.setWaitingState(false);
                }, 1000);

                // link successfully sent
            } else {

                // preparing invitation should be visible at least for 1 second
                button.postDelayed(() -> {

                    // On success the menu and its overlay are closed and the button leaves its
                    // waiting state, so a new share is accepted.
                    closeShareMenu();
                    button.setWaitingState(false);

                }, 1000);
            }
        }
    }

    /**
     * This and every other empty override below are required by the listener interfaces; this
     * dialog ignores those events.
     */
    @Override
    public void onUserPropertyChangePreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onUserUpdated(Bundle extras) {

    }

    @Override
    public void onUserUpdatedPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onParticipantAddedPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onMergeUserPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onParticipantLeavePreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onConferenceCreatedPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onInvitationLinkReadyPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onInvitationMailReady(Bundle extras) {

    }

    @Override
    public void onInvitationMailReadyPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onConferenceMuteUpdatedPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onConferenceCreated(Bundle extras) {

    }

    @Override
    public void onPairingCodeUpdated(Bundle extras) {

    }

    @Override
    public void onConferenceOnHoldUpdated(Bundle extras) {

    }

    @Override
    public void onConferenceOnPropertyChange(Bundle extras) {

    }

    @Override
    public void onConferenceOnPropertyChangePreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onPairingCodeUpdatedPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onConferenceOnHoldUpdatedPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onConferenceRecordingUpdated(Bundle extras) {

    }

    @Override
    public void onConferenceRecordingUpdatedPreCall(MainService service, Bundle extras) {

    }

    @Override
    public void onConferenceLockUpdatedPreCall(MainService service, Bundle extras) {

    }
}
