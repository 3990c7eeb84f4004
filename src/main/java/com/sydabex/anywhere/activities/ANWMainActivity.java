package com.sydabex.anywhere.activities;

import android.webkit.WebView;

import com.sydabex.common.activities.ActivityBase;

/**
 * The base of the conference screens (ANWMainActivityTB on a tablet, ANWMainActivitySP on a
 * phone). The screen on show keeps its web view here, for the parsers that need its context.
 */
public abstract class ANWMainActivity extends ActivityBase {

    private static WebView webView;

    /**
     * Null while no conference screen is shown.
     */
    public static WebView getWebView() {
        return webView;
    }
}
