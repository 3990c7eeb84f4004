/*
 * Runs the settings screen as one process-wide instance. setDisplayValues stores the screen's
 * widgets and context, fills them from SharedPreferencesController, and registers this object as
 * their change listener. onPreferenceChange then writes each user change to the stored settings
 * and mirrors it into the widgets. Picking an environment sets both the frontend and the mobile
 * host at once. setDisplayValues must run before any change arrives, because the handler relies on
 * the context and widgets it stores.
 */
package com.sydabex.settings;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.text.TextUtils;

import com.sydabex.common.controllers.SharedPreferencesController;

public class SettingsPresenter implements SettingsContract.Presenter, android.support.v7.preference.Preference.OnPreferenceChangeListener {

    private final String TAG = SettingsPresenter.class.getSimpleName();
    private Context context;

    private EditTextPreference webFrontendUrlPref;
    private EditTextPreference mwpUrlPref;
    private Preference switchEnvironmentPref;
    private CheckBoxPreference showVideoStatsPref;
    private CheckBoxPreference mForceTurnServer;

    /**
     * Frontend host for each environment; the environment branch of onPreferenceChange picks one
     * of these by list value.
     */
    private final String FRONTEND_URL_PROD = "www.frontend.example";
    private final String FRONTEND_URL_SQA = "sqa.frontend.example";
    private final String FRONTEND_URL_PI_EU = "pi-eu.frontend.example";
    private final String FRONTEND_URL_PI_US = "pi-us.frontend.example";
    private final String FRONTEND_URL_ALPHABETA = "alphabeta.frontend.example";

    /**
     * Mobile host for each environment, chosen alongside the matching frontend host.
     */
    private final String MWP_URL_PROD = "portal.mobile.example";
    private final String MWP_URL_SQA = "sqa.mobile.example";
    private final String MWP_URL_PI_1 = "pi1.mobile.example";
    private final String MWP_URL_PI_2 = "pi2.mobile.example";
    private final String MWP_URL_ALPHABETA = "alphabeta.mobile.example";

    // region Singleton implementation
    private static class LazyHolder {
        /**
         * Created on the first getInstance call; class initialization by the JVM guarantees one
         * instance without explicit locking.
         */
        static final SettingsPresenter INSTANCE = new SettingsPresenter();
    }
    public static SettingsPresenter getInstance() {
        return LazyHolder.INSTANCE;
    }
    // endregion

    @Override
    public void start() {

    }

    @Override
    public void setView(SettingsContract.View view) {
        // Only hands this presenter to the view; no reference to the view is kept here.
        view.setPresenter(this);
    }

