/*
 * Parses a login answer whose fields sit under a top-level "d" object. Most fields go through the
 * lenient helpers at the end, which substitute "", false or -1 for a missing or mistyped key, so
 * one bad key does not stop the rest. Two fields hold nested JSON text that the inner classes
 * parse again. OTMCode comes from the shared settings instead of the answer, and any phone prefix
 * list is handed to CountryCodes.
 */
package com.sydabex.common.models;

import android.util.Log;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.Countries.CountryCodes;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginResponse {
    private final static String TAG = "LoginResponse";

    public String SecurityKey;
    public boolean Logged;
    public boolean MustBeRedirectedToLounge;
    public boolean RedirectionRequiredForZeusOrUrlBranding;
    public boolean MMSCodeRequired;
    public boolean AwaitModerator;
    public boolean AwaitModeratorButIsPerhapsYou;
    public boolean StartOperatorChat;
    public boolean LoginError;
    public String URLRedirect;
    public String ErrorMessage;
    public String ConferenceRef;
    public String PinCode;
    public String OTMCode;
    public boolean IsIpBlackListAttempt;
    public boolean IsNVS;

    public UrlRedirectElements urlRedirectElements;
    public ConnectionInitialCheck connectionInitialCheck;

    public LoginResponse(String jsonString){
        try {
            JSONObject dObject = new JSONObject(jsonString);
            // Without a "d" object the constructor stops here, logs, and leaves every field null
            // or false.
            JSONObject jObject = dObject.getJSONObject("d");
            this.SecurityKey = this.getString(jObject, "SecurityKey");
            this.Logged = this.getBoolean(jObject, "Logged");
            this.MustBeRedirectedToLounge = this.getBoolean(jObject, "MustBeRedirectedToLounge");
            this.RedirectionRequiredForZeusOrUrlBranding = this.getBoolean(jObject, "RedirectionRequiredForZeusOrUrlBranding");
            this.MMSCodeRequired = this.getBoolean(jObject, "MMSCodeRequired");
            this.AwaitModerator = this.getBoolean(jObject, "AwaitModerator");
            this.AwaitModeratorButIsPerhapsYou = this.getBoolean(jObject, "AwaitModeratorButIsPerhapsYou");
            this.StartOperatorChat = this.getBoolean(jObject, "StartOperatorChat");
            this.LoginError = this.getBoolean(jObject, "LoginError");
            this.URLRedirect = this.getString(jObject, "URLRedirect");
            this.ErrorMessage = this.getString(jObject, "ErrorMessage");
            this.ConferenceRef = this.getString(jObject, "ConferenceRef");
            this.PinCode = this.getString(jObject, "PinCode");
            // Read from SettingsController's current settings at construction time, not from the
            // JSON answer.
            this.OTMCode = SettingsController.getInstance().settings.OTMCode;
            this.IsIpBlackListAttempt = this.getBoolean(jObject, "IsIpBlackListAttempt");
            this.IsNVS = this.getBoolean(jObject, "IsNVS");
            // The value is itself JSON text; when the key is missing, getString gives "" and the
            // inner parser fails on it, logs, and leaves its fields unset.
            this.urlRedirectElements = new UrlRedirectElements(this.getString(jObject, "URLRedirectElements"));
            this.connectionInitialCheck = new ConnectionInitialCheck(this.getString(jObject, "ConnectionInitialCheck"));

            // Read last, so a bad or non-array prefix list only skips this step after every other
            // field is already set.
            if(jObject.has("PhonePrefixes") && !jObject.isNull("PhonePrefixes")) {
                JSONArray jsonArray = jObject.getJSONArray("PhonePrefixes");

                CountryCodes.SetCountryCodes(jsonArray);
            }
        }
        catch (Exception ex)
        {
            // Any failure is only logged at debug level; fields assigned before the failing step
            // keep their values.
            Log.d(TAG, ""+ex);
        }
    }

    /**
     * Non-static inner class, so it can call LoginResponse's private helpers and needs an
     * enclosing instance to be created.
     */
    public class UrlRedirectElements {
        public String Fragment;
        public String Host;
        public String Password;
        public String Path;
        public int Port;
        public String Query;
        public String Scheme;
        public String Uri;
        public String UserName;

        public UrlRedirectElements(String jsonString) {
            JSONObject dObject = null;
            try
            {
                try {
                    // A parse failure is caught on its own, so dObject stays null and the field
                    // reads below are skipped.
                    dObject = new JSONObject(jsonString);
                }catch (Exception ex2)
                {
                    Log.d(TAG, ex2.getMessage());
                }

                if(dObject != null) {
                    this.Fragment = getString(dObject, "Fragment");
                    this.Host = getString(dObject, "Host");
                    this.Password = getString(dObject, "Password");
                    this.Path = getString(dObject, "Path");
                    // Port is -1 when the object parses but Port is missing or not an int, and 0
                    // when the text itself is not valid JSON.
                    this.Port = getInt(dObject, "Port");
                    this.Query = getString(dObject, "Query");
                    this.Scheme = getString(dObject, "Scheme");
                    this.Uri = getString(dObject, "Uri");
                    this.UserName = getString(dObject, "UserName");
                }
            }
            catch (Exception ex)
            {
                Log.d(TAG, ""+ex);
            }
        }
    }

    public class ConnectionInitialCheck {
        public boolean IsBlueSkyAuthDone;
        public boolean IsBlueSkyUser;
        public boolean IsAnwAuthDone;
        public boolean IsAnywhereUser;
        public boolean IsMobile;

        /**
         * If the text is not a JSON object, for example "" from a missing key, all five flags stay
         * false.
         */
        public ConnectionInitialCheck(String jsonString){
            try {
                JSONObject dObject = new JSONObject(jsonString);
                this.IsBlueSkyAuthDone = getBoolean(dObject, "IsBlueSkyAuthDone");
                this.IsBlueSkyUser = getBoolean(dObject, "IsBlueSkyUser");
                this.IsAnwAuthDone = getBoolean(dObject, "IsAnwAuthDone");
                this.IsAnywhereUser = getBoolean(dObject, "IsAnywhereUser");
                this.IsMobile = getBoolean(dObject, "IsMobile");
            }
            catch (Exception ex)
            {
                Log.d(TAG, ""+ex);
            }
        }
    }

    /**
     * Returns "" instead of throwing when the key is missing, so callers cannot tell absent from
     * empty.
     */
    private String getString(JSONObject jObject, String tag) {
        try {
            return  jObject.getString(tag);

        }catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * Missing or non-boolean values read as false, the same as an explicit false.
     */
    private boolean getBoolean(JSONObject jObject, String tag) {
        try {
            return  jObject.getBoolean(tag);

        }catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Missing or non-integer values give -1 rather than throwing.
     */
    private int getInt(JSONObject jObject, String tag) {
        try {
            return  jObject.getInt(tag);

        }catch (Exception ex)
        {
            return -1;
        }
    }

}
