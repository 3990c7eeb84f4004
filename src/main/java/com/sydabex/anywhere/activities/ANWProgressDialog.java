/*
 * One shared instance manages at most one progress dialog at a time. Each show call dismisses any
 * displayed dialog, then records the new dialog, its close tag and its context. hideProgressDialog
 * closes it only for the matching tag, and updates change the message only while isDisplayed is
 * set.
 */
package com.sydabex.anywhere.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;

public class ANWProgressDialog
{
	private static final String TAG = "ANWProgressDialog";

	/**
	 * The singleton itself, despite the method-like name.
	 */
	public static final ANWProgressDialog getInstance = new ANWProgressDialog();

	private ProgressDialog progressDialog;
	private boolean isDisplayed;
	/**
	 * A hide call with any other tag is ignored: show with tag 3, then hide(5), leaves the dialog
	 * up.
	 */
	private int tagToClose;
	/**
	 * Kept so updateProgressDialogWithID can resolve string IDs.
	 */
	private Context context;

	private ANWProgressDialog()
	{
	}

	public final void showProgressDialog(Context context, String message, int tagToClose, DialogInterface.OnCancelListener onCancelListener)
	{
		try
		{
			if (isDisplayed)
			{
				progressDialog.dismiss();
			}

			this.tagToClose = tagToClose;
			// Indeterminate, with an empty title, and the user may cancel it.
			progressDialog = ProgressDialog.show(context, "", message, true);
			progressDialog.setCancelable(true);

			if (onCancelListener != null)
			{
				progressDialog.setOnCancelListener(onCancelListener);
			}
			progressDialog.show();
			isDisplayed = true;
			this.context = context;
		}
		catch (Exception e)
		{
			Log.e(TAG, "" + e);
		}
	}

	public final void showProgressDialog(Context context, int messageId, int titleId, int tagToClose, int answerButtonid, DialogInterface.OnClickListener answerListener)
	{
		try
		{
			if (isDisplayed)
			{
				progressDialog.dismiss();
			}

			Resources resources = context.getResources();
			this.tagToClose = tagToClose;

			progressDialog = new ProgressDialog(context);

			progressDialog.setTitle(titleId);
			// The message resource is used as a format string, and its argument is the text of the
			// answer button.
			progressDialog.setMessage(String.format((String) resources.getText(messageId), resources.getText(answerButtonid)));
			// Not cancelable, so only the negative button or hideProgressDialog closes it.
			progressDialog.setCancelable(false);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getText(answerButtonid), answerListener);

			progressDialog.show();
			isDisplayed = true;
			this.context = context;
		}
		catch (Exception e)
		{
			Log.e(TAG, "" + e);
		}
	}

	public final void updateProgressDialog(String message)
	{
		try
		{
			if (isDisplayed)
			{
				progressDialog.setMessage(message);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "" + e);
		}
	}

	public final void updateProgressDialogWithID(int messageId)
	{
		try
		{
			if (isDisplayed)
			{
				// Uses the context saved by the last show call to resolve the ID.
				progressDialog.setMessage(context.getString(messageId));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "" + e);
		}
	}

	public final void hideProgressDialog(int tag)
	{
		try
		{
			// isDisplayed is cleared only on a tag match, even when no dialog exists.
			if (tagToClose == tag)
			{
				isDisplayed = false;
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "" + e);
		}
	}
}
