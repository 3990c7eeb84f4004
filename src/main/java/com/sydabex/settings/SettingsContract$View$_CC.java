package com.sydabex.settings;

public final class SettingsContract$View$_CC {
    /**
     * Forwards to setPresenter. obj must be a SettingsContract.Presenter, or the cast throws
     * ClassCastException.
     */
    public static void $default$setPresenter(SettingsContract.View _this, Object obj) {
        _this.setPresenter((SettingsContract.Presenter) obj);
    }
}
