/*
 * Parses a JSON response string into public fields describing an audio call leg: status fields
 * such as level, code and description, caller, callee and stream details, and two boolean flags.
 * The constructor does all the work, and each key is read on its own, so one missing key does not
 * stop the others.
 */
package com.sydabex.anywhere.models;

import android.util.Log;

import org.json.JSONObject;

public class RSPAudio {
    private static final String TAG = "RSPVideo";

    public String level;
    public String value;
    public String code;
    public String description;
    public String clientid;

    public String legID;
    public String service;
    public String status;
    public String calleeID;
    public String callerID;
    public String callerIDName;
    public String callerIDNumber;
    public String incomingStream;
    public boolean isOriginating;
    public boolean isPrivacyEnabled;



    // initializers

    public RSPAudio (String jsonString){
        Initialize(jsonString);
    }

    /**
     * If the string is not valid JSON, the exception is only logged and every field keeps its Java
     * default (null for strings, false for booleans) rather than the empty string a missing key
     * gives.
     */
    private void Initialize (String jsonString){
        try {
            JSONObject rspResponse = new JSONObject(jsonString);

            this.level = getString(rspResponse, "level");
            this.value = getString(rspResponse, "value");
            this.code = getString(rspResponse, "code");
            this.description = getString(rspResponse, "description");
            this.clientid = getString(rspResponse, "clientid");

            this.legID = getString(rspResponse, "legID");
            this.service = getString(rspResponse, "service");
            this.status = getString(rspResponse, "status");
            this.calleeID = getString(rspResponse, "calleeID");
            this.callerID = getString(rspResponse, "callerID");
            this.callerIDName = getString(rspResponse, "callerIDName");
            this.callerIDNumber = getString(rspResponse, "callerIDNumber");
            this.incomingStream = getString(rspResponse, "incomingStream");

            this.isOriginating = getBoolean(rspResponse, "isOriginating");
            this.isPrivacyEnabled = getBoolean(rspResponse, "isPrivacyEnabled");

        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }


    /**
     * Swallows the JSONException and returns an empty string when the key is missing or unreadable
     * as a string.
     */
    private static String getString (JSONObject response, String name){
        String value = "";
        try {
            value = response.getString(name);
        } catch (Exception e){}
        return value;
    }

    /**
     * Returns false when the key is missing or not readable as a boolean.
     */
    private static boolean getBoolean (JSONObject response, String name){
        boolean value = false;
        try {
            value = response.getBoolean(name);
        } catch (Exception e){}
        return value;
    }
}
