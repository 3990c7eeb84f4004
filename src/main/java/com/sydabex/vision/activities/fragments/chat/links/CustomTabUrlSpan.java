/*
 * Makes a chat link open its URL in a Custom Tab whose toolbar uses the app's grey colour. If
 * building or launching the tab throws, for example because the context is null or the URL cannot
 * be handled, it falls back to the default URLSpan click behaviour.
 */
package com.sydabex.vision.activities.fragments.chat.links;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.text.style.URLSpan;
import android.view.View;

import com.sydabex.vision.R;

/**
 * Custom chat style span
 */

@SuppressLint("ParcelCreator")
public class CustomTabUrlSpan extends URLSpan {

    /**
     * Supplies both the toolbar colour and the launch context, so it must be a live context when
     * the link is tapped.
     */
    private Context context = null;

    public CustomTabUrlSpan(String url, Context context) {
        super(url);
        this.context = context;
    }

    public CustomTabUrlSpan(Parcel src, Context context) {
        super(src);
        this.context = context;
    }

    @Override
    public void onClick(View widget) {

        String url = getURL();

        try {
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            int colorInt = ContextCompat.getColor(context, R.color.greyLanrotor);
            intentBuilder.setToolbarColor(colorInt);
            CustomTabsIntent customTabsIntent = intentBuilder.build();
            customTabsIntent.launchUrl(context, Uri.parse(url));
        } catch (Exception e) {
            // The fallback uses the span's own URL through URLSpan's standard view-intent
            // handling.
            super.onClick(widget);
        }
    }
}
