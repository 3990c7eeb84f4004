/*
 * Drives the login screen. It forwards login attempts and cancellations to ConnectionController
 * and, once registered on the event bus, reacts to connection, permission and failure events. A
 * CALCULATE_PERMISSIONS event stores the submitted credentials in the shared Settings and
 * preferences, then checks runtime permissions and either prompts through the view or posts
 * LOGIN_ON_SUCCESS. registerToBusEvent must be called before any event arrives, and the presenter
 * unregisters itself whenever it moves to the next activity.
 */
package com.sydabex.login;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.PermissionController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.models.Settings;
import com.sydabex.common.service.MainServiceController;
import com.sydabex.vision.service.CalendarJobService;
import com.sydabex.vision.service.CalendarScanReceiver;

import org.greenrobot.eventbus.Subscribe;

public class LoginPresenter implements LoginContract.Presenter {

    private final String TAG = LoginPresenter.class.getSimpleName();

    @NonNull
    private LoginContract.View mLoginView;
    private Context mContext;

    /**
     * Hands itself to the view at construction, so the view holds its presenter from then on.
     */
    LoginPresenter(Context context, @NonNull LoginContract.View view) {
        mContext = context;
        mLoginView = view;
        mLoginView.setPresenter(this);
    }

    @Override
    public void registerToBusEvent() {
        MainServiceController.getInstance().registerToEventBus(this);
    }

    @Override
    public void start() {
        Log.d(TAG, "Start called");
    }

    @Override
    public void loginAttempt(String userName, String confRef, String modPin, String OTMCode,
                             boolean isAutoRun, boolean saveSettings,
                             boolean moderator, boolean startFromScratch) {

        // The server URL is read from preferences on each attempt, so a change there applies to
        // the next login.
        String serverUrl = SharedPreferencesController.getInstance().getServerUrl(mContext);
        ConnectionController.getInstance()
                .loginAttempt(serverUrl, userName, confRef, modPin, OTMCode,
                        moderator, isAutoRun, saveSettings, startFromScratch);
    }

    @Override
    public void cancelLoginInProgress(boolean fromUser) {
        Log.d(TAG, "cancelLoginInProgress called");
        // Every in-flight HTTP call on the client's dispatcher is cancelled first, and then the
        // controller's own login in progress.
        ConnectionController.getInstance().getHttpClient(false).dispatcher().cancelAll();
        ConnectionController.getInstance().cancelLoginInProgress(fromUser);
    }


    /**
     * Requires the view to be an Activity, since it is cast for the rationale checks; any other
     * view throws ClassCastException.
     */
    private void calculatePermissionsToLogin(boolean isVisionPermission, Bundle bundle) {
        String [] missingPermissions = PermissionController.getInstance()
                .checkLoginAndSplashScreenActivityPermissions(mContext, isVisionPermission);

        boolean isMissingPermissions;

        // For a vision login only a missing camera or microphone permission counts. For example,
        // with only READ_CALENDAR missing and no rationale to show, isMissingPermissions stays
        // false and the login goes on, but the calendar job and scan are skipped because the array
        // is not empty.
        if(isVisionPermission){
            boolean found = false;
            for(String permission : missingPermissions){
                if(permission.equals(Manifest.permission.CAMERA) || permission.equals(Manifest.permission.RECORD_AUDIO)){
                    found = true;
                    break;
                }
            }
            isMissingPermissions = found;
        } else {
            isMissingPermissions = missingPermissions.length > 0;
        }

        // Show a rationale popup, request permissions again, or continue with the login
        if(isVisionPermission && (ActivityCompat.shouldShowRequestPermissionRationale((Activity)mLoginView, Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale((Activity)mLoginView, Manifest.permission.RECORD_AUDIO))){

            mLoginView.displayPermissionsPopup(missingPermissions,  isVisionPermission);

        } else if(isVisionPermission && ActivityCompat.shouldShowRequestPermissionRationale((Activity)mLoginView, Manifest.permission.READ_CALENDAR)){

            // The camera and microphone rationale check above takes precedence, so this calendar
            // case asks again directly instead of showing the popup.
            mLoginView.askPermissions(missingPermissions,  isVisionPermission);

        } else if(!isVisionPermission && (ActivityCompat.shouldShowRequestPermissionRationale((Activity)mLoginView, Manifest.permission.CAMERA)
                || ActivityCompat.shouldShowRequestPermissionRationale((Activity)mLoginView, Manifest.permission.RECORD_AUDIO)
                || ActivityCompat.shouldShowRequestPermissionRationale((Activity)mLoginView, Manifest.permission.READ_CALENDAR)
                || ActivityCompat.shouldShowRequestPermissionRationale((Activity)mLoginView, Manifest.permission.READ_EXTERNAL_STORAGE))){

            mLoginView.displayPermissionsPopup(missingPermissions,  false);

        } else if(isMissingPermissions) {
            mLoginView.askPermissions(missingPermissions, isVisionPermission);
        } else {
            if(isVisionPermission) {
                // The calendar job is started only on API 24 (N) and above, while the scan runs on
                // every version.
                if (missingPermissions.length == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        CalendarJobService.startJob(mContext);
                    }
                    CalendarScanReceiver.getInstance().scanCalendar(mContext);
                }
                mLoginView.goToNextActivity(isVisionPermission);
                MainServiceController.getInstance().unregisterToEventBus(this);
            }
            Log.d(TAG, "XXX Broadcasting LOGIN_ON_SUCCESS");
            // Posted for both kinds of login once permissions are settled; a non-vision login does
            // not navigate here but on CONNECTION_ON_SUCCESS.
            MainServiceController.getInstance().getServiceInstance().postEventBus(InternalMessage.LOGIN_ON_SUCCESS, bundle);
        }
    }


