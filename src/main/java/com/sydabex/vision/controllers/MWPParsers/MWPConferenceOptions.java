/*
 * Reads a conference-options reply out of the values that the parser stored under element names.
 * Each flag getter returns true only when its element's text is exactly the lowercase string
 * "true". A missing element, "True" or " true" with spaces all give false, because getValue
 * returns null for a missing key and equals is case- and space-sensitive.
 */
package com.sydabex.vision.controllers.MWPParsers;

public class MWPConferenceOptions extends MWPEntry {

    /**
     * The parser matches this name ignoring case to start a new entry.
     */
    public static final String ROOT_NODE                = "ConferenceOptions";
    public static final String SUCCESS_NODE             = "Success";
    public static final String IS_WEB_ALLOWED_NODE      = "IsWebAllowed";
    public static final String IS_AUDIO_ALLOWED_NODE    = "IsAudioAllowed";
    public static final String IS_VIDEO_ALLOWED_NODE    = "IsVideoAllowed";
    public static final String BRANDED_URL_NODE         = "BrandedUrl";

    /*
        Getters
     */

    public boolean getSuccess() {
        if ( "true".equals( getValue( SUCCESS_NODE ) ) ) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getIsWebAllowed() {
        if ( "true".equals( getValue( IS_WEB_ALLOWED_NODE ) ) ) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getIsAudioAllowed() {
        if ( "true".equals( getValue( IS_AUDIO_ALLOWED_NODE ) ) ) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getIsVideoAllowed() {
        if ( "true".equals( getValue( IS_VIDEO_ALLOWED_NODE ) ) ) {
            return true;
        } else {
            return false;
        }
    }

    public String getBrandedUrl() {
        return getValue( BRANDED_URL_NODE );
    }
}
