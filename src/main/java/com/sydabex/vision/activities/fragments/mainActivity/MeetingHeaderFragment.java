/*
 * Drives the meeting header: the local user's name and role, the microphone and camera buttons,
 * the participants toggle, the drawer button and an optional video-statistics panel.
 * onCreateViewExtended builds the view and wires its click targets. onActivityCreatedExtended adds
 * the service listener and fills in the name and role for the first time, and
 * onDestroyViewExtended removes the listener. Later changes arrive as user-property callbacks,
 * filtered to the local user, and as a WebRTC video-state callback. While the statistics panel is
 * visible, mRefreshVideoStats reposts itself on that panel every second.
 */
package com.sydabex.vision.activities.fragments.mainActivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.fragments.FragmentWithOnClickListenerBase;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.UserController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.models.User;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IUserListener;
import com.sydabex.vision.service.eventListeners.IWebRtcListener;
import com.sydabex.vision.tools.IconsUpdateHelper;

public class MeetingHeaderFragment extends FragmentWithOnClickListenerBase implements IUserListener, IWebRtcListener {
    private static final String TAG = "MeetingHeaderFragment";

    @Override
    public View onCreateViewExtended(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vision_fragment_meeting_header, container, false);

        // A missing conference is only logged and view creation goes on; the user fetched next is
        // null-checked before the microphone icon is drawn.
        if (VisionConferenceController.getInstance().getConference() == null)
            ANWDebug.log(TAG, "No conference stored!!!", ANWDebug.eSeverityType.ERROR);

        VisionUser user = VisionConferenceController.getInstance().getMyWebUser();

        // The camera icon comes from the WebRTC controller's own state, not from the user record.
        boolean videoEnabled = WebRTCController.getInstance().isVideoEnabled();
        IconsUpdateHelper.updateVideoButton(v, R.id.vision_dialog_options_video, videoEnabled);

        // Update microphone icon
        if (user != null)
            IconsUpdateHelper.updateMuteButton(v, R.id.header_button_mute, !user.isWaitingForMuteState(), user.isMuted());

        setOnClickListener(v, R.id.header_button_options);
        setOnClickListener(v, R.id.vision_dialog_options_video);
        setOnClickListener(v, R.id.header_button_mute);
        setOnClickListener(v, R.id.header_button_participants_view);
        setOnClickListener(v, R.id.button_toggle_video_stats);
        // The video statistics are offered only when the settings show them
        v.findViewById(R.id.button_toggle_video_stats).setVisibility(
                SharedPreferencesController.getInstance().getShowVideoStatsChecked(getActivity()) ? View.VISIBLE : View.GONE);