    @Override
    public void setDisplayValues(Context context, Preference appVersionPref, String appVersion,
                                 Preference webFrontendUrlPref, Preference mwpUrlPref,
                                 Preference switchEnvironmentPref, Preference showVideoStatsPref,
                                 Preference forceTurnServer, Preference turnServerPref) {

        this.context = context;
        // These casts throw ClassCastException if the screen declares these keys with other
        // preference types.
        this.webFrontendUrlPref = (EditTextPreference) webFrontendUrlPref;
        this.mwpUrlPref = (EditTextPreference) mwpUrlPref;

        this.switchEnvironmentPref = switchEnvironmentPref;
        this.showVideoStatsPref = (CheckBoxPreference) showVideoStatsPref;
        mForceTurnServer = (CheckBoxPreference) forceTurnServer;
        // The TURN server URL is only shown as a summary; this widget gets no change listener, so
        // edits to it are not handled by this presenter.
        turnServerPref.setSummary(SharedPreferencesController.getInstance().getTurnServerUrl(context));
        // Null or empty counts as unknown, e.g. a failed package lookup in the fragment.
        if (TextUtils.isEmpty(appVersion)) {
            appVersionPref.setTitle("App version unknown");
        } else {
            appVersionPref.setTitle("App version " + appVersion);
        }

        SharedPreferencesController prefs = SharedPreferencesController.getInstance();
        setTextValueForEditPref(this.webFrontendUrlPref, prefs.getServerUrl(this.context));
        setTextValueForEditPref(this.mwpUrlPref, prefs.getMWPServerUrl(this.context));
        this.showVideoStatsPref.setChecked(prefs.getShowVideoStatsChecked(this.context));
        mForceTurnServer.setChecked(prefs.getForceTurnServerChecked(this.context));

        // Routes every user change on these five widgets into onPreferenceChange below, which uses
        // the fields stored above.
        this.webFrontendUrlPref.setOnPreferenceChangeListener(this);
        this.mwpUrlPref.setOnPreferenceChangeListener(this);
        this.switchEnvironmentPref.setOnPreferenceChangeListener(this);
        this.showVideoStatsPref.setOnPreferenceChangeListener(this);
        mForceTurnServer.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SharedPreferencesController prefs = SharedPreferencesController.getInstance();
        String value = newValue.toString();
        String prefKey = preference.getKey();

        // Keys match the ones the fragment looks up; an unrecognised key returns false, which
        // tells the preference framework to reject the change.
        switch (prefKey) {

            case "switchEnvironmentList":

                String frontendUrl;
                String mwpUrl;

                // Any value other than the four named ones falls back to the production hosts;
                // e.g. "PI (US)" selects the US frontend and the second mobile host.
                switch (value) {
                    case "SQA":
                        frontendUrl = FRONTEND_URL_SQA;
                        mwpUrl = MWP_URL_SQA;
                        break;
                    case "PI (EU)":
                        frontendUrl = FRONTEND_URL_PI_EU;
                        mwpUrl = MWP_URL_PI_1;
                        break;
                    case "PI (US)":
                        frontendUrl = FRONTEND_URL_PI_US;
                        mwpUrl = MWP_URL_PI_2;
                        break;
                    case "AlphaBeta":
                        frontendUrl = FRONTEND_URL_ALPHABETA;
                        mwpUrl = MWP_URL_ALPHABETA;
                        break;
                    default:
                        frontendUrl = FRONTEND_URL_PROD;
                        mwpUrl = MWP_URL_PROD;
                }

                // Both the stored setting and the edit widget are updated, so the two URL fields
                // show the new hosts at once.
                prefs.setServerUrl(context, frontendUrl);
                setTextValueForEditPref(webFrontendUrlPref, frontendUrl);

                prefs.setMWPServerUrl(context, mwpUrl);
                setTextValueForEditPref(mwpUrlPref, mwpUrl);
                // Returning true lets the framework keep the new list selection.
                return true;

            case "webFrontendUrl":
                prefs.setServerUrl(context, value);
                setTextValueForEditPref(webFrontendUrlPref, value);
                return true;
            case "mwpUrl":
                prefs.setMWPServerUrl(context, value);
                setTextValueForEditPref(mwpUrlPref, value);
                return true;
            case "showVideoStats":
                // The stored flag is flipped rather than taken from newValue, so the widget
                // follows the stored state; e.g. stored false becomes true in both the setting and
                // the checkbox.
                boolean currentPrefValue = prefs.getShowVideoStatsChecked(context);
                prefs.setShowVideoStatsChecked(context, !currentPrefValue);
                showVideoStatsPref.setChecked(!currentPrefValue);
                return true;
            case "forceTurnServer":
                currentPrefValue = prefs.getForceTurnServerChecked(context);
                prefs.setForceTurnServerChecked(context, !currentPrefValue);
                mForceTurnServer.setChecked(!currentPrefValue);
                return true;
            default:
                return false;
        }
    }

    private void setTextValueForEditPref(EditTextPreference pref, String value) {
        // Sets default, summary and text together, so the field's summary shows the value and its
        // edit dialog opens already filled with it.
        pref.setDefaultValue(value);
        pref.setSummary(value);
        pref.setText(value);
    }
}