    /**
     * EventBus calls this for each posted InternalEvent while the presenter is registered, and
     * event types not handled below are ignored. The bundle must not be null for
     * CALCULATE_PERMISSIONS or LOGIN_FAILED.
     */
    @Subscribe
    public void onEventReceived(InternalEvent event) {

        Log.d(TAG, "onEventReceived called: " + event.getType());
        Bundle bundle = event.getBundle();

        switch (event.getType()) {

            case CONNECTION_ON_SUCCESS:
                mLoginView.goToNextActivity(false);
                MainServiceController.getInstance().unregisterToEventBus(LoginPresenter.this);
                break;

            case CALCULATE_PERMISSIONS:
                boolean isVisionPermission = bundle.getBoolean("isVision");
                // When clickedOnLink is set, nothing is stored and no permission check runs.
                if(!bundle.getBoolean("clickedOnLink")){

                    // b is the same event bundle as bundle, fetched again.
                    Bundle b = event.getBundle();

                    Settings settings = SettingsController.getInstance().settings;
                    settings.confRef = b.getString("confRef");
                    settings.modPIN = b.getString("modPin");
                    settings.moderator = b.getBoolean("moderator");
                    settings.userName = b.getString("name");
                    settings.partPIN = b.getString("partPin");
                    settings.saveSettings = b.getBoolean("saveSettings");

                    SharedPreferencesController.getInstance().updateCredentials(mContext, settings.confRef,
                            settings.modPIN, settings.partPIN, settings.userName, settings.saveSettings);
                    // A moderator's web login, remembered, is offered in the login list from then on
                    if (b.getBoolean("moderator") && settings.saveSettings) {
                        SharedPreferencesController.getInstance().addLoginToList(mContext, settings.confRef);
                    }

                    // TURN server values come from preferences, not from the event.
                    settings.turnServerUrl = SharedPreferencesController.getInstance().getTurnServerUrl(mContext);
                    settings.turnServerUsername = SharedPreferencesController.getInstance().getTurnServerUsername(mContext);
                    settings.turnServerPassword = SharedPreferencesController.getInstance().getTurnServerPassword(mContext);

                    calculatePermissionsToLogin(isVisionPermission, bundle);
                }
                break;

            case LOGIN_FAILED:
                // A refusal of the server carries its message, which the user is shown.
                if (bundle.containsKey("errorMessage")) {
                    mLoginView.showErrorMessage(bundle.getString("errorMessage"));
                } else {
                    // Without an errorMessage, the whole bundle goes to the view for its own
                    // failure handling.
                    mLoginView.connectionFailed(bundle);
                }
                break;
        }
    }
}
