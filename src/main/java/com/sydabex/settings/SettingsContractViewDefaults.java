package com.sydabex.settings;

public final class SettingsContractViewDefaults {
    /**
     * Forwards to setPresenter. presenter must be a SettingsContract.Presenter, or the cast throws
     * ClassCastException.
     */
    public static void setPresenter(SettingsContract.View view, Object presenter) {
        view.setPresenter((SettingsContract.Presenter) presenter);
    }
}
