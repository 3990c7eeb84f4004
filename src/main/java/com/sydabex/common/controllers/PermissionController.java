package com.sydabex.common.controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions that the login and splash screens ask for before joining a conference.
 */
public class PermissionController {

    private static class LazyHolder {
        static final PermissionController INSTANCE = new PermissionController();
    }

    public static PermissionController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Returns the permissions not granted yet, never null. Vision needs the camera, the microphone
     * and the calendar; anywhere also reads shared files, a permission that API 33 and later no
     * longer grant.
     */
    public String[] checkLoginAndSplashScreenActivityPermissions(Context context, boolean isVision) {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.READ_CALENDAR);
        if (!isVision && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }
}
