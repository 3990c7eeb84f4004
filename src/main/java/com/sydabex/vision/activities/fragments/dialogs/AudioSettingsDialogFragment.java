package com.sydabex.vision.activities.fragments.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.sydabex.common.controllers.Constants;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;

/**
 * Dialog listing four audio connection options. The row matching the stored audio mode shows a
 * check mark. The array index of each row doubles as the AudioMode value, because both
 * onViewCreated and CheckOption go between rows and modes through getValue and getFromValue.
 * Tapping another row animates the check mark across, writes the new mode to SettingsController
 * and dismisses. The optionChosen latch lets only the first tap of a dialog instance take effect.
 * A dismiss listener set from outside is kept here and called from onDismiss.
 */
public class AudioSettingsDialogFragment extends DialogFragmentBase implements View.OnClickListener {
	private static final String TAG = AudioSettingsDialogFragment.class.getSimpleName();
	private DialogInterface.OnDismissListener onDismissListener;
	/**
	 * Entry i in this array and in mOptionsTextResId describe the same row, and that row stands
	 * for AudioMode value i. For example, index 2 is the dial-in row, so the order must follow the
	 * enum values.
	 */
	private int[] mOptionsResId = {R.id.audio_option_voip, R.id.audio_option_dialout, R.id.audio_option_dialin, R.id.audio_option_already};
	private int[] mOptionsTextResId = {R.string.vision_audio_option_voip_text, R.string.vision_audio_option_dialout_text, R.string.vision_audio_option_dialin_text,
			R.string.vision_audio_option_alreadyconnected_text};
	private View[] mOptions;
	/**
	 * Once set by any tap, including the close button, it is never reset, so further taps are
	 * ignored until the dialog is recreated.
	 */
	private Boolean optionChosen = false;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		try {
			super.onViewCreated(view, savedInstanceState);
			Constants.AudioMode currentMode = SettingsController.getInstance().settings.audioMode;
			view.findViewById(R.id.audio_setting_close).setOnClickListener(this);
			mOptions = new View[mOptionsResId.length];
			for (int i = 0; i < mOptionsResId.length; ++i) {
				mOptions[i] = view.findViewById(mOptionsResId[i]);
				mOptions[i].setOnClickListener(this);
				TextView text = (TextView) mOptions[i].findViewById(R.id.audiosettings_option_text);
				text.setText(getString(mOptionsTextResId[i]));
				// Every check mark is hidden first, so only the current mode's mark shows after
				// the next step.
				CheckOption(Constants.AudioMode.getFromValue(i), false);
			}
			CheckOption(currentMode, true);
			// The dial-out row is only hidden, not removed, so the row indexes stay aligned with
			// the mode values.
			if (!RSPConferenceRights.isAudioDialOutEnabled) {
				View viewDialOut = view.findViewById(R.id.audio_option_dialout);
				viewDialOut.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// An exception stops the remaining setup, so later rows may have no click listener or
			// check state.
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	public void onClick(View view) {
		synchronized (optionChosen) {
			if (optionChosen) {
				return;
			}
			optionChosen = true;
		}
		if (view.getId() == R.id.audio_setting_close) {
			dismiss();
			return;
		}
		for (int i = 0; i < mOptionsResId.length; ++i) {
			if (mOptions[i] == view) {
				final Constants.AudioMode oldAudioMode = SettingsController.getInstance().settings.audioMode;
				final int oldIndex = oldAudioMode.getValue();
				final Constants.AudioMode newAudioMode = Constants.AudioMode.getFromValue(i);
				final int newIndex = newAudioMode.getValue();
				// Picking the already selected mode closes the dialog without animating or
				// changing settings.
				if (oldAudioMode == newAudioMode) {
					dismiss();
					return;
				}
				final View oldCheck = mOptions[oldIndex].findViewById(R.id.audiosettings_option_check);
				final View newCheck = mOptions[newIndex].findViewById(R.id.audiosettings_option_check);
				// The old mark fades out while spinning 0 to 360 degrees, and the new one fades in
				// while spinning back 360 to 0, together over 500 ms.
				ObjectAnimator anim1 = ObjectAnimator.ofFloat(oldCheck, "alpha", 1, 0);
				ObjectAnimator anim2 = ObjectAnimator.ofFloat(newCheck, "alpha", 0, 1);
				ObjectAnimator anim11 = ObjectAnimator.ofFloat(oldCheck, "rotation", 0, 360);
				ObjectAnimator anim22 = ObjectAnimator.ofFloat(newCheck, "rotation", 360, 0);
				// Both marks are made visible so the alpha animations are seen; the old mark's
				// final hiding waits for onAnimationEnd.
				CheckOption(oldAudioMode, true);
				CheckOption(newAudioMode, true);
				AnimatorSet set = new AnimatorSet();
				set.setDuration(500);
				set.playTogether(anim1, anim2, anim22, anim11);
				set.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						CheckOption(oldAudioMode, false);
						CheckOption(newAudioMode, true);
						// The new mode is stored only after the animation ends, so settings read
						// during those 500 ms still return the old mode.
						SettingsController.getInstance().settings.audioMode = newAudioMode;
						dismiss();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				set.start();
				break;
			}
		}
	}

	@Override
	public int getViewResId() {
		return R.layout.vision_audio_settings;
	}

	/**
	 * Shows or hides the check mark of the row at the mode's value; INVISIBLE keeps the row's
	 * layout space. For example, a mode with value 1 toggles the mark in the dial-out row.
	 */
	private void CheckOption(Constants.AudioMode idx, boolean check) {
		int vis = check ? View.VISIBLE : View.INVISIBLE;
		mOptions[idx.getValue()].findViewById(R.id.audiosettings_option_check).setVisibility(vis);
	}

	/**
	 * setOnDismissListener
	 *
	 * @param listener OnDismissListener
	 */
	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		// The listener is kept here rather than handed to the dialog, and onDismiss calls it.
		onDismissListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The base class finishes its own dismissal before the external listener runs.
		super.onDismiss(dialog);
		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
	}
}