        return v;
    }

    @Override
    public void onActivityCreatedExtended(@Nullable Bundle savedInstanceState) {
        // The listener is added only after the activity exists; the name and role views therefore
        // keep their layout text until a conference and its web user are both present.
        MainServiceController.getInstance().addServiceListener(this);

        VisionConference conf = VisionConferenceController.getInstance().getConference();
        if (conf != null) {
            VisionUser user = conf.getMyWebUser();
            if (user != null) {
                updateMyUserName(user.getUserName());
                updateMyUserRole(user.getUserRole());
            }
        }
    }

    @Override
    public void onDestroyViewExtended() {
        MainServiceController.getInstance().removeServiceListener(this);
    }

    /****
     *
     * IUserListener callbacks
     *
     ****/

    @Override
    public void onUserUpdated(Bundle args) {
    }

    @Override
    public void onUserUpdatedPreCall(MainService service, Bundle args) {
    }

    @Override
    public void onUserPropertyChange(Bundle args) {
        // Properties other than the three handled cases pass through the switch without effect,
        // and each handled case acts only when the change concerns the local user.
        UserController.UserProperty property = (UserController.UserProperty) args.get("property");
        String userId = (String) args.get("userId");
        switch (property) {
            case USERNAME:
                if (VisionConferenceController.getInstance().isMe(userId)) {
                    // For a name change the new name is read back from the controller's web user,
                    // whereas a role change takes its text straight from the bundle's "value".
                    VisionUser user = VisionConferenceController.getInstance().getMyWebUser();
                    if (user != null) updateMyUserName(user.getUserName());
                }
                break;
            case USER_ROLE:
                if (VisionConferenceController.getInstance().isMe(userId))
                    updateMyUserRole((String) args.get("value"));
                break;
            case IS_MUTED:
                if (VisionConferenceController.getInstance().isMe(userId)) {
                    boolean muted = (boolean) args.get("value");
                    // A missing "now" is treated as true; for example, value true with no "now"
                    // becomes updateMuteButton(view, id, true, true).
                    boolean now = args.get("now") != null ? (boolean) args.get("now") : true;
                    IconsUpdateHelper.updateMuteButton(getView(), R.id.header_button_mute, now, muted);
                }
                break;
        }
    }

    @Override
    public void onUserPropertyChangePreCall(MainService service, Bundle args) {

    }

    private void updateMyUserName(String name) {
        // getView is assumed non-null; callers reach here only from onActivityCreatedExtended or
        // from listener callbacks, which are registered between view creation and
        // onDestroyViewExtended.
        TextView tv = (TextView) getView().findViewById(R.id.header_username);
        if (tv != null) tv.setText(name);
    }

    private void updateMyUserRole(String role) {
        TextView tv = (TextView) getView().findViewById(R.id.header_userrole);
        // The raw role value is turned into display text by User.getUserRoleString using the
        // activity as context.
        if (tv != null) tv.setText(User.getUserRoleString(getActivity(), role));
    }

    /****
     *
     * IWebRtcListener callbacks
     *
     ****/

    @Override
    public void onWebRtcConnected(Bundle args) {
    }

    @Override
    public void onWebRtcConnectedPreCall(MainService service, Bundle args) {

    }

    @Override
    public void onWebRtcConnectionFailed(Bundle args) {
    }

    @Override
    public void onWebRtcConnectionFailedPreCall(MainService service, Bundle args) {

    }

    @Override
    public void onWebRtcDisconnected(Bundle args) {
    }

    @Override
    public void onWebRtcDisconnectedPreCall(MainService service, Bundle args) {

    }

    @Override
    public void onWebRtcDisposed(Bundle args) {
    }

    @Override
    public void onWebRtcDisposedPreCall(MainService service, Bundle args) {

    }

    @Override
    public void onWebRtcIceGatheringComplete(Bundle args) {
    }

    @Override
    public void onWebRtcIceGatheringCompletePreCall(MainService service, Bundle args) {

    }

    @Override
    public void onWebRtcReconnected(Bundle args) {
    }

    @Override
    public void onWebRtcReconnectedPreCall(MainService service, Bundle args) {

    }

    @Override
    public void onWebRtcReconnectionFailed(Bundle args) {
    }

    @Override
    public void onWebRtcReconnectionFailedPreCall(MainService service, Bundle args) {

    }

    @Override
    public void onWebRtcVideoStateChanged(Bundle args) {
        // The bundle carries a disabled flag, so it is inverted: a value of true draws the button
        // as video off.
        boolean videoDisabled = (boolean)args.get("value");
        IconsUpdateHelper.updateVideoButton(getView(), R.id.vision_dialog_options_video, !videoDisabled);
    }

    @Override
    public void onWebRtcVideoStateChangedPreCall(MainService service, Bundle args) {
    }

    @Override
    public void onClickById(int id) {
        if (id == R.id.header_button_participants_view) {
            MainActivityController.getInstance().toggleParticipantsView(getActivity());
        }
        else if (id == R.id.vision_dialog_options_video) {
            // Update camera icon
            boolean videoActivated = WebRTCController.getInstance().toggleVideo();

            IconsUpdateHelper.updateVideoButton(getView(), R.id.vision_dialog_options_video, videoActivated);
        }
        else if (id == R.id.header_button_mute) {
            // Toggle own mute state
            VisionServerCommandsHelper.selfMuteToggle();
        }
        else if (id == R.id.header_button_options) {
            // The drawer lives in the activity's layout and opens from the left edge.
            DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.vision_main_activity_drawer);
            drawer.openDrawer(Gravity.LEFT);
            ANWDebug.log(TAG, "XXX" + VisionConferenceController.getInstance().getConference().getListParticipants());
        }
        else if (id == R.id.button_toggle_video_stats) {
            View v = getActivity().findViewById(R.id.vision_video_stats_layout);
            // The panel's visibility is flipped before the refresh runs, so a click that hides it
            // makes run return at once and ends the refresh loop.
            if (v.getVisibility() == View.GONE) v.setVisibility(View.VISIBLE);
            else v.setVisibility(View.GONE);
            mRefreshVideoStats.run();
        }
    }

    /**
     * While the stats layout shows, it shows what the call reports, every second.
     */
    private final Runnable mRefreshVideoStats = new Runnable() {
        @Override
        public void run() {
            // After the fragment detaches there is no activity, and the loop stops instead of
            // throwing.
            View stats = getActivity() == null ? null : getActivity().findViewById(R.id.vision_video_stats_layout);
            if (stats == null || stats.getVisibility() != View.VISIBLE) return;
            ((TextView) stats.findViewById(R.id.vision_video_stats_text)).setText(WebRTCController.getInstance().getStats());
            // Clearing the pending post first keeps only one refresh chain alive. For example,
            // show at 0 s posts for 1 s, hide at 0.5 s leaves that post pending, and show again at
            // 0.7 s removes it and posts for 1.7 s.
            stats.removeCallbacks(this);
            stats.postDelayed(this, 1000);
        }
    };
}
