/*
 * Declares the login screen's view and presenter as a pair: the presenter starts and cancels
 * logins, and the view shows results, errors and permission prompts.
 */
package com.sydabex.login;

import android.os.Bundle;

import com.sydabex.common.BasePresenter;
import com.sydabex.common.BaseView;

public interface LoginContract {

    interface View extends BaseView<Presenter> {

        void setPresenter(Presenter presenter);

        void goToNextActivity(boolean isVision);

        void connectionFailed(Bundle bundle);

        void showErrorMessage(String message);

        void askPermissions(String [] missingPermissions, boolean isVisionPermission);

        /**
         * The presenter calls this when Android reports that a rationale should be shown for
         * camera or microphone, or, outside vision, for calendar or storage.
         */
        void displayPermissionsPopup(final String [] missingPermissions, final boolean isVisionPermission);

        void openPermissionDeniedDialog();


    }

    interface Presenter extends BasePresenter {

        void registerToBusEvent();

        void loginAttempt(String userName, String confRef, String modPin, String OTMCode,
                          boolean isAutoRun, boolean saveSettings,
                          boolean moderator, boolean startFromScratch);

        void cancelLoginInProgress(boolean fromUser);
    }
}
