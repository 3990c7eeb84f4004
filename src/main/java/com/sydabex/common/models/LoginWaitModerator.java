package com.sydabex.common.models;

import android.util.Log;

import org.json.JSONObject;

public class LoginWaitModerator {
    private final static String TAG = "LoginWaitModerator";

    public String __type;
    public Boolean ModeratorIsArrived;
    public Boolean ErrorStatus;
    public Boolean WaitModeratorTooLong;
    public String ErrorMessage;

    /**
     * The answer of the web method anw_join.aspx/LoginWaitModerator. Keys are read directly, so
     * the first missing key stops parsing and leaves that field and all later ones unset. The
     * Boolean fields are boxed and then remain null, so unboxing them can throw.
     */
    public LoginWaitModerator(String jsonString){
        try {
            JSONObject dObject = new JSONObject(jsonString);
            JSONObject jObject = dObject.getJSONObject("d");
            this.__type = jObject.getString("__type");
            this.ModeratorIsArrived = jObject.getBoolean("ModeratorIsArrived");
            this.ErrorStatus = jObject.getBoolean("ErrorStatus");
            this.WaitModeratorTooLong = jObject.getBoolean("WaitModeratorTooLong");
            this.ErrorMessage = jObject.getString("ErrorMessage");
        }
        catch (Exception ex) {
            Log.e(TAG, ""+ex);
        }
    }
}
