/*
 * Keeps the app's settings in one private SharedPreferences file and reads them back through a
 * single shared instance. The settings are conference credentials, server addresses, relay server
 * details, dial-in numbers, on-entry media flags, a consent flag and a set of past logins. Each
 * getter reads one key and falls back to a fixed default, and most also log any exception and
 * return that same default. Setters write through an editor and most commit synchronously. The
 * file handle is opened lazily with the Context of the first call and then reused for every later
 * call, whatever Context is passed.
 */
package com.sydabex.common.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SharedPreferencesController {

    private static final String TAG = SharedPreferencesController.class.getSimpleName();
    /**
     * This is the name of the preferences file, not a key; every other constant here is a key
     * inside that file, so renaming one leaves earlier values unreadable under the new name.
     */
    public static final String SHARED_PREFERENCES = "AKD_SP";
    public static final String SHARED_PREFERENCES_NAME = "AKD_SP_NAME";
    public static final String SHARED_PREFERENCES_PIN = "AKD_SP_PIN";
    public static final String SHARED_PREFERENCES_PARTPIN = "AKD_SP_PARTPIN";
    public static final String SHARED_PREFERENCES_CONFERENCE = "AKD_SP_CONF";
    public static final String SHARED_PREFERENCES_REMEMBER_ME = "AKD_SP_REMEMBERME";
    public static final String SHARED_PREFERENCES_MUTE_ON_ENTRY = "AKD_MUTEONENTRY";
    public static final String SHARED_PREFERENCES_VIDEO_ON_ENTRY = "AKD_VIDEOONENTRY";
    public static final String SHARED_PREFERENCES_URL_SERVER = "AKD_SP_URL";
    public static final String SHARED_PREFERENCES_URL_SERVER_REDIRECTED = "AKD_SP_URL_REDIRECTED";
    public static final String SHARED_PREFERENCES_URL_MWPSERVER = "AKD_SP_MWPURL";
    public static final String SHARED_PREFERENCES_URL_STUNSERVER = "AKD_STUNSERVER";
    public static final String SHARED_PREFERENCES_URL_TURNSERVER = "AKD_URL_TURNSERVER";
    public static final String SHARED_PREFERENCES_USERNAME_TURNSERVER = "AKD_USERNAME_TURNSERVER";
    public static final String SHARED_PREFERENCES_PASSWORD_TURNSERVER = "AKD_PASSWORD_TURNSERVER";
    public static final String SHARED_PREFERENCES_DIALING_COUNTRY_CODE = "AKD_SP_DIALCC";
    public static final String SHARED_PREFERENCES_CALL_ATTENDEE_COUNTRY_CODE = "AKD_SP_ATTENDEE_CC";
    public static final String SHARED_PREFERENCES_GET_CALLED_COUNTRY_CODE = "AKD_SP_CALLME_CC";
    public static final String SHARED_PREFERENCES_GET_CALLED_NUMBER = "AKD_SP_CALLME_NUMBER";
    public static final String SHARED_PREFERENCES_GET_CALLED_PHONE_EXT = "AKD_SP_CALLME_PHONE_EXT";
    public static final String SHARED_PREFERENCES_FORCE_TURN_SERVER = "AKD_FORCE_TURN_SERVER";
    public static final String SHARED_PREFERENCES_SHOW_VIDEO_STATS = "AKD_SHOWVIDEOSTATS";
    public static final String SHARED_PREFERENCES_DONT_SHOW_ROTATE_HELPER_MESSAGE = "AKD_SP_DONT_SHOW_ROTATE_HELPER_MESSAGE";
    /**
     * Stored as a string set rather than a list, so insertion order is not kept and repeated
     * logins collapse to one entry.
     */
    public static final String SHARED_PREFERENCES_LOGIN_LIST = "AKD_SP_LOGIN_LIST";
    public static final String SHARED_PREFERENCES_GDPR_AGREEMENT = "AKD_GDPR_AGREEMENT";
    public static final String SHARED_PREFERENCES_REMOTE_LOGGING_ENABLED = "AKD_REMOTE_LOGGING";
    /**
     * Null until the first getSharedPreferences call, then reused for the life of the process.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * The JVM initializes this holder class only when getInstance first touches it, and class
     * initialization runs once under the JVM's own lock, so one instance is built without explicit
     * synchronization.
     */
    private static class LazyHolder {
        static final SharedPreferencesController INSTANCE = new SharedPreferencesController();
    }

    public static SharedPreferencesController getInstance() {
        return SharedPreferencesController.LazyHolder.INSTANCE;
    }

    /**
     * Only the first call uses its Context; later calls return the cached handle and ignore
     * theirs. A null Context on that first call throws, and callers that wrap the call in try log
     * it and return their default.
     */
    private SharedPreferences getSharedPreferences(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }
        return mSharedPreferences;
    }

    /**
     * Returns "" both when the key is absent and when reading fails, so callers cannot tell those
     * two cases apart.
     */
    public String getConfRef(Context context){
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_CONFERENCE, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return "";
    }

    public String getModPin(Context context){
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_PIN, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return "";
    }

    public String getName(Context context){
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_NAME, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return "";
    }

    /**
     * This flag is written only by updateCredentials and clearCredentials, so it reflects the last
     * credentials call.
     */
    public boolean getSaveSettings(Context context){
        try {
            return getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_REMEMBER_ME, false);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return false;
    }

    /**
     * The fallback host is returned both when nothing is stored and when the read throws.
     */
    public String getServerUrl(Context context) {
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_URL_SERVER, "www.meeting-host.example");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return "www.meeting-host.example";
    }

    public void setServerUrl(Context context, String serverUrl){
        try {
            // The comparison uses the getter, which yields the default host when the key is unset,
            // so passing that default on a fresh install writes nothing. The key stays absent and
            // later reads still return the default.
            if(!getServerUrl(context).equals(serverUrl)){
                getSharedPreferences(context)
                        .edit()
                        .putString(SHARED_PREFERENCES_URL_SERVER, serverUrl)
                        .commit();
            }

        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    public void setServerRedirectedUrl(Context context, String serverUrl){
        // Intentionally a no-op: the redirected URL is not stored.
    }

    /**
     * Unlike most getters this has no try block, so a failure to open the file reaches the caller;
     * an absent key gives "".
     */
    public String getServerRedirectedUrl(Context context){
        return getSharedPreferences(context).getString(SHARED_PREFERENCES_URL_SERVER_REDIRECTED, "");
    }



    /**
     * Removes the key rather than blanking it, and commit blocks until the write finishes.
     */
    public void clearServerRedirectedUrl(Context context){
        getSharedPreferences(context).edit().remove(SHARED_PREFERENCES_URL_SERVER_REDIRECTED).commit();
    }

    public String getMWPServerUrl(Context context) {
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_URL_MWPSERVER, "mwp.service-host.example");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return "mwp.service-host.example";
    }

    public void setMWPServerUrl(Context context, String serverUrl){
        try {
            getSharedPreferences(context)
                    .edit()
                    .putString(SHARED_PREFERENCES_URL_MWPSERVER, serverUrl)
                    .commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    public String getStunServerUrl(Context context) {
        try {
            // Used when no STUN address has been saved; the value is a host and port pair in one
            // string.
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_URL_STUNSERVER, "stun.l.google.com:19302");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return "stun.l.google.com:19302";
    }

    public void setStunServerUrl(Context context, String serverUrl){
        try {
            getSharedPreferences(context)
                    .edit()
                    .putString(SHARED_PREFERENCES_URL_STUNSERVER, serverUrl)
                    .commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * All three values go into one editor, so readers never see a new URL paired with an old
     * username or password. apply returns at once and writes to disk in the background, unlike the
     * commit used by other setters. With no try block, exceptions reach the caller.
     */
    public void setTurnServer(Context context, String turnServerUrl,String turnServerUsername,String turnServerPassword){
        getSharedPreferences(context)
                .edit()
                .putString(SHARED_PREFERENCES_URL_TURNSERVER, turnServerUrl)
                .putString(SHARED_PREFERENCES_USERNAME_TURNSERVER, turnServerUsername)
                .putString(SHARED_PREFERENCES_PASSWORD_TURNSERVER, turnServerPassword)
                .apply();
    }

    public String getTurnServerUrl(Context context) {
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_URL_TURNSERVER, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return "";
    }

    public String getTurnServerUsername(Context context) {
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_USERNAME_TURNSERVER, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return "";
    }

    public String getTurnServerPassword(Context context) {
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_PASSWORD_TURNSERVER, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return "";
    }

    /**
     * Defaults to false, so relay-only mode stays off until setForceTurnServerChecked stores true.
     */
    public boolean getForceTurnServerChecked(Context context){
        try {
            return getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_FORCE_TURN_SERVER, false);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return false;
    }

    public void setForceTurnServerChecked(Context context, boolean forceTurnServer){
        try {
            getSharedPreferences(context)
                    .edit()
                    .putBoolean(SHARED_PREFERENCES_FORCE_TURN_SERVER, forceTurnServer)
                    .commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    public boolean getShowVideoStatsChecked(Context context){
        try {
            return getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_SHOW_VIDEO_STATS, false);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return false;
    }

    public void setShowVideoStatsChecked(Context context, boolean showVideoStats){
        try {
            getSharedPreferences(context)
                    .edit()
                    .putBoolean(SHARED_PREFERENCES_SHOW_VIDEO_STATS, showVideoStats)
                    .commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    public String getDialingCountryCode(Context context){
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_DIALING_COUNTRY_CODE, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return "";
    }

    public void setDialingCountryCode(Context context, String cc){
        try {
            getSharedPreferences(context)
                    .edit()
                    .putString(SHARED_PREFERENCES_DIALING_COUNTRY_CODE, cc)
                    .commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    public String getCallAttendeeCountryCode(Context context){
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_CALL_ATTENDEE_COUNTRY_CODE, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return "";
    }

    public void setCallAttendeeCountryCode(Context context, String cc){
        try {
            getSharedPreferences(context)
                    .edit()
                    .putString(SHARED_PREFERENCES_CALL_ATTENDEE_COUNTRY_CODE, cc)
                    .commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * This getter and the next two read the three fields that setCalledNumber writes together;
     * each returns "" if never set.
     */
    public String getCalledCountryCode(Context context){
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_GET_CALLED_COUNTRY_CODE, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return "";
    }

    public String getCalledNumber(Context context){
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_GET_CALLED_NUMBER, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return "";
    }

    public String getCalledPhoneExtension(Context context){
        try {
            return getSharedPreferences(context).getString(SHARED_PREFERENCES_GET_CALLED_PHONE_EXT, "");
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return "";
    }

    /**
     * The country code, number and extension are written in one editor and one commit, so they
     * change together.
     */
    public void setCalledNumber(Context context, String callCountryCode, String callNumber, String phoneExt){
        try {
            getSharedPreferences(context)
                    .edit()
                    .putString(SHARED_PREFERENCES_GET_CALLED_COUNTRY_CODE, callCountryCode)
                    .putString(SHARED_PREFERENCES_GET_CALLED_NUMBER, callNumber)
                    .putString(SHARED_PREFERENCES_GET_CALLED_PHONE_EXT, phoneExt)
                    .commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Defaults to false, so the rotate hint counts as not suppressed until a true is stored.
     */
    public boolean getDontShowRotateHelperMessage(Context context){
        try {
            return getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_DONT_SHOW_ROTATE_HELPER_MESSAGE, false);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return false;
    }

    /**
     * Builds a new list from the stored set, so callers can change it without touching the stored
     * value. Order follows the set's iteration, not the order logins were added, and the result is
     * empty when nothing is stored. No try block here.
     */
    public List<String> getLoginList(Context context){
        return new ArrayList<>(getSharedPreferences(context).getStringSet(SHARED_PREFERENCES_LOGIN_LIST, new HashSet<>()));
    }

    /**
     * The argument is stored as-is as the suppress flag, so passing true makes the getter return
     * true.
     */
    public void setDontShowRotateHelperMessage(Context context, boolean show){
        try {
            getSharedPreferences(context)
                    .edit()
                    .putBoolean(SHARED_PREFERENCES_DONT_SHOW_ROTATE_HELPER_MESSAGE, show)
                    .commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * The login list is removed and committed first, then clear() commits the removal of every key
     * in the file. After this every getter returns its default, for example getServerUrl gives the
     * fallback host again. The cached handle stays valid.
     */
    public void clearSharedPreference(Context context) {
        try {
            clearLoginList(context);
            getSharedPreferences(context).edit().clear().commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Writes only the name and leaves the remember-me flag and the other credentials unchanged.
     */
    public void updateName(Context context, String name) {
        try {
            getSharedPreferences(context)
                    .edit()
                    .putString(SHARED_PREFERENCES_NAME, name)
                    .commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * With isSave true, all four strings are written along with remember-me set to true. With
     * isSave false, the arguments are ignored and the stored credentials are blanked instead. For
     * example, passing "123", "9", "8", a name and false leaves conference, PINs and name all "",
     * with remember-me false.
     */
    public void updateCredentials(Context context, String confRef, String modPin, String partPin, String name, boolean isSave) {
        try {
            if(isSave) {
                getSharedPreferences(context)
                        .edit()
                        .putString(SHARED_PREFERENCES_CONFERENCE, confRef)
                        .putString(SHARED_PREFERENCES_PIN, modPin)
                        .putString(SHARED_PREFERENCES_PARTPIN, partPin)
                        .putString(SHARED_PREFERENCES_NAME, name)
                        .putBoolean(SHARED_PREFERENCES_REMEMBER_ME, isSave)
                        .commit();
            }else {
                clearCredentials(context);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Stores empty strings rather than removing the keys. The getters return "" in both cases, but
     * the keys stay present in the file. The participant PIN is blanked here too, although no
     * getter in this class reads it.
     */
    private void clearCredentials(Context context) {
        getSharedPreferences(context)
                .edit()
                .putString(SHARED_PREFERENCES_CONFERENCE, "")
                .putString(SHARED_PREFERENCES_PIN, "")
                .putString(SHARED_PREFERENCES_PARTPIN, "")
                .putString(SHARED_PREFERENCES_NAME, "")
                .putBoolean(SHARED_PREFERENCES_REMEMBER_ME, false)
                .commit();
    }

    /**
     * Defaults to false, so joining unmuted is the behaviour until setMuteOnEntry stores true.
     */
    public boolean getMuteOnEntry(Context context){
        try {
            return getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_MUTE_ON_ENTRY, false);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return false;
    }

    public void setMuteOnEntry(Context context, boolean muteOnEntry){
        try {
            getSharedPreferences(context).edit().putBoolean(SHARED_PREFERENCES_MUTE_ON_ENTRY, muteOnEntry).commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Defaults to false, so video stays off on entry until a true is stored.
     */
    public boolean getVideoOnEntry(Context context){
        try {
            return getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_VIDEO_ON_ENTRY, false);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return false;
    }

    public void setVideoOnEntry(Context context, boolean videoOnEntry){
        try {
            getSharedPreferences(context).edit().putBoolean(SHARED_PREFERENCES_VIDEO_ON_ENTRY, videoOnEntry).commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Defaults to false, so the agreement counts as not given until setGDPRAgreement(true) is
     * committed.
     */
    public boolean getGDPRAgreement(Context context){
        try {
            return getSharedPreferences(context).getBoolean(SHARED_PREFERENCES_GDPR_AGREEMENT, false);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return false;
    }

    public void setGDPRAgreement(Context context, boolean agree){
        try {
            getSharedPreferences(context).edit().putBoolean(SHARED_PREFERENCES_GDPR_AGREEMENT, agree).commit();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Removes both on-entry keys in one commit, so getMuteOnEntry and getVideoOnEntry fall back to
     * false. No try block, so failures reach the caller.
     */
    public void clearAudioSettings(Context context){
        getSharedPreferences(context).edit().remove(SHARED_PREFERENCES_VIDEO_ON_ENTRY).remove(SHARED_PREFERENCES_MUTE_ON_ENTRY).commit();
    }

    /**
     * Removes the whole set; getLoginList then returns an empty list. Exceptions are not caught
     * here.
     */
    public void clearLoginList(Context context){
        getSharedPreferences(context).edit().remove(SHARED_PREFERENCES_LOGIN_LIST).commit();
    }

    public void addLoginToList(Context context, String login) {
        // Copy the stored set: the instance returned by getStringSet must not be modified.
        Set<String> loginList = new HashSet<>(getSharedPreferences(context).getStringSet(SHARED_PREFERENCES_LOGIN_LIST, new HashSet<>()));

        // Adding a login already present leaves the set unchanged. For example, with {"a"} stored,
        // adding "a" keeps {"a"}, while adding "b" gives {"a","b"}.
        loginList.add(login);
        // The new copy is committed as a whole, replacing the stored set.
        getSharedPreferences(context).edit().putStringSet(SHARED_PREFERENCES_LOGIN_LIST, loginList).commit();

    }
}
