/*
 * Declares the two-way link for the settings screen. The view receives its presenter. The
 * presenter is handed the view, and later the screen's preference widgets, which it fills in and
 * watches.
 */
package com.sydabex.settings;

import android.content.Context;
import android.support.v7.preference.Preference;

import com.sydabex.common.BasePresenter;
import com.sydabex.common.BaseView;

/**
 * This specifies the contract between the view and the presenter.
 */

public interface SettingsContract {

    interface View extends BaseView<Presenter> {
        void setPresenter(Presenter presenter);
    }

    interface Presenter extends BasePresenter {
        /**
         * Each widget comes as its own argument, along with the app version string the caller has
         * already read, so the presenter needs no reference to the screen itself.
         */
        void setDisplayValues(Context context, Preference appVersionPref, String appVersion, Preference webFrontendUrlPref,
                              Preference mwpUrlPref, Preference switchEnvironmentPref, Preference showVideoStatsPref, Preference forceTurnServer, Preference turnServerPref);
        void setView(View view);
    }
}
