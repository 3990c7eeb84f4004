/*
 * Turns raw HTTP response bodies into app state, with the request tag passed as action choosing
 * how. The parseHttpResponse overloads all lead into the four-argument Context form, whose switch
 * hands the body to one private parser per tag; tags it does not list are ignored. Parsers read
 * either XML, through SAX handlers fed by Xml.parse, or page text, through regular expressions.
 * They store what they find on singletons such as ANWConference, SettingsController, ANWHttpClient
 * and ANWController. Some parsers also hide a progress dialog after storing their data, so a parse
 * failure in those leaves the dialog up.
 */
package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.util.Xml;

import com.sydabex.anywhere.activities.ANWProgressDialog;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWContentBankParser;
import com.sydabex.anywhere.models.ANWMeetingRights;
import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumberListParser;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;

import java.util.regex.Matcher;

import org.xml.sax.SAXException;

public final class ANWParserCommunication {

    private final static String TAG = "ANWParserCommunication";
    /**
     * The null binds to the Context overload, because null cannot be passed as the int of the
     * varargs overload.
     */
    public static void parseHttpResponse(int action, String result, String requestData) {
        parseHttpResponse(action, result, requestData, null);
    }

    /**
     * The switch has only a default branch, so every action goes through the video check. Video
     * actions are only logged; other actions are parsed without a context, and any exception from
     * that parse is logged instead of thrown.
     */
    public static void parseHttpResponse(int action, String result, String requestData, int actionVideo, Object... params) {
        try {
            switch (action) {
                default:
                    if(actionVideo == ANWConstant.ACTION_VIDEOACTION) {
                        ANWDebug.log(TAG, "ACTION VIDEO to decode");
                        break;
                    }
                    parseHttpResponse(action, result, requestData, null);
                    break;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * An action with no matching case falls through the switch, and nothing is parsed.
     */
    public static void parseHttpResponse(int action, String result, String requestData, Context context) {
        switch (action) {
            case ANWConstant.TAG_REQUEST_GET_CONF_INFO:
                parseActionGetConfInfo(result);
                break;

            case ANWConstant.TAG_REQUEST_PHONE_NUMBERS_LIST:
                parseActionGetDDIPhoneNumberList(result);
                break;

            case ANWConstant.TAG_REQUEST_COMPATIBILITY:
                parseActionCheckCompatibility(result);
                break;

            case ANWConstant.TAG_REQUEST_PPIN:
                parseActionPartPIN(result, requestData);
                break;

            case ANWConstant.TAG_REQUEST_SETTING_UPDATE:
                parseActionSettings(result);
                break;

            case ANWConstant.TAG_REQUEST_CONTENT_BANK:
                parseActionContentBank(result);
                break;
        }
    }

    private static void parseActionPartPIN(String result, String requestData) {
        try {
            // The whole response body is stored as the part PIN, with no trimming or validation;
            // any failure is only logged.
            SettingsController.getInstance().settings.partPIN = result;
        } catch (Exception e) {
            ANWDebug.log(TAG,e);
        }
    }

    /**
     * parse web console info; set flag audio console right and web conference right
     */
    private static void parseActionGetConfInfo(String result) {
        ANWDebug.log(TAG, "parseActionGetConfInfo");

        // A null body leaves the security key and both rights flags as they were.
        if (result == null)
            return;

        //get the security key value and set it in the http client
        Matcher matchSecurityKey = Utils.regexPattern("meeting.securityKey='([^'\\\\]*(?:\\\\.[^'\\\\]*)*)';", result);
        // Group 1 captures the single-quoted value and keeps backslash escapes inside it,
        // including an escaped quote. For meeting.securityKey='ab\'c'; the key passed on is ab\'c.
        // Only the first match in the body is used.
        if (matchSecurityKey.find() && matchSecurityKey.groupCount() > 0) {
            ANWHttpClient.HTTP_CLIENT.setSecurityKey(matchSecurityKey.group(1));
        }

        // Boolean.valueOf turns the captured true or false into the flag; a body without this
        // assignment leaves the earlier right untouched.
        Matcher matchAudioConsole = Utils.regexPattern("m.webConsole=(true|false);", result);
        if (matchAudioConsole.find() && matchAudioConsole.groupCount() > 0) {
            ANWConference.getInstance().setAudioConsoleRight(Boolean.valueOf(matchAudioConsole.group(1)));
        }

        Matcher matchWebConference = Utils.regexPattern("m.webConference=(true|false);", result);
        if (matchWebConference.find() && matchWebConference.groupCount() > 0) {
            ANWConference.getInstance().setWebConferenceRight(Boolean.valueOf(matchWebConference.group(1)));
        }
    }

    /**
     * parse a list of DDI Phone Number
     */
    private static void parseActionGetDDIPhoneNumberList(String result) {
        ANWDebug.log(TAG, "Parse action getAsync DDI Phone Number List");
        if (result == null)
            return;

        try {
            // The handler collects entries while Xml.parse walks the document, so getEntries is
            // read only after parsing returns.
            DDIPhoneNumberListParser ddiPhoneNumberParser = new DDIPhoneNumberListParser();
            Xml.parse(result, ddiPhoneNumberParser);
            ANWConference.getInstance().setDDIPhoneNumberList(ddiPhoneNumberParser.getEntries());

            // Reached only when parsing succeeded; a SAXException is logged and skips both the
            // list update and hiding the dialog.
            ANWProgressDialog.getInstance.hideProgressDialog(6);
        } catch (SAXException e) {
            ANWDebug.log(TAG,e);
        }
    }

    private static void parseActionCheckCompatibility(String result) {
        try {
            // Any failure here, including XML that cannot be parsed, ends in the catch below,
            // which reports the client as compatible.
            ANWCompatibilityCheckParser compatibilityCheckParser = new ANWCompatibilityCheckParser();
            Xml.parse(result, compatibilityCheckParser);
            String compatibility = compatibilityCheckParser.getCompatibility();

            // An empty or missing compatibility value triggers no callback at all.
            if (!Utils.isEmpty(compatibility)) {
                // The check ignores case, so a value such as NOK or nok_version marks the client
                // incompatible and passes the server message along. Anything else, such as OK,
                // counts as compatible.
                if (compatibility.toLowerCase().contains("nok"))
                    ANWController.getInstance().compatibilityChecked(false, compatibilityCheckParser.getMessage());
                else {
                    ANWController.getInstance().compatibilityChecked(true, null);
                }
            }
        } catch (Exception e) {
            ANWController.getInstance().compatibilityChecked(true, null);
        }
    }

    private static void parseActionUpload(Context context, String result) {
    }
    
    /**
     * parse setting
     */
    private static void parseActionSettings(String result) {
        if (result == null)
            return;
        try {
            // A fresh rights object is filled so that every flag comes from this response. It
            // replaces the conference rights only after all fourteen checkboxes were read.
            ANWMeetingRights meetingRights = new ANWMeetingRights();
            // Each pattern matches one checkbox input tag and makes the checked attribute an
            // optional group, so a flag is true only when that attribute directly follows the name
            // attribute.
            meetingRights.setParticipantsCanViewParticipantList(getCheckboxValue(result, "<input id=\\\"checkbox_ParticipantsCanViewParticipantList\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanViewParticipantList\\\" (checked=\\\"checked\\\")?"));
            meetingRights.setParticipantsCanViewContentList(getCheckboxValue(result, "<input id=\\\"checkbox_ParticipantsCanViewContentList\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanViewContentList\\\" (checked=\\\"checked\\\")?"));
            meetingRights.setParticipantsCanViewThumbnails(getCheckboxValue(result, "<input id=\\\"checkbox_ParticipantsCanViewThumbnails\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanViewThumbnails\\\" (checked=\\\"checked\\\")?"));
            meetingRights.setParticipantsCanViewContentNotBeingShared(getCheckboxValue(result, "<input id=\\\"checkbox_ParticipantsCanViewContentNotBeingShared\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanViewContentNotBeingShared\\\" (checked=\\\"checked\\\")?"));
            meetingRights.setParticipantsCanSaveContent(getCheckboxValue(result, "<input id=\\\"checkbox_ParticipantsCanSaveContent\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanSaveContent\\\" (checked=\\\"checked\\\")?"));
            meetingRights.setParticipantsCanPrintContent(getCheckboxValue(result, "<input id=\\\"checkbox_ParticipantsCanPrintContent\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanPrintContent\\\" (checked=\\\"checked\\\")?"));
            meetingRights.setParticipantsCanAnnotateContent(getCheckboxValue(result, "<input id=\\\"checkbox_ParticipantsCanAnnotateContent\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanAnnotateContent\\\" (checked=\\\"checked\\\")?"));
            meetingRights.setParticipantsCanUsePublicChat(getCheckboxValue(result, "<input id=\\\"checkbox_ParticipantsCanUsePublicChat\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanUsePublicChat\\\" (checked=\\\"checked\\\")?"));
            meetingRights.setParticipantsCanUsePrivateChat(getCheckboxValue(result, "<input id=\\\"checkbox_ParticipantsCanUsePrivateChat\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanUsePrivateChat\\\" (checked=\\\"checked\\\")?"));
            meetingRights.setParticipantsCanChatToModerators(getCheckboxValue(result, "<input id=\\\"checkbox_ParticipantsCanChatToModerators\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanChatToModerators\\\" (checked=\\\"checked\\\")?"));
            meetingRights.setParticipantsCanChatToPresenters(getCheckboxValue(result, "<input id=\\\"checkbox_ParticipantsCanChatToPresenters\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanChatToPresenters\\\" (checked=\\\"checked\\\")?"));
            meetingRights.setParticipantsCanDialToThemselves(getCheckboxValue(result, "<input id=\\\"checkbox_ParticipantsCanDialToThemselves\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanDialToThemselves\\\" (checked=\\\"checked\\\")?"));
            meetingRights.setParticipantsCanUsePublicFileTransfer(getCheckboxValue(result, "<input id=\\\"checkbox_ParticipantsCanUsePublicFileTransfer\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanUsePublicFileTransfer\\\" (checked=\\\"checked\\\")?"));
            meetingRights.setParticipantsCanUsePrivateFileTransfer(getCheckboxValue(result, "<input id=\\\"checkbox_ParticipantsCanUsePrivateFileTransfer\\\" type=\\\"checkbox\\\" name=\\\"checkbox_ParticipantsCanUsePrivateFileTransfer\\\" (checked=\\\"checked\\\")?"));
            ANWConference.getInstance().setMeetingRights(meetingRights);
            // Runs only when the rights were stored; an exception skips it and keeps the previous
            // rights.
            ANWProgressDialog.getInstance.hideProgressDialog(12);
        }
        catch (Exception e) {
            ANWDebug.log(TAG,e);
        }
    }

    /**
     * parse and get the content bank files
     */
    private static void parseActionContentBank(String result) {
        if (result == null)
            return;

        try {
            ANWContentBankParser contentBankParser = new ANWContentBankParser();
            // The handler fills its entries during Xml.parse, so getEntries is read only after
            // parsing returns.
            Xml.parse(result, contentBankParser);
            ANWConference.getInstance().setContentBankFiles(contentBankParser.getEntries());
        } catch (Exception e) {
            // Only the exception message is logged, as an error, and the content bank list stays
            // as it was.
            ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
        }
    }

    /**
     * retrieve a value indicating that a checkbox is present in the result string following the specified regex
     */
    private static Boolean getCheckboxValue(String result, String regex) {
        try {
            Matcher regexMatch = Utils.regexPattern(regex, result);
            // There are three outcomes. No tag found gives false; a tag without checked leaves
            // group 1 null and gives false; a tag with it gives true, as for name="checkbox_X"
            // checked="checked". The pattern needs a space after the name attribute, so a tag
            // closing right after it, as in name="checkbox_X">, is not found and gives false.
            return regexMatch.find() && regexMatch.groupCount() > 0 && regexMatch.group(1) != null;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            // A bad pattern or any other failure counts as unchecked.
            return false;
        }
    }
}
