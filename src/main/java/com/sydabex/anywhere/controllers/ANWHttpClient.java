/*
 * Holds the server address and security key in a single process-wide instance, HTTP_CLIENT.
 * executeDialOrder formats its request URL from this server address. The key setter logs only a
 * mask, never the value.
 */
package com.sydabex.anywhere.controllers;

import com.sydabex.common.util.ANWDebug;

public class ANWHttpClient {

    private static final String TAG = "ANWHttpClient";

    public static final ANWHttpClient HTTP_CLIENT = new ANWHttpClient();

    private String securityKey;

    public final String getSecurityKey() {
        return securityKey;
    }
    public final void setSecurityKey(String value) {
        securityKey = value;
        ANWDebug.log(TAG, "Set SecurityKey : " + (securityKey != null ? "****" : null));
    }

    private String serverAddress;

    public final String getServerAddress() {
        return serverAddress;
    }
    public final void setServerAddress(String value) {
        serverAddress = value;
        ANWDebug.log(TAG, "Set server address : " + serverAddress);
    }

    private ANWHttpClient() {
    }
}
