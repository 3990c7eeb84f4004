/*
 * Routes an HTTP response by its request tag. Only the participant PIN request is handled: its
 * response text, with line breaks removed, is stored as the participant PIN in settings. Any other
 * tag is ignored.
 */
package com.sydabex.vision.controllers;

import android.content.Context;

import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.util.ANWDebug;

public final class VisionParserCommunication {
    private static final String TAG = "ANWParserCommunication";

    public static void parseHttpResponse(final int pServer, String pResponse, String pResponseText) {
        parseHttpResponse(pServer, pResponse, pResponseText, null);
    }

    public static void parseHttpResponse(final int pServer, String pResponse, String pResponseText, Context pContext) {
        switch (pServer) {
            // participant PIN request
            case ANWConstant.TAG_REQUEST_PPIN: {
                parseActionPartPIN(pResponse, pResponseText);
            }
            default:
                break;
        }
    }

    /**
     * "1234\n" is stored as "1234". A null response throws inside the try, is logged, and leaves
     * the stored PIN unchanged.
     */
    private static void parseActionPartPIN(String tempResponse, String tempResponseText) {
        try {
            SettingsController.getInstance().settings.partPIN = tempResponse.replace("\n", "");

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }
}
