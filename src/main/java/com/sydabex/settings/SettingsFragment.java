/*
 * Builds the settings screen from an XML preference resource and reads the installed app's version
 * name. It then hands that name and each preference, looked up by key, to the presenter, which
 * fills in the values and listens for changes. The presenter must be set through setPresenter
 * before preferences are created, or the screen keeps its XML defaults.
 */
package com.sydabex.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.sydabex.R;

public class SettingsFragment extends PreferenceFragmentCompat implements SettingsContract.View {

    private final String TAG = SettingsFragment.class.getSimpleName();
    private SettingsContract.Presenter mPresenter;
    private String appVersion = "";

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        addPreferencesFromResource(R.xml.pref_main);

        // Without an attached activity there is no package manager or application context to use,
        // so the screen stays as declared in XML.
        if (getActivity() == null) {
            return;
        }
        try {
            // If the package lookup fails, the version stays empty and the presenter titles it as
            // unknown.
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (mPresenter != null) {
            mPresenter.setDisplayValues(getActivity().getApplicationContext(), getPreferenceScreen().findPreference("appVersion"), appVersion, getPreferenceScreen().findPreference("webFrontendUrl"),
                    getPreferenceScreen().findPreference("mwpUrl"), getPreferenceScreen().findPreference("switchEnvironmentList"),
                    getPreferenceScreen().findPreference("showVideoStats"),
                    getPreferenceScreen().findPreference("forceTurnServer"),
                    getPreferenceScreen().findPreference("turnServerUrl"));
        }
    }

    @Override
    public void setPresenter(SettingsContract.Presenter presenter) {
        mPresenter = presenter;
    }
}
