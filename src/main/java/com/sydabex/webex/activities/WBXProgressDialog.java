/*
 * Process-wide single progress dialog, reached through the getInstance field. Showing a dialog
 * dismisses the one already displayed and records the caller's tag. Only a hide call with the same
 * tag dismisses the dialog, so a caller cannot close a dialog that a later caller opened. Every
 * method catches and logs exceptions instead of throwing.
 */
package com.sydabex.webex.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sydabex.common.util.ANWDebug;

public class WBXProgressDialog {
	private static final String TAG = "WBXProgressDialog";
	
	private ProgressDialog progressDialog;
	private Context context;
	private boolean isDisplayed;
	/**
	 * Tag of the caller that opened the current dialog; hideProgressDialog compares against it.
	 */
	private int tagToClose;
	
	
	public static final WBXProgressDialog getInstance = new WBXProgressDialog();
	
	
	private WBXProgressDialog()
	{
		
	}

	public final void showProgressDialog(Context current, String message, int caller, DialogInterface.OnCancelListener onCancelCallback) {
		try {
			// Replaces any visible dialog, so at most one is open at a time.
			if(isDisplayed)
			{
				progressDialog.dismiss();
			}
			
			this.tagToClose = caller;

			progressDialog = ProgressDialog.show(current, "", message, true);
			progressDialog.setCancelable(true);
			
			if(onCancelCallback != null)
			{
				progressDialog.setOnCancelListener(onCancelCallback);
			}
			
			progressDialog.show();
			
			isDisplayed = true;
			context = current;
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}
	
	public final void updateProgressDialog(String message) {
		try {
			if(isDisplayed)
			{
				progressDialog.setMessage(message);
			}
			
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}
	
	public final void updateProgressDialogWithID(int idMessage) {
		try {
			if(isDisplayed)
			{
				progressDialog.setMessage(context.getString(idMessage));
			}
			
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}
	
	public final void hideProgressDialog(int caller) {
		try {
			// A caller whose tag differs from the last opener's leaves the dialog open, e.g.
			// hide(1) after show(..., 0, ...) does nothing.
			if(tagToClose == caller)
			{
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}
}
