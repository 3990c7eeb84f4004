package com.sydabex.webex.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.webex.services.IVoipServiceListener;
import com.sydabex.webex.services.WBXVoipService;
import com.sydabex.webex.services.WBXVoipServiceConnection;

/**
 * Call screen of a VoIP audio link, one that contains "webexVOIP", such as
 * sydabex://webexVOIP?protocol=rtmp&serverAddr=HOST:PORT&token=TOKEN&proxy=NAME&attendeeID=ID&isMod=false
 * (README, "VoIP links"). It binds and starts the audio service, starts the call with the link's
 * parameters, shows the connecting progress and the call state, and offers hang-up, DTMF and
 * the speaker switch.
 */
public class WBXVoipActivity extends ActivityBase implements IVoipServiceListener {
	private static final String TAG = "WBXVoipActivity";
	private static final int REQUEST_RECORD_AUDIO = 1;

	/**
	 * The link of the running call. The notification reopens this screen through it; the service
	 * clears it when the call ends.
	 */
	public static String uri;
	/** Set when the app was opened by a webexVOIP link. */
	public static boolean isWebExCrossLaunched;

	private WBXVoipService mService;
	private boolean mBound;
	private final WBXVoipServiceConnection mServiceConnection = new WBXVoipServiceConnection();
	private TextView mState;
	private Button mSpeaker;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ((WBXVoipService.WBXVoipBinder) binder).getService();
			// Back from the notification, the call is already running.
			if (!mService.IsRunning()) {
				mService.Start(getStartBundle(uri));
			} else if (mService.IsVoipConnected()) {
				onStartCall(null);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voip_webex);
		mState = findViewById(R.id.wbx_voip_state);
		mSpeaker = findViewById(R.id.wbx_voip_speaker);

		// From DispatcherActivity the link is the "uri" extra; from the notification, the data.
		String link = getIntent().getStringExtra("uri");
		if (link == null) link = getIntent().getDataString();
		if (link != null) uri = link;

		ViewGroup keypad = findViewById(R.id.wbx_voip_keypad);
		for (int i = 0; i < keypad.getChildCount(); i++) {
			keypad.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mService != null) mService.SendDTMF(((Button) v).getText().toString());
				}
			});
		}
		mSpeaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mService != null) mService.ToggleCallOnEarSpeaker();
			}
		});
		findViewById(R.id.wbx_voip_hang_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mService != null) mService.StopCall();
				else finish();
			}
		});

		mServiceConnection.setVoipServiceListener(this);
		mServiceConnection.StartConnection(this);

		if (uri == null) {
			ANWDebug.log(TAG, "No VoIP link to call.", ANWDebug.eSeverityType.ERROR);
			finish();
		} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			new WBXConnection(this).execute(this, null);
		} else {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_RECORD_AUDIO) return;
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			new WBXConnection(this).execute(this, null);
		} else {
			// The call can't record without the microphone.
			mState.setText(R.string.wbx_voip_microphone_needed);
		}
	}

	/**
	 * Called by WBXConnection on its worker thread: starts the audio service, which outlives this
	 * screen during the call, and binds to it; the call starts once it is bound.
	 */
	void BindToAudioService() {
		Intent intent = new Intent(getApplicationContext(), WBXVoipService.class);
		startService(intent);
		mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The start bundle of WBXVoipService.Start: the link's query parameters of the same names, the
	 * Android release as os and the app's version.
	 */
	private Bundle getStartBundle(String link) {
		Uri u = Uri.parse(link);
		Bundle data = new Bundle();
		for (String key : new String[] {"protocol", "serverAddr", "token", "proxy", "attendeeID"}) {
			data.putString(key, u.getQueryParameter(key));
		}
		data.putBoolean("isMod", Boolean.parseBoolean(u.getQueryParameter("isMod")));
		data.putString("os", Build.VERSION.RELEASE);
		try {
			data.putString("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			ANWDebug.log(TAG, e);
		}
		return data;
	}

	@Override
	protected void onDestroy() {
		mServiceConnection.StopConnection(this);
		if (mBound) unbindService(mConnection);
		super.onDestroy();
	}

	// IVoipServiceListener, on the main thread

	@Override
	public void onStartService(Bundle data) {
	}

	@Override
	public void onStopService(Bundle data) {
	}

	@Override
	public void onStartCall(Bundle data) {
		WBXProgressDialog.getInstance.hideProgressDialog(0);
		mState.setText(R.string.wbx_voip_in_call);
		onSpeakerChanged(data);
	}

	@Override
	public void onStopCall(Bundle data) {
		WBXProgressDialog.getInstance.hideProgressDialog(0);
		mState.setText(R.string.voip_call_disconnected);
		finish();
	}

	@Override
	public void onError(Bundle data) {
		onStopCall(data);
	}

	@Override
	public void onSpeakerChanged(Bundle data) {
		// On the ear speaker the button offers the loudspeaker, and the other way round.
		if (mService != null) {
			mSpeaker.setText(mService.GetEarSpeakerState() ? R.string.wbx_notification_speaker_mode : R.string.wbx_voip_earpiece);
		}
	}
}
