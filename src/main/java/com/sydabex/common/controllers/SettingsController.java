package com.sydabex.common.controllers;

import com.sydabex.common.models.LoginResponse;
import com.sydabex.common.models.Settings;

/**
 * Process-wide holder of the current login settings. The login response starts empty, so that
 * ConnectionController.isVision can be read before any login.
 */
public class SettingsController {

    public Settings settings = new Settings();

    private SettingsController() {
        settings.loginResponse = new LoginResponse("");
    }

    private static class LazyHolder {
        static final SettingsController INSTANCE = new SettingsController();
    }

    public static SettingsController getInstance() {
        return LazyHolder.INSTANCE;
    }
}
