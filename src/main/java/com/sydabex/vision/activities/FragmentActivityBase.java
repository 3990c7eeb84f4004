/*
 * Base activity that loads fonts, inflates views through a font-aware factory and keeps its own
 * ordered list of open DialogFragmentBase instances so that only the newest one is visible. The
 * message, rename and class-based show methods skip a dialog when one of the same class and key is
 * already tracked. Otherwise they pass it to the private showDialogFragment, which records it,
 * shows it through the support FragmentManager and re-applies visibility. A pause flag holds a
 * message dialog back until onResume, and onCreate rebuilds the list after the activity is
 * recreated.
 */
package com.sydabex.vision.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.sydabex.common.components.fonts.DefaultFactory;
import com.sydabex.common.components.fonts.FontManager;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.fragments.dialogs.RenameDialogFragment;
import com.sydabex.vision.components.ConnectionLostDialogFragment;
import com.sydabex.vision.components.MessageDialogFragment;
import com.sydabex.vision.components.WaitLowConsumptionModeDialogFragment;
import com.sydabex.vision.controllers.VisionPopupController;

import java.util.ArrayList;

public abstract class FragmentActivityBase extends FragmentActivity
{
	private static final String TAG =  FragmentActivityBase.class.getSimpleName();

	// ===========================================================
	// Fields
	// ===========================================================

	private ArrayList<DialogFragmentBase> mOpenedDialogs = new ArrayList<>();
	/**
	 * Holds at most one message dialog built while paused; a second one built before resume
	 * replaces the first.
	 */
	private DialogFragmentBase mShowDialogOnResume;
	/**
	 * Set in onPause and cleared in onResume; only the full showMessageDialogFragment checks it.
	 */
	private boolean mPaused = false;

	// ===========================================================
	// Constructor
	// ===========================================================

	public FragmentActivityBase()
	{
	}

	// ===========================================================
	// Android events
	// ===========================================================

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			Log.d(TAG, "onCreate: " + getClass().getName());

			// Runs inside super.onCreate, so fonts are loaded before subclasses call
			// setContentView after it.
			FontManager.getInstance().initialize(this, R.xml.fonts);

