package com.sydabex.vision.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentActivityBase;
import com.sydabex.vision.components.AnimateImageButton;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionPopupController;
import com.sydabex.vision.controllers.VisionServerCommandsController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.models.Attendee;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.tools.IconsUpdateHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the participants list: the attendees of the conference but me, each with its name,
 * its role, whether it talks and whether it is muted. A moderator mutes one with its mute button,
 * renames it, or disconnects it after a confirmation; the server's answer comes back on the event
 * stream and refreshes the list.
 */
public class ParticipantsAdapter extends BaseAdapter {
    private static final String TAG = "ParticipantsAdapter";

    private final Activity mActivity;
    private List<Attendee> mAttendees;

    public ParticipantsAdapter(Activity activity, List<Attendee> attendees) {
        mActivity = activity;
        mAttendees = attendees;
    }

    /**
     * Takes the attendees as they are now, and redraws the rows when asked.
     */
    public void setAttendees(List<Attendee> attendees, boolean notify) {
        mAttendees = attendees;
        if (notify) notifyDataSetChanged();
    }

    /**
     * The list is gone: the rows hold no attendee any more.
     */
    public void dispose() {
        mAttendees = new ArrayList<>();
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return mAttendees.size();
    }

    @Override
    public Attendee getItem(int position) {
        return mAttendees.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.vision_participant_item, parent, false);
        }
        final Attendee attendee = getItem(position);
        VisionUser me = VisionConferenceController.getInstance().getMyWebUser();
        boolean moderator = me != null && me.isModerator();

        ((TextView) convertView.findViewById(R.id.vision_participant_item_name)).setText(attendee.getUserName());
        ((TextView) convertView.findViewById(R.id.vision_participant_item_role)).setText(
                attendee.getUserRole() == null ? "" : Attendee.getUserRoleString(mActivity, attendee.getUserRole()));
        convertView.findViewById(R.id.vision_participant_item_talking).setVisibility(attendee.isTalking() ? View.VISIBLE : View.INVISIBLE);

        AnimateImageButton mute = (AnimateImageButton) convertView.findViewById(R.id.vision_participant_item_mute);
        IconsUpdateHelper.updateMuteButton(mute, !attendee.isWaitingForMuteState(), attendee.isMuted());
        mute.setEnabled(moderator);
        mute.setOnClickListener(v -> toggleMute(attendee));

        View rename = convertView.findViewById(R.id.vision_participant_item_rename);
        View disconnect = convertView.findViewById(R.id.vision_participant_item_disconnect);
        rename.setVisibility(moderator ? View.VISIBLE : View.GONE);
        disconnect.setVisibility(moderator ? View.VISIBLE : View.GONE);
        rename.setOnClickListener(v -> ((FragmentActivityBase) mActivity).showRenameDialogFragment(attendee.getMainId()));
        disconnect.setOnClickListener(v -> VisionPopupController.getInstance().displayGlobalPopup(
                VisionPopupController.MessageType.MESSAGETYPE_KICK_USER_CONFIRMATION, attendee.getMainId()));
        return convertView;
    }

    /**
     * A web user's parts are muted through it; a phone or video user that no web user owns is
     * muted on its own id.
     */
    private void toggleMute(Attendee attendee) {
        try {
            String id = attendee.getMainId();
            if (VisionConferenceController.getInstance().getWebUserWithId(id) != null) {
                VisionServerCommandsHelper.muteToggle(id, !attendee.isMuted());
            } else {
                VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_MUTESTATUS, id, attendee.isMuted() ? "0" : "1");
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }
}
