/*
 * Shows the startup screen and sends the app on from the launching intent: extras with a
 * conference reference and PIN start a conference login attempt, possibly after asking for a name;
 * anything else opens LoginActivity after a fixed delay. The activity listens for connection
 * callbacks and EventBus events. A CALCULATE_PERMISSIONS event decides which runtime permissions
 * to request. The request result then leads to the lobby, the Anywhere success broadcast or the
 * permission-denied dialog. isWaitingForPermission and loginSuccessfulForVision carry state from
 * askPermissions to onRequestPermissionsResult, and every path that finishes the screen also
 * unlocks the orientation locked in onCreate.
 */
package com.sydabex.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydabex.FragmentActivityBase;
import com.sydabex.R;
import com.sydabex.activities.components.AppMessageDialogFragment;
import com.sydabex.anywhere.controllers.ANWHttpClient;
import com.sydabex.anywhere.controllers.AnywhereConnectionController;
import com.sydabex.common.components.AnimateButton;
import com.sydabex.common.components.EditTextWithKeyboardHandler;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.PermissionController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.service.MainService;
import com.sydabex.common.service.MainServiceController;
import com.sydabex.common.service.eventListeners.IConnectionListener;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.login.LoginActivity;
import com.sydabex.vision.controllers.VisionChatController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.controllers.VisionHttpClient;
import com.sydabex.vision.lobby.LobbyActivity;
import com.sydabex.vision.service.CalendarJobService;
import com.sydabex.vision.service.CalendarScanReceiver;

import org.greenrobot.eventbus.Subscribe;

/**
 * Splash screen displayed at startup, which will automatically log on the user
 */
public class SplashScreenActivity extends FragmentActivityBase implements IConnectionListener
{
	/**
	 * Delay in milliseconds before the Anywhere route opens LoginActivity; the spinner or name
	 * form appears 150 ms after it, at 2150 ms.
	 */
	private static final int SPLASH_TIME_OUT = 2000;
	/**
	 * onRequestPermissionsResult ignores results carrying any other request code.
	 */
	private static final int PERMISSION_REQUEST_CODE = 102;
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null while no splash is
	 * alive.
	 */
	private static SplashScreenActivity mInstance;
	/**
	 * Endless spinner animator, created at most once per instance and cancelled in onDestroy.
	 */
	private ObjectAnimator mAnimator;
	/**
	 * Launching intent's extras, stored only once a conference login attempt starts; null before
	 * that.
	 */
	private Bundle mAutoLoginParams;
	/**
	 * True between onPause and onResume; while set, CALCULATE_PERMISSIONS events and deferred
	 * auto-logins are skipped.
	 */
	private boolean mPaused = false;
	/**
	 * Set by a wait-for-moderator notification. It makes loginANW open the waiting screen instead
	 * of broadcasting success, and it blocks repeated permission checks until goToWaitForModerator
	 * clears it.
	 */
	private boolean mGoToWaitForModeratorAfterCheckPermissions = false;
	private static final String TAG = "SplashScreenActivity";
	/**
	 * Keeps a second denied dialog from stacking and makes CALCULATE_PERMISSIONS events ignored
	 * while one is shown.
	 */
	private boolean mPermissionDeniedDialogOpened = false;

	/**
	 * @return The instance of this activity
	 */
	public static SplashScreenActivity getInstance()
	{
		return mInstance;
	}