			// If we are rebuilt and we have no DialogFragment, try to find them in fragment list
			if ((savedInstanceState != null)&&(mOpenedDialogs.size() == 0))
			{
				// After recreation the field list starts empty while the FragmentManager has
				// restored the dialogs, so they are collected again and given back a reference to
				// this activity.
				FragmentManager fragmentManager = getSupportFragmentManager();
				// The fragment list is copied into an array before the loop, so the loop walks a
				// snapshot.
				if ((fragmentManager != null)&&(fragmentManager.getFragments() != null))
				{
					// Find our DialogFragmentBase
					for (Fragment fragment : (Fragment[]) fragmentManager.getFragments().toArray(new Fragment[fragmentManager.getFragments().size()]))
					{
						if (fragment instanceof DialogFragmentBase)
						{
							DialogFragmentBase dialogFragmentBase = (DialogFragmentBase) fragment;
							mOpenedDialogs.add(dialogFragmentBase);
							dialogFragmentBase.setFragmentActivityBase(this);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, ""+ex);
		}
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		try
		{
			// A new DefaultFactory inflates each view; returning null, which also happens after
			// any exception, lets the platform inflate the view itself.
			return new DefaultFactory().onCreateView(name, context, attrs);
		}
		catch (Exception ex)
		{
			Log.e(TAG, ""+ex);
		}

		return null;
	}

	@Override
	protected void onPause()
	{
		try
		{
			super.onPause();
			// Marks the activity paused so showMessageDialogFragment stores its dialog instead of
			// showing it.
			mPaused = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, ""+e);
		}
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
			// The stored dialog is shown once and cleared; mPaused is reset afterwards whether or
			// not one was waiting.
			if((mPaused) && (mShowDialogOnResume != null))
			{
				showDialogFragment(mShowDialogOnResume);
				mShowDialogOnResume = null;
			}
			mPaused = false;

			// Ensure only the last dialog is visible
			hideAllDialogsExceptLast();
		}
		catch (Exception e)
		{
			Log.e(TAG, ""+e);
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			super.onDestroy();

		}
		catch (Exception ex)
		{
			Log.e(TAG, ""+ex);
		}
	}

	// ===========================================================
	// GUI events
	// ===========================================================

	@SuppressLint("NewApi")
	public void lockOrientation()
	{
		// Fixes the current orientation by combining the rotation with the current screen size.
		// For example, a 1920x1080 size at ROTATION_90 has width > height and locks
		// SCREEN_ORIENTATION_LANDSCAPE, while 1080x1920 at the same rotation locks
		// REVERSE_PORTRAIT.
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		int height, width;

		Point point = new Point();
		display.getSize(point);
		height = point.y;
		width = point.x;

		switch (rotation) {
			case Surface.ROTATION_90:
				if (width > height)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_180:
				if (height > width)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case Surface.ROTATION_270:
				if (width > height)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			// Covers ROTATION_0 and any other value: taller than wide locks portrait, otherwise
			// landscape.
			default:
				if (height > width)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		Log.d(TAG, "XXX Orientation locked");
	}

	public void unlockOrientation()
	{
		// Gives control of orientation back to the system, undoing lockOrientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		Log.v(TAG, "Orientation unlocked");
	}


	/**
	 * Creates the dialog by reflection through its no-argument constructor unless a dialog of this
	 * exact class is tracked, with null passed as the key. It returns null on a duplicate or a
	 * failure and shows at once even while paused.
	 */
	public DialogFragmentBase showDialogFragment(Class<? extends DialogFragmentBase> desiredClass)
	{
		try
		{
			if(getDialog(desiredClass) == null)
			{
				return showDialogFragment((DialogFragmentBase) (desiredClass.newInstance()));
			}
			else
			{
				Log.w(TAG, String.format("%1$s already opened", desiredClass.toString()));
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, ""+ex);
		}

		return null;
	}

	/**
	 * The duplicate check receives initialValue as its key.
	 */
	public DialogFragmentBase showRenameDialogFragment(String initialValue)
	{
		try
		{
			if(getDialog(RenameDialogFragment.class, initialValue) == null)
			{
				return showDialogFragment(RenameDialogFragment.newInstance(initialValue));
			}
			else
			{
				ANWDebug.log(TAG, String.format("%1$s already opened", RenameDialogFragment.class.toString()), ANWDebug.eSeverityType.WARN);
			}
		}
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex);
		}
		return null;
	}

	/**
	 * Shortcut with no key, countdown or parameters that is always cancelable.
	 */
	public DialogFragmentBase showMessageDialogFragment(String title, String message, VisionPopupController.MessageType messageType, String okButtonText)
	{
		return showMessageDialogFragment(null, title, message, false, messageType, null, okButtonText, true);
	}

	public DialogFragmentBase showMessageDialogFragment(String title, String message, VisionPopupController.MessageType messageType, String okButtonText, boolean cancelable)
	{
		return showMessageDialogFragment(null, title, message, false, messageType, null, okButtonText, cancelable);
	}

	/**
	 * Keyed variant that is always cancelable.
	 */
	public DialogFragmentBase showMessageDialogFragment(String key, String title, String message, boolean messageBottomIsInCountdown, VisionPopupController.MessageType messageType, String parameters, String okButtonText)
	{
		return showMessageDialogFragment(key, title, message, messageBottomIsInCountdown, messageType, parameters, okButtonText, true);
	}

	/**
	 * Shown without a duplicate check, so each call adds another tracked dialog.
	 */
	public DialogFragmentBase showConnectionLostDialogFragment()
	{
		try
		{
			return showDialogFragment(ConnectionLostDialogFragment.newInstance());
		}
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex);
		}
		return null;
	}

	/**
	 * Like the connection-lost dialog, this one is shown without a duplicate check.
	 */
	public DialogFragmentBase showWaitLowConsumptionModeDialogFragment()
	{
		try
		{
			return showDialogFragment(WaitLowConsumptionModeDialogFragment.newInstance());
		}
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex);
		}
		return null;
	}

	/**
	 * Builds and configures a MessageDialogFragment, then shows it or, while paused, stores it for
	 * onResume. A duplicate and a stored dialog both return null.
	 */
	public DialogFragmentBase showMessageDialogFragment(String key, String title, String message, boolean messageBottomIsInCountdown, VisionPopupController.MessageType messageType, String parameters, String okButtonText, boolean cancelable)
	{
		try
		{
			if(getDialog(MessageDialogFragment.class, key) == null)
			{
				MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(title, message, messageBottomIsInCountdown);
				dialogFragment.setCancelable(cancelable);

				// A null or empty okButtonText falls back to the common_popup_ok string.
				if (!TextUtils.isEmpty(okButtonText))
				{
					dialogFragment.setOkButtonText(okButtonText);
				}
				else
				{
					dialogFragment.setOkButtonText(getString(R.string.common_popup_ok));
				}

				// MessageType.NULL leaves the dialog's message type unset; the connection-lost
				// type also gets the spinner animation.
				if (messageType != VisionPopupController.MessageType.NULL)
				{
					dialogFragment.setMessageType(messageType);

					if (messageType == VisionPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST)
					{
						dialogFragment.setAnimatedGif(R.drawable.vision_mobile_59_spinner);
					}
				}

				if(parameters != null)
				{
					dialogFragment.setParameter(parameters);
				}

				if(key != null)
				{
					dialogFragment.setKey(key);
				}

				// Don't fire the dialog while paused; it is shown on resume
				if(mPaused)
				{
					// Replaces any dialog already waiting; it is added to mOpenedDialogs only when
					// shown in onResume.
					mShowDialogOnResume = dialogFragment;
					return null;
				}

				return showDialogFragment(dialogFragment);
			}
			else
			{
				ANWDebug.log(TAG, String.format("%1$s already opened", MessageDialogFragment.class.toString()), ANWDebug.eSeverityType.WARN);
			}
		}
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex);
		}
		return null;
	}

	/**
	 * Adds the dialog to the list before show so hideAllDialogsExceptLast treats it as the newest,
	 * and takes it out again if showing fails. Every dialog uses TAG as its fragment tag.
	 */
	private DialogFragmentBase showDialogFragment(DialogFragmentBase dialogFragment)
	{
		try
		{
			FragmentManager fragmentManager = getSupportFragmentManager();

			//Add Fragment
			mOpenedDialogs.add(dialogFragment);
			dialogFragment.setFragmentActivityBase(this);
			dialogFragment.show(fragmentManager, TAG);


			hideAllDialogsExceptLast();

			return dialogFragment;
		}
		catch (Exception ex)
		{
			mOpenedDialogs.remove(dialogFragment);
			Log.e(TAG, ""+ex);
		}

		return null;
	}

	private void hideAllDialogsExceptLast()
	{
		// Only dialogs whose view has already been created are updated
		try
		{
			// Each dialog that already has a view posts a task to the UI thread. The task rereads
			// the list, so the last index and the view are judged when it runs. With three
			// dialogs, indices 0 and 1 become INVISIBLE and 2 becomes VISIBLE.
			for(int i = 0; i < mOpenedDialogs.size(); i++)
			{
				if(mOpenedDialogs.get(i).getView() != null)
				{
					final int finalInc = i;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							View v = mOpenedDialogs.get(finalInc).getView();
							{
								if (v != null)
								{
									if (finalInc == (mOpenedDialogs.size() - 1))
									{
										v.setVisibility(View.VISIBLE);
									}
									else
									{
										v.setVisibility(View.INVISIBLE);
									}
								}
							}
						}
					});
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, ""+ex);
		}
	}

	/**
	 * Drops the matching entry from the tracked list and re-applies visibility, so the entry now
	 * last becomes visible.
	 */
	public void hideDialogFragment(Class<? extends DialogFragmentBase> desiredClass, String key)
	{
		try
		{
			DialogFragmentBase dialog = getDialog(desiredClass, key);
			if(dialog != null)
			{
				mOpenedDialogs.remove(dialog);

				hideAllDialogsExceptLast();
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, ""+ex);
		}
	}


	// ===================================================
	// Public methods
	// ===================================================

	public DialogFragmentBase getDialog(Class<? extends DialogFragmentBase> desiredClass)
	{
		return getDialog(desiredClass, null);
	}

	/**
	 * True while any dialog is tracked, including those restored in onCreate.
	 */
	public boolean haveDialogFragment()
	{
		return (mOpenedDialogs.size() > 0);
	}

	// ===================================================
	// Private methods
	// ===================================================

	private DialogFragmentBase getDialog(Class<? extends DialogFragmentBase> desiredClass, String key)
	{
		// Matches the exact runtime class, not subclasses, and leaves the key test to checkKey;
		// the first match in opening order wins.
		for(DialogFragmentBase dialog : mOpenedDialogs)
		{
			if ((dialog.getClass() == desiredClass)&&(dialog.checkKey(key)))
			{
				return dialog;
			}
		}

		return null;
	}

}
