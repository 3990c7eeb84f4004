/*
 * Background task that starts a VoIP connection. On the UI thread it first shows the shared
 * progress dialog with caller tag 0. If the user cancels that dialog, the WBXVoip singleton is
 * disposed. In the background it takes a WBXVoipActivity as the first argument and asks it to bind
 * to the audio service. Any exception, including a wrong argument type, is logged and the task
 * still completes.
 */
package com.sydabex.webex.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.sydabex.anywhere.R;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.webex.models.WBXVoip;

public class WBXConnection extends AsyncTask<Object, Integer, WBXVoip> {
	private static final String TAG = "WBXConnection";

	private String token;
	
	private String ddi;
	private String os;
	private String proxy;

	private boolean isModerator;
	private boolean isDialOutMode = true;
	
	private Context mContext;
	
	private String serverAddr;
	private String attendeeID;

	private String version;
	private String protocol;
	private String helpURL;


	public WBXConnection(Context context)
	{
		super();
		mContext = context;
	}

	@Override
	protected WBXVoip doInBackground(Object... objects) {
		WBXVoip voip = null;

		try {
			// Arguments are read by position: index 0 must be the activity and index 1 a string.
			WBXVoipActivity mVoipActivity = (WBXVoipActivity) objects[0];

			String ddi = (String) objects[1];

			mVoipActivity.BindToAudioService();
		} catch (Exception e) {
			ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
		}

		return voip;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Runs on the UI thread before doInBackground, so the dialog is already showing while the
		// binding takes place.
		ANWDebug.log(TAG, "Display waiting wheel");
		
		// Display the progress dialog when connecting
		WBXProgressDialog.getInstance.showProgressDialog(mContext, mContext.getResources().getString(R.string.login_connecting), 0,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the waiting dialog releases the shared VoIP instance.
						WBXVoip voip = WBXVoip.getInstance();
						voip.Dispose();
					}
				});
	}

	@Override
	protected void onPostExecute(WBXVoip result) {
		super.onPostExecute(result);
	}
}
