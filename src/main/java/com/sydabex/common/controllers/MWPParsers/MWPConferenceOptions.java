/*
 * Reads a ConferenceOptions entry that MWPParser has filled with one text value per child element
 * name. The four flag getters return true only when the stored text is exactly "true". So "True",
 * a missing element or a null value all give false, and unlike MWPBoolean, letter case matters
 * here. getBrandedUrl returns the raw text, or null when the element was absent.
 */
package com.sydabex.common.controllers.MWPParsers;

public class MWPConferenceOptions extends MWPEntry {

    public static final String ROOT_NODE = "ConferenceOptions";
    public static final String SUCCESS_NODE = "Success";
    public static final String IS_WEB_ALLOWED_NODE = "IsWebAllowed";
    public static final String IS_AUDIO_ALLOWED_NODE = "IsAudioAllowed";
    public static final String IS_VIDEO_ALLOWED_NODE = "IsVideoAllowed";
    public static final String BRANDED_URL_NODE = "BrandedUrl";

    public boolean getSuccess(){
        if ("true".equals(this.getValue(SUCCESS_NODE))) {
            return true;
        }
        return false;
    }

    public boolean getIsWebAllowed(){
        if ("true".equals(this.getValue(IS_WEB_ALLOWED_NODE))) {
            return true;
        }
        return false;
    }

    public boolean getIsAudioAllowed(){
        if ("true".equals(this.getValue(IS_AUDIO_ALLOWED_NODE))) {
            return true;
        }
        return false;
    }

    public boolean getIsVideoAllowed(){
        if ("true".equals(this.getValue(IS_VIDEO_ALLOWED_NODE))) {
            return true;
        }
        return false;
    }

    public String getBrandedUrl() { return this.getValue(BRANDED_URL_NODE); }
}
