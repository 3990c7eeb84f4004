/*
 * Shows a dialog for typing a new name for one conference participant and sends a rename action to
 * the server for each distinct ID that participant carries. Both newInstance and a restored state
 * bundle go through setUser, which looks up a regular user and a web user for the same ID; the web
 * user is used whenever it exists. onViewCreated fills the field with the current name and raises
 * the keyboard after a delay, and onClick sends the rename. The ID is saved in onSaveInstanceState
 * so the lookup can be repeated after the fragment is recreated.
 */
package com.sydabex.vision.activities.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sydabex.common.components.AnimateButton;
import com.sydabex.common.tools.ListenerHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionServerCommandsController;
import com.sydabex.vision.models.VisionUser;

import java.util.Timer;
import java.util.TimerTask;

public class RenameDialogFragment extends DialogFragmentBase implements View.OnClickListener {
	private static final String TAG = "RenameDialogFragment";
	private VisionUser mUser;
	/**
	 * Looked up from the same ID as mUser; whenever it is non-null it takes precedence for both
	 * the displayed name and the IDs that get renamed.
	 */
	private VisionUser mWebUser;
	/**
	 * Only the ID is kept for saving; the user objects are looked up again from the controller
	 * instead of being stored in the bundle.
	 */
	private String mUserId;
    private EditText mEdit;

    public static RenameDialogFragment newInstance(String userId) {
        RenameDialogFragment dlg = new RenameDialogFragment();
        dlg.setUser(userId);
        return dlg;
    }

	public int getViewResId() {
		return R.layout.vision_dialog_rename;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
			super.onViewCreated(view, savedInstanceState);
			((AnimateButton)view.findViewById(R.id.vision_dialog_button1)).setText(getResources().getString(R.string.common_popup_cancel));
			((AnimateButton)view.findViewById(R.id.vision_dialog_button2)).setText(getResources().getString(R.string.common_popup_ok));
			ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_button1);
			ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_button2);
            // A fragment recreated by the framework is built without newInstance, so the saved ID
            // is then the only way to find the user again.
            if (savedInstanceState != null) {
                String userId = savedInstanceState.getString("userId");
                if (userId != null) setUser(userId);
            }
		}
		catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
        TextView tv = (TextView)view.findViewById(R.id.vision_dialog_rename_message_text);
        VisionUser user = mWebUser == null ? mUser : mWebUser;
        String strUserName = user.getUserName();
        // The name is appended after a space to whatever message text the layout supplies.
        tv.setText(tv.getText() + " " + strUserName);
        mEdit = (EditText)view.findViewById(R.id.vision_dialog_rename_nameTb);
        mEdit.setText(strUserName);
        // Selecting the whole name means the first keystroke replaces it rather than adding to it.
        mEdit.selectAll();
        mEdit.requestFocus();

        // Show the keyboard once the dialog is displayed
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                // The task runs once, and cancelling the timer ends its background thread after
                // that run.
                timer.cancel();
                // The fragment may have detached during the 500 ms wait, so a missing activity
                // skips the keyboard.
                Context context = getActivity();
                if (context == null)
                    return;
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("userId", mUserId);
        super.onSaveInstanceState(outState);
    }

    public void onClick(View v) {
		try {
			int id = v.getId();
			if (id == R.id.vision_dialog_button1)
				dismiss();
			else if (id == R.id.vision_dialog_button2) {
                // Surrounding spaces are trimmed, so "  Ann " becomes "Ann"; a blank or all-space
                // entry leaves the length at 0, and then nothing is sent and the dialog stays
                // open.
                String strNewName = String.valueOf(mEdit.getText()).trim();
                if (strNewName.length() > 0) {
                    String audioId, webId, videoId;

                    if (mWebUser == null) {
                        audioId = mUser.getAudioUserID();
                        webId = mUser.getUserID();
                        videoId = mUser.getVideoUserID();
                    }
                    else {
                        audioId = mWebUser.getAudioUserID();
                        webId = mWebUser.getUserID();
                        videoId = mWebUser.getVideoUserID();
                    }

                    // Each null ID is skipped, and an ID equal to one already sent is not sent
                    // twice. For example, with audio "a1", web "a1" and video "v1", exactly two
                    // actions go out: one for a1 and one for v1.
                    if (audioId != null) {
                        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_RENAMEUSER, audioId, strNewName);
                        ANWDebug.log(TAG, "RENAME AUDIO" + audioId + " to " + strNewName);
                    }
                    if (webId != null && !webId.equals(audioId)) {
                        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_RENAMEUSER, webId, strNewName);
                        ANWDebug.log(TAG, "RENAME WEB" + webId + " to " + strNewName);
                    }
                    if (videoId != null && !videoId.equals(webId) && !videoId.equals(audioId)) {
                        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_RENAMEUSER, videoId, strNewName);
                        ANWDebug.log(TAG, "RENAME VIDEO" + videoId + " to " + strNewName);
                    }

                    dismiss();
				}
			}
		}
		catch (Exception e) {
			// Any failure is logged, and the dialog stays open because dismiss is not reached.
			ANWDebug.log(TAG, e);
		}
	}

    public void setUser(String userId) {
        mUserId = userId;
        mUser = VisionConferenceController.getInstance().getUserById(userId);
        mWebUser = VisionConferenceController.getInstance().getWebUserWithId(userId);
    }
}
