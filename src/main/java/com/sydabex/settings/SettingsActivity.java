package com.sydabex.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.sydabex.FragmentActivityBase;

/**
 * Hosts the settings screen (SettingsFragment, xml/pref_main). The fragment gets its presenter
 * before it makes its preferences, also when the activity is recreated and the fragment manager
 * restores it.
 */
public class SettingsActivity extends FragmentActivityBase {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentPreCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
                if (f instanceof SettingsFragment) {
                    SettingsPresenter.getInstance().setView((SettingsFragment) f);
                }
            }
        }, false);
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, SettingsFragment.newInstance()).commit();
        }
    }
}
