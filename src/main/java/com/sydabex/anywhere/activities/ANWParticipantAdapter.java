/*
 * Feeds a list view with one row per conference participant, and re-sorts the list with the shared
 * comparator whenever the model is replaced. For each row, getView pairs the participant with the
 * user that carries its audio leg. It then runs the Set* helpers in a fixed order to fill in the
 * name, pairing code, role, phone, status icon and action buttons. Finally it shows the action
 * strip only on the row whose user ID matches openUserID. In chat mode the right icon, phone,
 * audio state and action listeners are left out, and each row gets the web or public chat icon.
 */
package com.sydabex.anywhere.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWServerCommandsHelper;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.models.User;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class ANWParticipantAdapter extends BaseAdapter
{
	private static final String TAG = "ANW_ParticipantAdapter";

	/**
	 * Activity used to load strings and drawables and to start the popup activity from the action
	 * buttons.
	 */
	private Activity context;

	private LayoutInflater inflater;
	/**
	 * May be null, in which case getCount reports 0 and getItem returns null.
	 */
	private List<ANWUser> participants;
	/**
	 * Read only in getView, so a change reaches each row when it is next drawn; when false, the
	 * right icon, name and phone are hidden.
	 */
	private boolean allVisible;
	/**
	 * Chat mode: no audio state, no phone and no action listeners, and the action strip stays
	 * hidden.
	 */
	private boolean chat;
	// The participant whose row shows its actions; null while none does
	private String openUserID;

	/**
	 * The given list is used as it stands; unlike setParticipantModel, nothing here sorts it.
	 */
	ANWParticipantAdapter(Activity context, boolean chat, List<ANWUser> participantsModel)
	{
		participants = participantsModel;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		allVisible = true;
		this.context = context;
		this.chat = chat;
	}

	public boolean isAllVisible()
	{
		return allVisible;
	}

	public final void setAllVisible(boolean flag)
	{
		allVisible = flag;
	}

	/**
	 * His row shows its actions, whichever view draws it; null for none.
	 */
	public final void setOpenUserID(String userID)
	{
		openUserID = userID;
	}

	/**
	 * Sorts the caller's own list in place, so the caller sees the new order too; nothing here
	 * notifies the list view.
	 */
	public final void setParticipantModel(List<ANWUser> model)
	{
		Collections.sort(model, ANWParticipantComparator.COMPARATOR);
		participants = model;
	}

	public int getCount()
	{
		return participants != null ? participants.size() : 0;
	}

	/**
	 * An out-of-range position or a null list is logged and yields null instead of throwing.
	 */
	public ANWUser getItem(int position)
	{
		ANWUser item;

		try
		{
			item = participants.get(position);
		}
		catch (Exception e)
		{
			item = null;
			Log.e(TAG, "" + e);
		}
		return item;
	}

	/**
	 * Wraps the start in a Runnable so getView can post it to the icon's message queue after the
	 * drawable is set; a failed start is only logged.
	 */
	private Runnable startIconAnimationRunnable(final AnimationDrawable icon)
	{
		return () -> {
			try
			{
				icon.start();
			}
			catch (Exception e)
			{
				ANWDebug.log(TAG, e);
			}
		};
	}

	/**
	 * Derives the audio-only flag. When an audio user ID is present, the user is audio only
	 * exactly when that ID equals its own user ID: user "7" with audio ID "7" becomes audio only,
	 * with "12" it does not. An empty audio ID leaves the flag as it was, and a null item ends in
	 * the catch and returns null.
	 */
	private ANWUser GetParticipant(int position)
	{
		ANWUser item;

		try
		{
			item = getItem(position);

			if (!Utils.isEmpty(item.getAudioUserID()))
			{
				item.setAudioOnly(item.getUserID().equals(item.getAudioUserID()));
			}
		}
		catch (Exception e)
		{
			item = null;
			Log.e(TAG, "" + e);
		}
		return item;
	}

	/**
	 * Looks up the user that carries this participant's audio. If none is found but the
	 * participant has a phone, the participant serves as its own audio user. A null result is read
	 * by the later helpers as having no audio leg.
	 */
	private ANWUser GetParticipantAudio(ANWUser participant)
	{
		ANWUser item;

		try
		{
			String audioID = participant.getAudioUserID();
			item = (ANWUser) ANWConferenceController.getInstance().getUserById(audioID);
			if (item == null && !Utils.isEmpty(participant.getPhone()))
			{
				item = participant;
			}
		}
		catch (Exception e)
		{
			item = null;
			Log.e(TAG, "" + e);
		}
		return item;
	}

	private void SetName(View rv, ANWUser p)
	{
		try
		{
			TextView text = rv.findViewById(R.id.participant_row_name);
			// A null user name makes this throw, and the catch leaves the label as the recycled
			// row had it.
			StringBuffer name = new StringBuffer(p.getUserName());
			if (p.isMe())
				name.append(context.getText(R.string.you));
			text.setText(name.toString());
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
		}
	}

	private void SetPairingCode(View rv, ANWUser p)
	{
		try
		{
			TextView text = rv.findViewById(R.id.participant_row_pairing_code);
			// Only the local user's row shows the conference pairing code; SetIcon hides it again
			// when that user has an audio user outside chat mode.
			if (p.isMe())
			{
				text.setText(ANWConference.getInstance().getPairingCode());
				text.setVisibility(View.VISIBLE);
			}
			else
			{
				text.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
		}
	}

	private void SetStatus(View rv, ANWUser p)
	{
		try
		{
			TextView text = rv.findViewById(R.id.participant_row_status);
			// Moderator wins over presenter when a user is both.
			if (p.isModerator())
			{
				text.setText(R.string.moderator);
				text.setVisibility(View.VISIBLE);
			}
			else if (p.isPresenter())
			{
				text.setText(R.string.presenter);
				text.setVisibility(View.VISIBLE);
			}
			else
			{
				text.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
		}
	}

	private void SetPhone(View rv, ANWUser p, ANWUser ap)
	{
		try
		{
			// With no audio user, or in chat mode, nothing changes here; SetIcon hides and clears
			// the phone in that case.
			if (ap != null && !chat)
			{
				TextView text = (TextView) rv.findViewById(R.id.participant_row_phone);
				if (Utils.isEmpty(ap.getPhone()))
				{
					text.setVisibility(View.GONE);
					text.setText("");
				}
				else
				{
					text.setVisibility(View.VISIBLE);
					// A SIP address such as "sip:x" is shown as "VoIP"; the audio-only suffix is
					// appended directly after the number or "VoIP".
					String phoneNumber = ap.getPhone().startsWith("sip:") ? "VoIP" : ap.getPhone();
					text.setText(p.IsAudioOnly() ? (phoneNumber + context.getText(R.string.audio_only)) : phoneNumber);
				}
			}
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
		}
	}

	private void SetIcon(View rv, ANWUser p, ANWUser ap)
	{
		try
		{
			ImageView icon = rv.findViewById(R.id.participant_row_icon);
			ProgressBar progress = rv.findViewById(R.id.participant_row_progress);
			TextView pairingCode = rv.findViewById(R.id.participant_row_pairing_code);
			TextView phone = rv.findViewById(R.id.participant_row_phone);

			// Outside chat and with an audio user, the icon reflects the call; otherwise the row
			// falls to the web branch below.
			if (ap != null && !chat)
			{
				if (p.isMe())
					pairingCode.setVisibility(View.GONE);

				// Call types 0, 1 and 2 show the audio state, 3 shows the calling animation
				switch (ap.getCallType())
				{
					case User.CALL_TYPE_NO_CALL:
					case User.CALL_TYPE_INCOMING_CALL:
					case User.CALL_TYPE_OUTGOING_CALL:
						// While the audio user is moving, a spinner replaces the icon and no image
						// is changed.
						if (ap.isMoving())
						{
							icon.setVisibility(View.GONE);
							progress.setVisibility(View.VISIBLE);
						}
						else
						{
							icon.setVisibility(View.VISIBLE);
							progress.setVisibility(View.GONE);

							if (ap.GetUserIcon() != User.UserIcon.AUDIO)
							{
								// StopAnimation runs before every image change so a frame
								// animation left running in a recycled row is halted first.
								StopAnimation(icon);
								icon.setImageResource(R.drawable.participant_status_audio);
							}

							// Hold takes precedence over mute, and mute over talking; each later
							// state is checked only when the earlier ones are off.
							if (ap.isHoldOn())
							{
								StopAnimation(icon);
								icon.setImageResource(R.drawable.participant_status_hold);
							}
							else if (ap.isMuted())
							{
								StopAnimation(icon);
								icon.setImageResource(R.drawable.participant_status_mute);
							}
							else if (ap.isTalking())
							{
								StopAnimation(icon);
								icon.setImageResource(R.drawable.animation_speak);
								// The cast expects animation_speak to load as an
								// AnimationDrawable; any ClassCastException is caught and logged
								// by the outer handler.
								icon.post(startIconAnimationRunnable((AnimationDrawable) icon.getDrawable()));
							}
						}
						break;

					case User.CALL_TYPE_CALL_IN_PROGRESS:
						icon.setVisibility(View.VISIBLE);
						progress.setVisibility(View.GONE);

						StopAnimation(icon);
						icon.setImageResource(R.drawable.animation_call);
						// Records CALLING on the audio user object itself, so the model changes as
						// a side effect of drawing.
						ap.SetUserIcon(User.UserIcon.CALLING);
						icon.post(startIconAnimationRunnable((AnimationDrawable) icon.getDrawable()));
						break;

					default:
						break;
				}
			}
			else
			{
				// No audio user, or chat mode: web icon, WEB recorded on the participant, and
				// phone hidden and cleared.
				icon.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);

				icon.setAnimation(null);
				icon.setImageResource(R.drawable.participants_status_web);
				p.SetUserIcon(User.UserIcon.WEB);

				if (p.isMe())
					pairingCode.setVisibility(View.VISIBLE);
				phone.setVisibility(View.GONE);
				phone.setText("");

				// Check if it's the public chat entry
				if ((p.getUserID().equals("-1") || p.getUserID().equals("-2")) && p.GetUserIcon() != User.UserIcon.PUBLICCHAT)
				{
					icon.setImageResource(R.drawable.chat_public);
					p.SetUserIcon(User.UserIcon.PUBLICCHAT);
				}
			}
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
		}
	}

	/**
	 * Reads the device owner's profile photo through the contacts provider, using the main
	 * activity's web view context. It returns a stream over the photo bytes, or null when there is
	 * no cursor, no row or no photo. The finally block closes the cursor on every path, including
	 * the return from inside the try.
	 */
	public InputStream openPhoto()
	{
		Uri contactUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = ANWMainActivity.getWebView().getContext().getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			if (cursor.moveToFirst())
			{
				byte[] data = cursor.getBlob(0);
				if (data != null)
				{
					return new ByteArrayInputStream(data);
				}
			}
		}
		finally
		{
			cursor.close();
		}
		return null;
	}

	/**
	 * Picks which of the six action buttons appear, based on the local user's role and whose row
	 * is drawn.
	 */
	private void SetActionButtonVisibility(View rv, ANWUser participant, final ANWUser audioParticipant)
	{
		try
		{
			ImageButton btnMute = rv.findViewById(R.id.swipe_mute);
			ImageButton btnHold = rv.findViewById(R.id.swipe_hold);
			ImageButton btnPromote = rv.findViewById(R.id.swipe_promote);
			ImageButton btnDisconnect = rv.findViewById(R.id.swipe_disconnect);
			ImageButton btnChat = rv.findViewById(R.id.swipe_chat);
			ImageButton btnRename = rv.findViewById(R.id.swipe_rename);

			// True for a plain participant as well as a presenter; anyone else takes the moderator
			// branch.
			boolean isPresenter = ANWConference.getInstance().userIsParticipant() || ANWConference.getInstance().userIsPresenter();

			if (isPresenter) // Current user is a participant or presenter
			{
				if (!participant.isMe())
				{ // Another user's row: only chat is offered
					btnChat.setVisibility((participant.IsAudioOnly()) ? View.GONE : View.VISIBLE);
					btnMute.setVisibility(View.GONE);
					btnHold.setVisibility(View.GONE);
					btnPromote.setVisibility(View.GONE);
					btnDisconnect.setVisibility(View.GONE);
					btnRename.setVisibility(View.GONE);
				}
				else // On my own user row: allow rename and mute
				{
					btnRename.setVisibility(View.VISIBLE);
					btnDisconnect.setVisibility((participant.isMe()) ? View.GONE : View.VISIBLE);
					btnHold.setVisibility((audioParticipant != null && !participant.isMe()) ? View.VISIBLE : View.GONE);
					btnMute.setVisibility((audioParticipant == null) ? View.GONE : View.VISIBLE);
					btnPromote.setVisibility(View.GONE);
					btnChat.setVisibility(View.GONE);
				}
			}
			else // Current user is a moderator
			{
				// Moderator view: promote only for users who are not audio only and are
				// participant or presenter; hold only on other users' rows with an audio user;
				// mute whenever there is an audio user; disconnect and chat never on the
				// moderator's own row.
				btnPromote.setVisibility((!participant.IsAudioOnly() && (participant.isParticipant() || participant.isPresenter())) ? View.VISIBLE : View.GONE);
				btnHold.setVisibility((audioParticipant != null && !participant.isMe()) ? View.VISIBLE : View.GONE);
				btnMute.setVisibility((audioParticipant == null) ? View.GONE : View.VISIBLE);
				btnDisconnect.setVisibility((participant.isMe()) ? View.GONE : View.VISIBLE);
				btnChat.setVisibility((participant.isMe()) || participant.IsAudioOnly() ? View.GONE : View.VISIBLE);
				btnRename.setVisibility(View.VISIBLE);
			}
			// Each button's frame (its word over it, participant_row) shows and hides with it
			for (ImageButton b : new ImageButton[] { btnMute, btnHold, btnPromote, btnDisconnect, btnChat, btnRename })
				((View) b.getParent()).setVisibility(b.getVisibility());
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
		}
	}

	/**
	 * Button images mirror the audio user's mute and hold state and the participant's presenter
	 * role. With no audio user, the mute and hold images stay as the recycled row had them.
	 */
	private void SetActionIcons(View rv, ANWUser p, ANWUser ap)
	{
		try
		{
			ImageButton btnMute = rv.findViewById(R.id.swipe_mute);
			ImageButton btnHold = rv.findViewById(R.id.swipe_hold);
			ImageButton btnPromote = rv.findViewById(R.id.swipe_promote);

			if (ap != null)
			{
				if (ap.isMuted())
				{
					btnMute.setImageDrawable(context.getResources().getDrawable(R.drawable.swipe_mute_on));
				}
				else
				{
					btnMute.setImageDrawable(context.getResources().getDrawable(R.drawable.swipe_mute));
				}
				if (ap.isHoldOn())
				{
					btnHold.setImageDrawable(context.getResources().getDrawable(R.drawable.swipe_hold));
				}
				else
				{
					btnHold.setImageDrawable(context.getResources().getDrawable(R.drawable.swipe_hold_on));
				}
			}
			if (p != null)
			{
				Drawable icon_off = context.getResources().getDrawable(R.drawable.swipe_promote);
				Drawable icon_on = context.getResources().getDrawable(R.drawable.swipe_promote_on);

				btnPromote.setImageDrawable(p.isPresenter() ? icon_on : icon_off);
			}
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
		}
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			// A null participant makes the later getUserID call throw; the outer catch logs it and
			// null is returned as the row.
			final ANWUser participant = GetParticipant(position);
			final ANWUser audioParticipant = GetParticipantAudio(participant);

			// A recycled row keeps every visibility, text and image from its last user, so each
			// helper below has to set what it touches.
			View rv = convertView;
			if (rv == null)
			{
				rv = inflater.inflate(R.layout.participant_row, null);
				// An ImageButton makes itself focusable whatever its layout says, and the list gives
				// no item click to a row holding a focusable view
				for (int id : new int[] { R.id.swipe_mute, R.id.swipe_hold, R.id.swipe_promote, R.id.swipe_disconnect, R.id.swipe_chat, R.id.swipe_rename })
					rv.findViewById(id).setFocusable(false);
			}

			// Update label and data visibility, depending on what we are showing
			rv.findViewById(R.id.participant_right_icon).setVisibility(allVisible && !chat ? View.VISIBLE : View.GONE);
			rv.findViewById(R.id.participant_row_name).setVisibility(allVisible ? View.VISIBLE : View.GONE);
			rv.findViewById(R.id.participant_row_phone).setVisibility(allVisible ? View.VISIBLE : View.GONE);

			// The order matters: SetIcon runs after SetPairingCode and the visibility lines above,
			// and may hide the pairing code and phone they showed.
			SetName(rv, participant);
			SetPairingCode(rv, participant);
			SetStatus(rv, participant);
			SetPhone(rv, participant, audioParticipant);
			SetIcon(rv, participant, audioParticipant);
			SetActionButtonVisibility(rv, participant, audioParticipant);
			SetActionIcons(rv, participant, audioParticipant);
			// The actions show on the open participant's row only; in chat mode never, and no action
			// listeners are needed
			rv.findViewById(R.id.back).setVisibility(!chat && participant.getUserID().equals(openUserID) ? View.VISIBLE : View.GONE);

			// Listen for action button clicks
			if (!chat)
			{
				ImageButton b = rv.findViewById(R.id.swipe_mute);
				b.setOnClickListener(view -> {
					try
					{
						ANWController.getInstance().closeOpenItems();
						// Sends the opposite of the current mute state; a null audio user throws
						// inside the try and is only logged.
						ANWServerCommandsHelper.muteToggle(audioParticipant.getUserID(), !audioParticipant.isMuted());
					}
					catch (Exception e)
					{
						ANWDebug.log(TAG, e);
					}
				});
				b = rv.findViewById(R.id.swipe_hold);
				b.setOnClickListener(view -> {
					try
					{
						ANWController.getInstance().closeOpenItems();
						ANWServerCommandsHelper.onHoldToggle(audioParticipant.getUserID(), !audioParticipant.isHoldOn());
					}
					catch (Exception e)
					{
						ANWDebug.log(TAG, e);
					}
				});
				b = rv.findViewById(R.id.swipe_promote);
				b.setOnClickListener(view -> {
					try
					{
						ANWController.getInstance().closeOpenItems();
						// Passes the participant's ID together with its isParticipant state.
						ANWController.getInstance().sendAction_userControlsPromote(participant.getUserID(), participant.isParticipant());
					}
					catch (Exception e)
					{
						ANWDebug.log(TAG, e);
					}
				});
				b = rv.findViewById(R.id.swipe_disconnect);
				b.setOnClickListener(view -> {
					try
					{
						ANWController.getInstance().closeOpenItems();
						// Disconnect does not act directly; it opens the popup activity with the
						// confirm dialog ID under "EDI" and the user ID under "UID", and NEW_TASK
						// allows starting it from this context.
						Intent participantSettings = new Intent(context, ANWPopupActivity.class);
						participantSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						participantSettings.putExtra("EDI", R.id.dialog_confirmDisconnectUser);
						participantSettings.putExtra("UID", participant.getUserID());
						context.startActivity(participantSettings);
					}
					catch (Exception e)
					{
						ANWDebug.log(TAG, e);
					}
				});
				b = rv.findViewById(R.id.swipe_rename);
				b.setOnClickListener(view -> {
					try
					{
						ANWController.getInstance().closeOpenItems();
						Intent participantSettings = new Intent(context, ANWPopupActivity.class);
						participantSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						participantSettings.putExtra("EDI", R.id.dialog_update_username);
						participantSettings.putExtra("UID", participant.getUserID());
						context.startActivity(participantSettings);
					}
					catch (Exception e)
					{
						ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
					}
				});
				b = rv.findViewById(R.id.swipe_chat);
				b.setOnClickListener(view -> {
					try
					{
						ANWController.getInstance().closeOpenItems();
						// The local chat hides the adapter's chat field inside this lambda; the
						// chat it gets supplies the recipients passed to OpenPrivateChat.
						ANWChat chat = ANWConference.getInstance().getChat(participant.getUserID(), participant.getUserID(), null, true, false, false);
						ANWController.getInstance().OpenPrivateChat(participant.getUserID(), chat.recipientId(), chat.recipient2Id(), false, false);
					}
					catch (Exception e)
					{
						ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
					}
				});
			}

			return rv;
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
			return null;
		}
	}

	/**
	 * Stops only a running AnimationDrawable, then clears any view animation as well.
	 */
	private void StopAnimation(ImageView animationImage)
	{
		try
		{
			if (animationImage.getDrawable() instanceof AnimationDrawable)
			{
				AnimationDrawable frameAnimation = (AnimationDrawable) animationImage.getDrawable();
				if (frameAnimation != null && frameAnimation.isRunning())
				{
					frameAnimation.stop();
				}
			}
			animationImage.setAnimation(null);
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	public long getItemId(int i)
	{
		return 0;
	}
}
