/*
 * Entry activity that reads a link from its launching intent, picks the screen that handles it,
 * starts that screen and finishes itself at the end of onCreate. A link containing the webexVOIP
 * marker first drops any active streaming connection and then opens WBXVoipActivity. Other links
 * go to the global number screen, the recording player, the current conference's main screen, or
 * login or splash. The static uri field carries the link from onCreate to onResume and to the log
 * lines of the static helpers. Most of the other lifecycle overrides only log the cross-launch
 * flag and uri.
 */
package com.sydabex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sydabex.R;
import com.sydabex.anywhere.activities.smartphone.ANWMainActivitySP;
import com.sydabex.anywhere.activities.tablet.ANWMainActivityTB;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWStreamingController;
import com.sydabex.anywhere.controllers.AnywhereConnectionController;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.service.MainService;
import com.sydabex.common.service.MainServiceController;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.common.util.ANWUrlParameters;
import com.sydabex.login.LoginActivity;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.main.MainActivity;
import com.sydabex.webex.activities.WBXVoipActivity;
import com.sydabex.webex.services.WBXVoipService;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;

public class DispatcherActivity extends ActivityBase {

	private static final String TAG = "DispatcherActivity";
	/**
	 * Static, so it keeps the last link across instances; a launch from history skips reading the
	 * intent and leaves the earlier value in place.
	 */
	public static String uri;
	/**
	 * Set inside the service-controller callback once the service instance is available.
	 */
	private MainService mCommonService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v(TAG, "onCreate");
		LogWebExCrossLaunchedState("onCreate - " + (savedInstanceState == null ? null: savedInstanceState.toString()));

