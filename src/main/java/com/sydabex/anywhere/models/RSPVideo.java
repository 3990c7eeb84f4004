/*
 * Parses a JSON response string into five public string fields: level, value, code, description
 * and client id.
 */
package com.sydabex.anywhere.models;

import android.util.Log;

import org.json.JSONObject;

public class RSPVideo {
    private static final String TAG = "RSPVideo";

    public String level;
    public String value;
    public String code;
    public String description;
    public String clientid;


    // initializers

    public RSPVideo (String jsonString){
        Initialize(jsonString);
    }

    /**
     * Invalid JSON is only logged and leaves every field null, while a missing key leaves just
     * that field as an empty string through getString.
     */
    private void Initialize (String jsonString){
        try {
            JSONObject rspResponse = new JSONObject(jsonString);


            this.level = getString(rspResponse, "level");
            this.value = getString(rspResponse, "value");
            this.code = getString(rspResponse, "code");
            this.description = getString(rspResponse, "description");
            this.clientid = getString(rspResponse, "clientid");

        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }


    private static String getString (JSONObject response, String name){
        String value = "";
        try {
            value = response.getString(name);
        } catch (Exception e){}
        return value;
    }
}
