package com.sydabex.vision.controllers;

import android.util.Log;

/**
 * Static singleton that maintains the state of the http client to manage requests to the server.
 */
public class VisionHttpClient {
    private static final String TAG = VisionHttpClient.class.getSimpleName();

    /**
     * The only instance, since the constructor is private. Both fields stay null until set.
     */
    public static final VisionHttpClient HTTP_CLIENT = new VisionHttpClient();

    private String securityKey;

    /**
     * Returns the security key associated with this client.
     *
     * @return the security key.
     */
    public final String getSecurityKey() {
        return securityKey;
    }

    /**
     * Sets the security key associated with this client.
     *
     * @param value the security key.
     */
    public final void setSecurityKey(String value) {
        securityKey = value;
        // Only the fact of the change is logged, never the key.
        Log.d(TAG, "Set SecurityKey");
    }

    private String serverAddress;

    /**
     * Returns the address of the server.
     *
     * @return the server address.
     */
    public final String getServerAddress() {
        return serverAddress;
    }

    /**
     * Sets the address of the server.
     *
     * @param value the server address.
     */
    public final void setServerAddress(String value) {
        // Used as the %1$s host in the request URL templates.
        serverAddress = value;
        Log.d(TAG, "Set server address : " + serverAddress);
    }

    private VisionHttpClient() {
    }
}
