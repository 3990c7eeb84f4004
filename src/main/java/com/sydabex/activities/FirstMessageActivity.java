/*
 * Shows an agreement dialog until the user accepts it. Accepting stores the acceptance and
 * relaunches DispatcherActivity with this activity's extras; an agreement stored earlier
 * relaunches the dispatcher at once. Orientation stays locked while the dialog can show and is
 * unlocked on either exit.
 */
package com.sydabex.activities;

import android.content.Intent;
import android.os.Bundle;

import com.sydabex.FragmentActivityBase;
import com.sydabex.R;
import com.sydabex.activities.components.AppMessageDialogFragment;
import com.sydabex.common.controllers.SharedPreferencesController;

public class FirstMessageActivity extends FragmentActivityBase {

    AppMessageDialogFragment mGDPRDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockOrientation();
        boolean GDPRAgre = SharedPreferencesController.getInstance().getGDPRAgreement(this);
        if (!GDPRAgre) {
            if (mGDPRDialog == null) {
                mGDPRDialog = AppMessageDialogFragment.createPopupMessage(this, getString(R.string.common_gdpr_title), getString(R.string.common_gdpr_message), true);
                mGDPRDialog.setMessageContainsHtml(true);
                mGDPRDialog.setOkButtonText(getString(R.string.common_gdpr_ok_button));
                mGDPRDialog.setCancelButtonText(getString(R.string.common_gdpr_cancel_button));
                // Storing the agreement makes later launches skip the dialog.
                mGDPRDialog.setOkClicked(() -> {
                    SharedPreferencesController.getInstance().setGDPRAgreement(this, true);
                    goBackToDispatcher();
                });
                // Closes the activity without storing anything, so the dialog appears again on the
                // next launch.
                mGDPRDialog.setCallback(() -> {
                    finish();
                    unlockOrientation();
                });
            }
            mGDPRDialog.show();
        }
        else {
            goBackToDispatcher();
        }

    }


    private void goBackToDispatcher() {
        Intent intent = new Intent(this, DispatcherActivity.class);
        // Forwards the launching extras, such as a "uri" extra, which the dispatcher reads when
        // the intent has no data.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
        unlockOrientation();
    }

}