	/**
	 * @return The parameters for automatic login
	 */
	public Bundle getAutoLoginParams()
	{
		return mAutoLoginParams;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		lockOrientation();
		setContentView(R.layout.activity_splash_screen);
		mInstance = this;

		// Registers for the IConnectionListener callbacks below; onDestroy removes the listener
		// again.
		MainServiceController.getInstance().addServiceListener(this, true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mPaused = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mPaused = false;
		// Runs on every resume, not only after creation; this is how a login deferred while paused
		// is picked up.
		manageAutoLogin();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
	{
		if (requestCode == PERMISSION_REQUEST_CODE)
		{
			// grantedCamera covers both camera and microphone, and grantedAll ignores the
			// calendar. Example: CAMERA granted, RECORD_AUDIO denied, READ_CALENDAR granted gives
			// grantedCamera false, grantedAll false, grantedCalendar true.
			boolean grantedAll = true;
			boolean grantedCamera = true;
			boolean grantedCalendar = false;

			for (int i = 0; i < permissions.length; i++)
			{
				if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) || permissions[i].equals(Manifest.permission.CAMERA))
				{
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
					{
						grantedCamera = false;
					}
				}

				if (permissions[i].equals(Manifest.permission.READ_CALENDAR) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
				{
					grantedCalendar = true;
				}

				if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !permissions[i].equals(Manifest.permission.READ_CALENDAR))
				{
					grantedAll = false;
				}
			}

			// Only a request started by askPermissions is handled; a result arriving without one
			// does nothing.
			if (isWaitingForPermission)
			{
				if (grantedCalendar)
				{
					// The background calendar job is scheduled only on API 24 and above, while the
					// immediate scan runs on every version.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						CalendarJobService.startJob(getApplicationContext());
					}

					CalendarScanReceiver.getInstance().scanCalendar(getApplicationContext());
				}

				// This flag holds the isVision value passed to askPermissions. The conference path
				// needs only camera and microphone, while the Anywhere path needs every requested
				// permission except the calendar.
				if (loginSuccessfulForVision)
				{
					if (grantedCamera)
					{
						goToLobby();
					}
					else // Already logged but no camera => disconnect and show the permission denied dialog
					{
						ConnectionController.getInstance().disconnect(false, true);
						openPermissionDeniedDialog();
					}
				}
				else // Not logged yet => AutoLogin to Anywhere
				{
					if (grantedAll)
					{
						loginANW();
					}
					else // Disconnect and show the permission denied dialog
					{
						ConnectionController.getInstance().disconnect(false, true);
						openPermissionDeniedDialog();
					}
				}

				// Cleared so that a later result without a new request is ignored.
				isWaitingForPermission = false;
			}
		}
	}

	/**
	 * Opens LobbyActivity flagged as coming from a link, stops EventBus delivery, marks the
	 * connection as up and closes the splash.
	 */
	private void goToLobby()
	{
		// This conference's chat starts empty, as after a typed login
		VisionChatController.getInstance(getApplicationContext()).clearChatMessages();
		Intent lobbyActivity = new Intent(SplashScreenActivity.this, LobbyActivity.class);
		lobbyActivity.putExtra("clickedOnLink", true);
		startActivity(lobbyActivity);
		// We don't need to receive EventBus messages anymore
		MainServiceController.getInstance().unregisterToEventBus(this);
		ConnectionController.getInstance().setIsConnected(true);

		finish();
		unlockOrientation();
	}

	/**
	 * Stop animations
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (mAnimator != null)
		{
			mAnimator.cancel();
			mAnimator = null;
		}

		MainServiceController.getInstance().removeServiceListener(this);
		// A splash that is gone takes no more events (its refusal paths finish it registered).
		MainServiceController.getInstance().unregisterToEventBus(this);
		// Cleared so getInstance never hands out a destroyed activity.
		mInstance = null;
	}

	/**
	 * Manage automatic login (separate Vision links and Anywhere links)
	 */
	private void manageAutoLogin()
	{
		// In a conference, a link to another one leaves it first: this comes back once it is left,
		// unless the splash was closed meanwhile; a paused splash logs in on its onResume
		Runnable login = () -> runOnUiThread(() -> {
			if (!isFinishing() && !mPaused)
			{
				manageAutoLogin();
			}
		});
		// When a revert is under way, the controller takes the callback and returns true, and this
		// call stops. The second controller is asked only if the first returns false.
		if (AnywhereConnectionController.getInstance().isRevertingConnection(login) || VisionConnectionController.getInstance().isRevertingConnection(login))
		{
			return;
		}
		Intent intent = getIntent();
		Bundle params = intent.getExtras();
		String participantName = "";
		boolean waitForMod = false;
		boolean waitForModAnswer = false;

		// An isModerator extra skips the saved-name lookup, so participantName stays empty unless
		// a name extra is given.
		if (params != null && params.containsKey("isModerator"))
		{
			waitForMod = params.getBoolean("isModerator");
		}
		else
		{
			String savedUserName = SharedPreferencesController.getInstance().getName(this);

			// The device profile name only pre-fills the name field; it does not set
			// waitForModAnswer, so the form is still shown.
			if (savedUserName.isEmpty())
			{
				savedUserName = getOwnerName();
			}

			participantName = savedUserName;

			// A non-empty saved name counts as known, so the conference login proceeds without
			// asking.
			if (!Utils.isEmpty(SharedPreferencesController.getInstance().getName(this)))
			{
				waitForModAnswer = true;
				participantName = SharedPreferencesController.getInstance().getName(this);
			}
		}

		// Both confRef and PINCode must be present; OTMCode may be missing, in which case
		// getString yields null.
		if (params != null && params.containsKey("confRef") && params.containsKey("PINCode"))
		{
			// VISION AUTO LOGIN
			if (params.containsKey("name"))
			{
				// Give priority to name in params
				String nameParam = params.getString("name");

				if (!Utils.isEmpty(nameParam))
				{
					participantName = nameParam;
					waitForModAnswer = true;
				}
			}

			// Example: not a moderator, no saved name and no name extra leaves both flags false,
			// so the name form opens pre-filled with the profile name.
			if (!waitForModAnswer && !waitForMod)
			{
				// Ask for participant name
				startSpinnerAnimation(true, participantName);
			}
			else
			{
				// Auto login Vision
				mAutoLoginParams = params;
				String serverUrl = SharedPreferencesController.getInstance().getServerUrl(getApplicationContext());
				String confRef = params.getString("confRef");
				String PINCode = params.getString("PINCode");
				String OTMCode = params.getString("OTMCode");
				// waitForMod is forwarded, so a moderator logs in directly even with an empty
				// participant name.
				ConnectionController.getInstance().loginAttempt(serverUrl, participantName, confRef, PINCode, OTMCode, waitForMod, true, true, true);

				startSpinnerAnimation();
			}
		}
		else
		{
			// Anywhere Login
			Handler handler = new Handler();
			// The Anywhere route waits SPLASH_TIME_OUT, then opens LoginActivity in a fresh task
			// and forwards every extra of the launching intent.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Intent loginIntent = new Intent(SplashScreenActivity.this, LoginActivity.class);
					loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

					if (params != null)
					{
						loginIntent.putExtras(params);
					}

					ANWDebug.log(TAG, "postDelayed called");
					startActivity(loginIntent);
					finish();
					unlockOrientation();
					// Applied right after finish so the swap to LoginActivity uses the appear and
					// disappear animations.
					overridePendingTransition(R.anim.appear, R.anim.disappear);
				}
			}, SPLASH_TIME_OUT);
		}
	}

	private void startSpinnerAnimation()
	{
		startSpinnerAnimation(false, null);
	}

	/**
	 * Start animating the spinner
	 */
	private void startSpinnerAnimation(boolean askForName, String initialName)
	{
		// Runs 2150 ms later; the isFinishing check stops it from touching views of a splash that
		// has already left.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (isFinishing())
				{
					return;
				}

				// Reveals the name form; both the keyboard Done action and the OK button lead to
				// login().
				if (askForName)
				{
					View participantNameLayout = findViewById(R.id.common_splash_participantNameLayout);
					participantNameLayout.setVisibility(View.VISIBLE);
					final EditTextWithKeyboardHandler nameEt = participantNameLayout.findViewById(R.id.partNameTb);
					nameEt.setText(initialName);
					nameEt.setOnEditorActionListener(new TextView.OnEditorActionListener()
					{
						//Connect name when user presses enter key
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
						{
							if (actionId == EditorInfo.IME_ACTION_DONE)
							{
								login();
							}

							// Returning false leaves the editor action to its default handling
							// after login() runs.
							return false;
						}
					});
					AnimateButton okBt = participantNameLayout.findViewById(R.id.login_part_bt);
					okBt.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							login();
						}
					});
				}

				// Only the first call creates the animator; a later call does not change the
				// spinner's visibility again.
				if (mAnimator == null)
				{
					ImageView spinner = findViewById(R.id.splashscreen_spinner);

					if (askForName)
					{
						spinner.setVisibility(View.INVISIBLE);
					}
					else
					{
						spinner.setVisibility(View.VISIBLE);
					}

					// Cycles the drawable level over its full 0 to 10000 range every 2 seconds.
					mAnimator = ObjectAnimator.ofInt(spinner.getDrawable(), "level", 0, 10000).setDuration(2000);
					mAnimator.setRepeatCount(ValueAnimator.INFINITE);
					mAnimator.start();
				}
			}
		}, SPLASH_TIME_OUT + 150);
	}

	/**
	 * Connect user using his name
	 */
	private void login()
	{
		View participantNameLayout = findViewById(R.id.common_splash_participantNameLayout);
		final EditTextWithKeyboardHandler nameEt = participantNameLayout.findViewById(R.id.partNameTb);
		String tmpPartName = nameEt.getText().toString();

		// An empty name does nothing, and the form stays visible.
		if (!Utils.isEmpty(tmpPartName))
		{
			findViewById(R.id.splashscreen_spinner).setVisibility(View.VISIBLE);
			participantNameLayout.setVisibility(View.GONE);

			Intent intent = getIntent();
			Bundle params = intent.getExtras();
			mAutoLoginParams = params;
			// Saving the name makes later links pass manageAutoLogin's saved-name check and skip
			// this form.
			SharedPreferencesController.getInstance().updateName(this, nameEt.getText().toString());

			// Auto login Vision
			if (params != null)
			{
				String serverUrl = SharedPreferencesController.getInstance().getServerUrl(getApplicationContext());
				ANWHttpClient.HTTP_CLIENT.setSecurityKey(null);
				VisionHttpClient.HTTP_CLIENT.setSecurityKey(null);
				String confRef = params.getString("confRef");
				String PINCode = params.getString("PINCode");
				String OTMCode = params.getString("OTMCode");
				// waitForMod is false because the form is only shown to non-moderators.
				ConnectionController.getInstance().loginAttempt(serverUrl, nameEt.getText().toString(), confRef, PINCode, OTMCode, false, true, true, true);
			}
		}
	}

	/**
	 * @return The OS owner name
	 */
	private String getOwnerName()
	{
		String username = "";

		Cursor cursor = null;
		try
		{
			ContentResolver contentResolver = getContentResolver();
			// Queries the device owner profile and reads only the first row; the display name is
			// used only when is_user_profile is "1".
			cursor = contentResolver.query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);

			if (cursor != null)
			{
				cursor.moveToFirst();
				String IsUserProfile = cursor.getString(cursor.getColumnIndex("is_user_profile"));

				String displayName = cursor.getString(cursor.getColumnIndex("display_name"));

				if (IsUserProfile.equals("1") && displayName != null)
				{
					username = displayName;
				}

				cursor.close();
			}
		}
		catch(Exception e)
		{
			ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.WARN);
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			return "";
		}

		return username;
	}

	/**
	 * Calculate which permissions need to be asked for connection to Vision
	 */
	private void calculatePermissionsToAutoLoginVision()
	{
		// true selects the conference permission set. Order of decisions: a camera or microphone
		// rationale shows the explanation popup, a calendar rationale or a missing camera or
		// microphone permission requests directly, and otherwise the user goes to the lobby.
		String[] permissions = PermissionController.getInstance().checkLoginAndSplashScreenActivityPermissions(getApplicationContext(), true);
		boolean isRequiredVideoPermission = false;

		for (String permission : permissions)
		{
			if (permission.equals(Manifest.permission.CAMERA) || permission.equals(Manifest.permission.RECORD_AUDIO))
			{
				isRequiredVideoPermission = true;
				break;
			}
		}

		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
			ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
		{
			displayPermissionsPopup(permissions, true);
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR))
		{
			askPermissions(permissions, true);
		}
		else if (isRequiredVideoPermission)
		{
			askPermissions(permissions, true);
		}
		else
		{
			// The calendar is scanned only when nothing is missing. Example: only READ_CALENDAR
			// missing with no rationale goes to the lobby with no scan and no request.
			if (permissions.length == 0)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					CalendarJobService.startJob(getApplicationContext());
				}

				CalendarScanReceiver.getInstance().scanCalendar(getApplicationContext());
			}

			goToLobby();
		}

		overridePendingTransition(R.anim.appear, R.anim.disappear);
	}

	/**
	 * Calculate which permissions need to be asked for login to Anywhere
	 */
	private void calculatePermissionsToAutoLoginAnywhere()
	{
		// Any rationale for the four permissions shows the explanation popup. Otherwise missing
		// permissions are requested, and with none missing the calendar is scanned and the
		// Anywhere login completes at once.
		String[] permissions = PermissionController.getInstance().checkLoginAndSplashScreenActivityPermissions(getApplicationContext(), false);

		//Check if authorization wizard needs to be shown
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
			ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) ||
			ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR) ||
			ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
		{
			displayPermissionsPopup(permissions, false);
		}
		else if (permissions.length > 0)
		{
			askPermissions(permissions, false);
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				CalendarJobService.startJob(getApplicationContext());
			}

			CalendarScanReceiver.getInstance().scanCalendar(getApplicationContext());
			loginANW();
		}

		overridePendingTransition(R.anim.appear, R.anim.disappear);
	}

	private void loginANW()
	{
		// A pending wait-for-moderator takes precedence over the success broadcast.
		if (mGoToWaitForModeratorAfterCheckPermissions)
		{
			goToWaitForModerator();
		}
		else
		{
			Log.d(TAG, "XXX Broadcasting LOGIN_ON_SUCCESS");
			Bundle bdl = new Bundle();
			bdl.putBoolean("isVision", false);
			// Posts LOGIN_ON_SUCCESS with isVision false on the service's event bus, so a running
			// service instance is needed here.
			MainServiceController.getInstance().getServiceInstance().postEventBus(InternalMessage.LOGIN_ON_SUCCESS, bdl);
			ConnectionController.getInstance().setIsConnected(true);
		}
	}

	/**
	 * Display a pop-up asking the user if authorizations can be asked
	 *
	 * @param permissions List of permissions which need to be asked
	 * @param isVision    Is this a Vision connection
	 */
	public void displayPermissionsPopup(final String[] permissions, final boolean isVision)
	{
		AppMessageDialogFragment permissionPopup;

		// The two branches differ only in the message text.
		if (isVision)
		{
			permissionPopup = AppMessageDialogFragment.createPopupMessage(this, getString(R.string.common_permissions_authorizations_requested_title),
					getString(R.string.common_permissions_authorizations_requested_vision), true);
		}
		else
		{
			permissionPopup = AppMessageDialogFragment.createPopupMessage(this, getString(R.string.common_permissions_authorizations_requested_title),
					getString(R.string.common_permissions_authorizations_requested_anw), true);
		}

		// Not cancellable, so the user must choose OK, which requests the permissions, or Cancel,
		// which disconnects and closes the splash.
		permissionPopup.setCancelable(false);

		permissionPopup.setOkClicked(() -> askPermissions(permissions, isVision));

		permissionPopup.setCancelClicked(() -> {
			ConnectionController.getInstance().disconnect(false, true);
			finish();
			unlockOrientation();
		});

		permissionPopup.setTransparentBackground(false);

		permissionPopup.show();
	}

	/**
	 * Written by askPermissions and read by onRequestPermissionsResult.
	 */
	private boolean loginSuccessfulForVision;
	private boolean isWaitingForPermission;

	/**
	 * Ask for permissions
	 *
	 * @param permissions List of permissions which need to be asked
	 */
	public void askPermissions(final String[] permissions, boolean loginSuccessfulForVision)
	{
		//Don't check if running on SDK < Marshmallow
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return;
		}

		isWaitingForPermission = true;
		// Callers pass their isVision value here, and it picks which permissions the result must
		// grant.
		this.loginSuccessfulForVision = loginSuccessfulForVision;

		Log.d(TAG, "Requesting permissions");
		this.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
	}

	/**
	 * Opens a dialog to explain to the user that necessary permissions have been denied
	 */
	public void openPermissionDeniedDialog()
	{
		if (mPermissionDeniedDialogOpened)
		{
			return;
		}

		mPermissionDeniedDialogOpened = true;
		final AppMessageDialogFragment permissionDeniedPopup = AppMessageDialogFragment.createPopupMessage(this,
				getString(R.string.common_permissions_denied_title), getString(R.string.common_permissions_denied_message), true);
		permissionDeniedPopup.setCancelable(false);

		// The OK button quits; the cancel button opens this app's system settings page and then
		// also disconnects and finishes.
		permissionDeniedPopup.setOkButtonText(getString(R.string.common_permissions_denied_quit_button));
		permissionDeniedPopup.setCancelButtonText(getString(R.string.common_permissions_denied_settings_button));
		permissionDeniedPopup.setOkClicked(() ->
		{
			finish();
			unlockOrientation();
			ConnectionController.getInstance().disconnect(false, true);
			mPermissionDeniedDialogOpened = false;
		});
		permissionDeniedPopup.setCancelClicked(() ->
		{
			// The package: URI targets this app's own details page in system settings.
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

			permissionDeniedPopup.hide();
			mPermissionDeniedDialogOpened = false;
			ConnectionController.getInstance().disconnect(false, true);
			finish();
			unlockOrientation();
		});
		permissionDeniedPopup.setTransparentBackground(false);
		permissionDeniedPopup.show();
	}

	/**
	 * This pre-call hook and the success hooks below are empty; this screen acts only on the main
	 * callbacks and on EventBus events.
	 */
	@Override
	public void onConnectionOnWaitModeratorPreCall(MainService ms, Bundle bdl)
	{

	}

	@Override
	public void onConnectionOnWaitModerator(Bundle bdl)
	{
		ANWDebug.log(TAG, "onConnectionOnWaitModerator called");

		// If permissions are not granted yet, go to wait moderator after granting them
		if (!mGoToWaitForModeratorAfterCheckPermissions)
		{
			mGoToWaitForModeratorAfterCheckPermissions = true;
			calculatePermissionsToAutoLoginAnywhere();
		}
	}

	private void goToWaitForModerator()
	{
		// Cleared first so a later wait notification can start a new permission check.
		mGoToWaitForModeratorAfterCheckPermissions = false;
		final Bundle waitForModeratorBundle = new Bundle();
		waitForModeratorBundle.putBoolean("waitForModerator", true);
		Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
		// CLEAR_TASK together with NEW_TASK starts LoginActivity in a new task, and the
		// waitForModerator extra tells it which state to show.
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		loginIntent.putExtras(waitForModeratorBundle);
		startActivity(loginIntent);
		MainServiceController.getInstance().unregisterToEventBus(this);

		finish();
		unlockOrientation();
	}

	@Override
	public void onConnectionOnFailurePreCall(MainService ms, Bundle bdl)
	{

	}

	@Override
	public void onConnectionOnFailure(Bundle bundle)
	{
		ANWDebug.log(TAG, "onConnectionOnWaitModerator called");
		// LoginActivity is opened in a new task with connectionFailed set to true.
		final Bundle connectionFailedBundle = new Bundle();
		connectionFailedBundle.putBoolean("connectionFailed", true);
		Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		loginIntent.putExtras(connectionFailedBundle);
		startActivity(loginIntent);
		finish();
		unlockOrientation();
	}

	@Override
	public void onConnectionOnErrorPreCall(MainService ms, Bundle bdl)
	{

	}

	@Override
	public void onConnectionOnError(Bundle bundle)
	{
		ANWDebug.log(TAG, "onConnectionOnError called");
		// Like a failure, but LoginActivity receives connectionError set to true instead.
		final Bundle connectionErrorBundle = new Bundle();
		connectionErrorBundle.putBoolean("connectionError", true);
		Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		loginIntent.putExtras(connectionErrorBundle);
		startActivity(loginIntent);
		finish();
		unlockOrientation();
	}

	@Override
	public void onConnectedOnSuccessPreCall(MainService ms, Bundle bdl)
	{

	}

	@Override
	public void onConnectedOnSuccess(Bundle bundle)
	{

	}

	@Override
	public void onReconnectedOnSuccessPreCall(MainService ms, Bundle bdl)
	{

	}

	@Override
	public void onReconnectedOnSuccess(Bundle bundle)
	{

	}

	@Subscribe
	public void onEventReceived(final InternalEvent event)
	{
		Log.d(TAG, "onEventReceived called: " + event.getType());
		final Bundle bundle = event.getBundle();

		switch (event.getType())
		{
			case CALCULATE_PERMISSIONS:
			{
				// A missing key reads as false, so an event without clickedOnLink is ignored.
				boolean clickedOnLink = bundle.getBoolean("clickedOnLink");
				boolean isVision = bundle.getBoolean("isVision");

				// If the permission denied dialog is displayed or the Activity is paused:
				// Do nothing => let the user accept or refuse permission
				if (clickedOnLink && !mPaused && !mPermissionDeniedDialogOpened)
				{
					if (isVision)
					{
						calculatePermissionsToAutoLoginVision();
					}
					else
					{
						calculatePermissionsToAutoLoginAnywhere();
					}
				}
				break;
			}
			case CONNECTION_ON_SUCCESS:
			{
				// On success the main activity opens through DispatcherActivity, and the splash
				// closes and stops taking events.
				DispatcherActivity.goToMainActivity(SplashScreenActivity.this);
				finish();
				unlockOrientation();
				MainServiceController.getInstance().unregisterToEventBus(this);
				break;
			}
			default:
				break;
		}
	}
}