		// Start the Audio Service
        ANWDebug.log(TAG, "Start or Awake Audio Service...", ANWDebug.eSeverityType.INFO);
        // The audio service is started on every creation, before any routing.
        Intent intentOnCreate = new Intent(this.getApplicationContext(), WBXVoipService.class);
        this.getApplicationContext().startService(intentOnCreate);
		    // Reset on each creation; it becomes true only if the link carries the marker checked
		    // below.
		    WBXVoipActivity.isWebExCrossLaunched = false; // Default assume it's not a Cross Launch case
    		LogSignForWebEx();
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			uri = getIntent().getDataString();
            WBXVoipActivity.uri = uri;
			if (uri != null) {
				ANWDebug.log(TAG, "URI found in Intent (" + getIntent().getDataString() + ")");
			}
			else {
				// Falls back to the "uri" extra, which arrives with forwarded extras such as those
				// from FirstMessageActivity.
				uri = getIntent().getStringExtra("uri");
                WBXVoipActivity.uri = getIntent().getStringExtra("uri");
				ANWDebug.log(TAG, "URI found in Intent extras (" + uri + ")");
			}
		}
		
		if (uri != null && uri.contains("webexVOIP"))
        {    
	        ANWDebug.log(TAG, "WebEx URI found :" + uri);
            WBXVoipActivity.isWebExCrossLaunched  = true;
        }

		// Check for webex
        if(WBXVoipActivity.isWebExCrossLaunched)
		{
		  // An active streaming session is disconnected with the "*" argument before the VoIP
		  // activity starts.
		  if (ANWStreamingController.getInstance().isConnected()) {
				ANWController
						.getInstance()
						.sendAction_userControlsDisconnect("*");
			}

			ANWDebug.log(TAG, "Start the WebEx Activity.");
			Intent intentWbx = new Intent(this, WBXVoipActivity.class);
			intentWbx.putExtra("uri", uri);
			// With CLEAR_TOP, if WBXVoipActivity is already in the task, the activities above it
			// are closed and no new copy is stacked on top.
			intentWbx.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentWbx);
		}
        else
		{
			startAnywhereVisionOrGlobalNumOrRecordingPlayer(uri);
		}

		// The shared typefaces are loaded from the app assets after routing, on every creation.
		ANWConstant.TYPEFACE_ROBOTO = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Regular.ttf");

		ANWConstant.TYPEFACE_ROBOTO_BOLD = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Bold.ttf");

		// Finishes in every case; this activity only dispatches.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogWebExCrossLaunchedState("onResume");
        // While the flag is set, each resume starts WBXVoipActivity again with the same uri.
        if(WBXVoipActivity.isWebExCrossLaunched)
        {
            ANWDebug.log(TAG, "crossLaunch from the resume.");
            startActivity(new Intent(this, WBXVoipActivity.class).putExtra("uri", uri));
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogWebExCrossLaunchedState("onDestroy");
	}
	
    @Override
    protected void onStop() {
        super.onStop();
        LogWebExCrossLaunchedState("onStop");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart called");
        LogWebExCrossLaunchedState("onStart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogWebExCrossLaunchedState("onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogWebExCrossLaunchedState("onRestart");
    }

	/**
	 * Tries handlers in order: global number, then recording player, then conference link. For a
	 * conference link, an existing connection goes to the main screen if the link names the same
	 * conference or names none. A kicked user with no link goes to login. Every other case
	 * registers the connection controllers with the main service and then opens login or splash.
	 */
	public void startAnywhereVisionOrGlobalNumOrRecordingPlayer(String uri)
	{
		if (ConnectionController.getInstance().isGlobalNum(this, uri))
		{
			Intent intent = new Intent(this, GlobalNumActivity.class);
			ANWDebug.log(TAG, "GlobalNumActivity: " + uri);
			startActivity(intent);
		}
		else if (isRecordingPlayer(uri))
		{
			Intent intent = new Intent(this, RecordingPlayerActivity.class);
			ANWDebug.log(TAG, "RecordingPlayerActivity: " + uri);
			startActivity(intent);
		}
		else
		{
			ANWDebug.log(TAG, "StartAnywhereVisionOrGlobalNum - get parameters of url: " + uri);
			Bundle bundle = null;
			if (uri != null)
				bundle = getUrlParameters(uri);
			ConnectionController connectionController = ConnectionController.getInstance();
			// If connected to a conference and the parameters are not passed
			// or url
			// has the same conf ref, go to main screen where connected
			// conference
			// is presented
			if (connectionController.isConnected()
					&& !connectionController
							.getDisconnectingIsInProgress()
					&& (bundle == null || bundle.getString("confRef") == null
					|| bundle.getString("confRef").equals(
					SettingsController.getInstance().settings.confRef)))
			{
				// In vision mode the main screen opens only once MainActivityController is
				// initialized; otherwise nothing starts and the activity just finishes.
				if (ConnectionController.getInstance().isVision())
				{
					if (MainActivityController.getInstance().initialized)
					{
						goToMainActivity(this);
					}
				}
				else
				{
					goToMainActivity(this);
				}
			}
			else if (connectionController.wasKicked()
					&& bundle == null)
			{
				// Reached only after a kick when there is no link bundle; opens login instead of
				// rejoining.
				startLoginOrSplashScreenIntent(this, null);
			}
			else
			{
				Log.d(TAG, "Initializing service controller");
				// The callback runs once the main service is available. It gives the service to
				// both connection controllers as their context and registers them for its bus
				// events. Login or splash starts right after this call, without waiting for the
				// callback.
				MainServiceController.getInstance().initController(
						getApplicationContext(), new Utils.Callback() {

							@Override
							public void execute(Object object) {
								mCommonService = MainServiceController
										.getInstance().getServiceInstance();
								AnywhereConnectionController
										.getInstance();
								AnywhereConnectionController
										.getInstance().setContext(
												mCommonService);
								mCommonService
										.registerToBusEvent(AnywhereConnectionController
												.getInstance());
								VisionConnectionController visionController = VisionConnectionController
										.getInstance();
								visionController
										.setContext(mCommonService);
								mCommonService
										.registerToBusEvent(visionController);
							}

							@Override
							public void failed(Object object, Throwable error) {
								Log.e(TAG,
										"XXX Could not register connection controllers");
							}
						});

				startLoginOrSplashScreenIntent(this, bundle);
			}
		}

	}

	/**
	 * Records from resources whether the device is a tablet. A given bundle (a join via link)
	 * opens SplashScreenActivity with the bundle as extras; otherwise loginFromLink is cleared and
	 * LoginActivity opens.
	 */
	public static void startLoginOrSplashScreenIntent(Context context, Bundle bundle) {
		ANWDebug.log(TAG, "startLoginOrSplashScreenIntent");
		
		MainService.setIsTablet(context.getResources().getBoolean(R.bool.isTablet));
		
		Intent intent;
		if (bundle != null) { // join via link
			intent = new Intent(context, SplashScreenActivity.class);
			if (bundle != null)
				intent.putExtras(bundle);
		} else {
			SettingsController.getInstance().settings.loginFromLink = false;
			intent = new Intent(context, LoginActivity.class);
	        if(bundle != null)
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtras(bundle);
			}
		}

        ANWDebug.log(TAG, "startLoginOrSplashScreenIntent(" + WBXVoipActivity.isWebExCrossLaunched + ", " + uri +")");
        context.startActivity(intent);
	}

	/**
	 * Vision connections open MainActivity; otherwise the tablet flag set in
	 * startLoginOrSplashScreenIntent picks the tablet or smartphone main activity.
	 */
	public static void goToMainActivity(Context context) {
		Intent intent;
		if (ConnectionController.getInstance().isVision()) {
			intent = new Intent(context, MainActivity.class);
		} else {
			if (MainService.isTablet)
			{
				intent = new Intent(context, ANWMainActivityTB.class);
			}
			else
			{
				intent = new Intent(context, ANWMainActivitySP.class);
			}
		}
		context.startActivity(intent);
	}
	
	/**
	 * True only for an http or https link whose remainder contains /player/?q=; a path with
	 * /player?q=, missing the slash, does not match.
	 */
	private boolean isRecordingPlayer(String uri)
	{
		if (uri != null)
		{
			Matcher matcher = Utils.regexPattern("^https?\\://.*?/player/\\?q=.*", uri);
			if (matcher != null && matcher.find())
				return true;
		}
		return false;
	}
	
	/**
	 * Builds the join bundle with the keys confRef, PINCode and OTMCode, plus name or isModerator
	 * in some cases. An encoded P parameter takes precedence over plain query parameters. Any
	 * exception is logged, and whatever the bundle holds by then is returned.
	 */
	private Bundle getUrlParameters(String url) {
		Bundle bundle = null;
		try {

			if (url != null) {
				
				Uri uri = Uri.parse(url);
				bundle = new Bundle();
				
				// If P's Conference equals the stored conference reference, the stored reference
				// and moderator PIN are used and isModerator is set. Otherwise Conference, PIN and
				// OTMCode are taken from P and trimmed, with null for any that are absent.
				if (uri.getQueryParameterNames().contains("P")) {
					try {
						ANWUrlParameters params = new ANWUrlParameters(
								uri.getQueryParameter("P"));
						if (params.getValue("Conference") != null && params.getValue("Conference").trim()
								.equals(SharedPreferencesController
										.getInstance().getConfRef(this))) {
							bundle.putString("confRef",
									SharedPreferencesController.getInstance()
											.getConfRef(this));
							bundle.putString("PINCode",
									SharedPreferencesController.getInstance()
											.getModPin(this));
							bundle.putBoolean("isModerator", true);
							bundle.putString("OTMCode",
									params.getValue("OTMCode"));
						} else {
							bundle.putString(
									"confRef",
									params.getValue("Conference") == null ? null
											: params.getValue("Conference")
													.trim());
							bundle.putString("PINCode",
									params.getValue("PIN") == null ? null
											: params.getValue("PIN").trim());
							bundle.putString("OTMCode",
									params.getValue("OTMCode") == null ? null
											: params.getValue("OTMCode").trim());

						}
					} catch (UnsupportedEncodingException e) {
						ANWDebug.log(TAG, e);
					}

				} else {
					// Plain keys are matched ignoring case, so Conference=123&PIN=9 gives confRef
					// 123 and PINCode 9; a repeated key contributes only its first value.
					for (String key : uri.getQueryParameterNames()) {

						if (key.toLowerCase().equals("conference")) {
							bundle.putString("confRef",
									uri.getQueryParameter(key));
						}

						if (key.equalsIgnoreCase("pin")) {
							bundle.putString("PINCode",
									uri.getQueryParameter(key));
						}

						if (key.toLowerCase().equals("name")) {
							bundle.putString("name", uri.getQueryParameter(key));
						}
						
						if (key.toLowerCase().equals("otmcode")) {
							bundle.putString("OTMCode", uri.getQueryParameter(key));
						}
					}
				}
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}

		return bundle;
	}

    private void LogWebExCrossLaunchedState(String methodName){
        ANWDebug.log(TAG, methodName + "(" + WBXVoipActivity.isWebExCrossLaunched + ", " + uri + ")");
    }
    
   /**
    * Logs each signing certificate of this package as a character string; if the package is not
    * found, only a stack trace is printed.
    */
   private void LogSignForWebEx(){   
	   PackageManager pm = getPackageManager();
		try {
			PackageInfo pInfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);

			Signature[] signatures = pInfo.signatures;

			for (Signature sg : signatures)
				ANWDebug.log(TAG,"sign = " + sg.toCharsString());

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
  }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogWebExCrossLaunchedState("onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogWebExCrossLaunchedState("onRestoreInstanceState");
    }
}
