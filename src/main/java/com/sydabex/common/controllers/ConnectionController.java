/*
 * Runs the client's login to a conference server as one process-wide controller. loginAttempt
 * stores the login inputs in the shared settings and sends a GET to the join page. That GET's
 * callback captures the session cookie and posts a JSON login to a moderator or participant web
 * method. The POST's callback hands the reply to parseLoginResult. That method then does one of
 * four things: it broadcasts CALCULATE_PERMISSIONS on success, calls loginAttempt again on a
 * redirected host, polls on a timer while a moderator is awaited, or reports an error. Every
 * request goes through one OkHttpClient with a persistent cookie jar, so cookies carry across
 * these steps, and outcomes leave as event-bus messages and service events.
 */
package com.sydabex.common.controllers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.models.LoginResponse;
import com.sydabex.common.models.LoginWaitModerator;
import com.sydabex.common.models.Settings;
import com.sydabex.common.service.MainService;
import com.sydabex.common.service.MainServiceCallback;
import com.sydabex.common.service.MainServiceController;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.util.ANWDebug;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ConnectionController {
    private static final String TAG = ConnectionController.class.getSimpleName();
    private MainService mMainService;
    public Settings settings = new Settings();
    /**
     * Reset to 0 at the start of every loginAttempt call.
     */
    public int myAckNumber = 0;
    private Timer mWaitForModeratorTimer = null;
    /**
     * Lock object for the login-succeeded and cancelled flags in cancelLoginInProgress.
     */
    private final String mConnectionStateToken = "mConnectionStateToken";
    private boolean mLoginSucceeded = false;
    private boolean mCancelledLogin = false;
    private boolean mConnectAttemptWhileDisconnectionNotEnded = false;
    private boolean mShutdownCalled = false;
    private boolean mDisconnectingInProgress = false;
    private boolean mKicked = false;
    private boolean mIsConnected;
    /**
     * Holds the last non-empty host passed to loginAttempt and is sent as "url" in the success
     * bundle; it is not cleared when a later call falls back to the stored server URL.
     */
    private String mRedirectedServerAddress;
    private OkHttpClient mHttpClient;
    private ClearableCookieJar mCookieJar;
    /**
     * Only the name=value part of the session cookie, cut at the first ';'.
     */
    private String mSessionIdCookie;
    private String mArkaConfCookie;
    private String mAppVersion;

    /**
     * Inputs of a login that is waiting for a moderator; askWaitForModerator replays them once the
     * moderator arrives.
     */
    private boolean mConnectModerator;
    private String mConnectPinCode;
    private String mConnectWebLogin;
    private boolean mConnectSaveSettings;
    private String mConnectUserName;
    private String mConnectOTMCode;

    /**
     * Media type of every POST body sent here, the login and the moderator poll.
     */
    private final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    // How often the server is asked whether the moderator is in, while a login waits for one
    private final static long WAIT_FOR_MODERATOR_PERIOD = 3000;

    /**
     * Holder idiom: INSTANCE is built the first time getInstance runs, and the JVM's class
     * initialization guarantees a single instance across threads.
     */
    private static class LazyHolder {
        static final ConnectionController INSTANCE = new ConnectionController();
    }

    public static ConnectionController getInstance() {
        return ConnectionController.LazyHolder.INSTANCE;
    }

    /**
     * Starts a login. With startFromScratch true it clears the cancel flag and the cookies of
     * CommonUrlRequests and builds a fresh HTTP client. Redirects and moderator replays pass
     * false, so the existing client and its cookies keep the server session alive. An empty
     * urlServer falls back to the server URL stored in shared preferences.
     */
    public void loginAttempt(String urlServer, String userName, String confRef, String modPin,
                             String OTMCode, boolean moderator, boolean isAutoRun, boolean saveSettings,
                             boolean startFromScratch) {
        Log.v(TAG, "XXX loginAttempt on " + urlServer);
        // The service is fetched on every call because the callbacks and getHttpClient use
        // mMainService.
        mMainService = MainServiceController.getInstance().getServiceInstance();
        if (startFromScratch) {
            mCancelledLogin = false;
            if (CommonUrlRequests.getInstance() != null) {
                CommonUrlRequests.getInstance().clearCookies();
            }
            // Must run after mMainService is set, because the new cookie jar is backed by the
            // service's shared preferences.
            mHttpClient = ConnectionController.this
                    .getHttpClient(true);
        }

        SettingsController.getInstance().settings.saveSettings = saveSettings;

        String serverUrl = SharedPreferencesController.getInstance().getServerUrl(mMainService);
        if (TextUtils.isEmpty(urlServer)) {
            urlServer = serverUrl;
        } else {
            mRedirectedServerAddress = urlServer;
        }

        SettingsController.getInstance().settings.urlServer = urlServer;
        SettingsController.getInstance().settings.userName = userName;
        SettingsController.getInstance().settings.confRef = confRef;
        SettingsController.getInstance().settings.modPIN = modPin;
        SettingsController.getInstance().settings.OTMCode = OTMCode;
        // No participant PIN of an earlier login: this conference's comes from its event stream
        SettingsController.getInstance().settings.partPIN = null;
        SettingsController.getInstance().settings.moderator = moderator;
        SettingsController.getInstance().settings.loginFromLink = isAutoRun;
        // TURN and MWP settings are reloaded from shared preferences on every attempt.
        SettingsController.getInstance().settings.turnServerUrl = SharedPreferencesController.getInstance().getTurnServerUrl(mMainService);
        SettingsController.getInstance().settings.turnServerUsername = SharedPreferencesController.getInstance().getTurnServerUsername(mMainService);
        SettingsController.getInstance().settings.turnServerPassword = SharedPreferencesController.getInstance().getTurnServerPassword(mMainService);
        SettingsController.getInstance().settings.mwpServer = SharedPreferencesController.getInstance().getMWPServerUrl(mMainService);
        myAckNumber = 0;
        mAppVersion = getPackageInfo(MainServiceController.getInstance().getServiceInstance()).versionName;
        // The client type is used as the query-parameter name that carries the app version.
        String clientType = MainService.isTablet ? "ANDT" : "ANDS";
        String url = String.format("https://%1$s/anw_join.aspx", urlServer) + "?" + clientType + "=" + mAppVersion + "&" + "Reset=1";

        // Start with GET request
        Request request = new Request.Builder()
                .url(url)
                .build();
        Log.d(TAG, "XXX GET request on " + url);

        // When the network check fails, no request is sent and LOGIN_FAILED is posted with
        // cancelledLogin false.
        if (NetworkController.getInstance().checkConnection(false)) {
            mHttpClient.newCall(request).enqueue(new InitialLoginGetRequestCallback(mMainService, urlServer, confRef,
                    modPin, OTMCode, moderator, clientType, userName, startFromScratch, saveSettings));
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("cancelledLogin", false);
            mMainService.postEventBus(InternalMessage.LOGIN_FAILED, bundle);
        }
    }

    /**
     * Callback for the first GET; it holds the login inputs until the session cookie is known. As
     * loginAttempt calls it, mLoginAttempt gets confRef and mPasswordAttempt gets modPin.
     */
    private class InitialLoginGetRequestCallback implements Callback {
        private Context mContext;
        private String mLoginAttempt;
        private String mPasswordAttempt;
        private boolean mModerator;
        private boolean mSaveSettings;
        private String mName;
        private boolean mStartFromScratch;
        private String mOTMCode;
        private String mClientType;
        private String mUrl;

        InitialLoginGetRequestCallback(Context context, String url, String loginAttempt, String passwordAttempt, String OTMCode,
                                       boolean moderator, String clientType, String name, boolean startFromScratch, boolean saveSettings) {
            mContext = context;
            mUrl = url;
            mLoginAttempt = loginAttempt;
            mPasswordAttempt = passwordAttempt;
            mOTMCode = OTMCode;
            mClientType = clientType;
            mStartFromScratch = startFromScratch;
            mModerator = moderator;
            mSaveSettings = saveSettings;
            mName = name;
        }

        /**
         * A transport failure on the GET reports cancelledLogin true, while the same failure on
         * the POST reports false.
         */
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("cancelledLogin", true);
            mMainService.postEventBus(InternalMessage.LOGIN_FAILED, bundle);
            ANWDebug.log(TAG, "Login GET Error:" + e);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) {
            try {
                // A non-2xx status is handled like a transport failure.
                if (!response.isSuccessful()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("cancelledLogin", true);
                    mMainService.postEventBus(InternalMessage.LOGIN_FAILED, bundle);
                    ANWDebug.log(TAG, "Login GET Error:" + response);
                } else {
                    String lang = Locale.getDefault().getLanguage();
                    List<String> cookies = response.headers("Set-Cookie");
                    // Example: "ASP.NET_SessionId=abc; path=/" is stored whole in
                    // CommonUrlRequests and kept here as "ASP.NET_SessionId=abc".
                    for (String cookie : cookies) {
                        if (cookie.contains("ASP.NET_SessionId")) {
                            CommonUrlRequests.getInstance().setSessionIdCookie(cookie);
                            mSessionIdCookie = cookie.substring(0, cookie.indexOf(";"));
                        }
                    }
                    // The login body: the server gets the conference reference as webLogin and the
                    // PIN as pinCode, mmsCode is always empty, and the client and app-share
                    // versions are fixed strings.
                    Map<String, Object> params = new HashMap<>();
                    params.put("webLogin", mLoginAttempt);
                    params.put("pinCode", mPasswordAttempt);
                    params.put("otmCode", mOTMCode);
                    params.put("mmsCode", "");
                    params.put("name", mName);
                    params.put("redirected", true);
                    params.put("browserSupportFlushableMode", true);
                    params.put("language", lang);
                    params.put("userAudioMode", "AUDIO");
                    params.put("clientVersion", "7.0.0.0");
                    params.put("clientType", mClientType);
                    params.put("appShareVersion", "7.5.0.0");
                    String postStr = (new JSONObject(params)).toString();
                    RequestBody body = RequestBody.create(JSON, postStr);
                    // Example: a moderator with an OTM code calls
                    // LoginModeratorWithMobileAndAppShareVersionAndOTM; a participant without one
                    // calls LoginParticipantWithMobileAndAppShareVersion.
                    String postService = mModerator ? "LoginModeratorWithMobileAndAppShareVersion" : "LoginParticipantWithMobileAndAppShareVersion";
                    if (!TextUtils.isEmpty(mOTMCode)) {
                        postService += "AndOTM";
                    }
                    String postUrl = String.format("https://%1$s/anw_join.aspx", mUrl) + "/" + postService + "?" + mClientType + "=" + mAppVersion;
                    Request request = new Request.Builder()
                            .url(postUrl)
                            .post(body)
                            .build();
                    Log.d(TAG, "POST query on " + postUrl);
                    // Uses the same client so its cookie jar sends the session cookie just set by
                    // the GET.
                    ConnectionController.this.mHttpClient.newCall(request).enqueue(new InitialLoginPostRequestCallback(mContext, mLoginAttempt, mPasswordAttempt, mModerator, mStartFromScratch, mName, mSaveSettings));
                }
            } catch (Exception e) {
                // Any exception while building the POST ends the attempt with cancelledLogin
                // false.
                Bundle bundle = new Bundle();
                bundle.putSerializable("cancelledLogin", false);
                mMainService.postEventBus(InternalMessage.LOGIN_FAILED, bundle);
                ANWDebug.log(TAG, "Login Error:" + e);
            } finally {
                // The GET response is closed on every path, the error paths included.
                response.close();
            }
        }
    }

    /**
     * Callback for the login POST; it reads the whole reply and passes it with the request URL to
     * parseLoginResult.
     */
    private class InitialLoginPostRequestCallback implements Callback {
        private Context mContext;
        private String mLoginAttempt;
        private String mPasswordAttempt;
        private boolean mModerator;
        private boolean mSaveSettings;
        private String mName;
        private boolean mStartFromScratch;

        InitialLoginPostRequestCallback(Context context, String loginAttempt, String passwordAttempt, boolean moderator, boolean startFromScratch, String name, boolean saveSettings) {
            mContext = context;
            mLoginAttempt = loginAttempt;
            mPasswordAttempt = passwordAttempt;
            mStartFromScratch = startFromScratch;
            mModerator = moderator;
            mName = name;
            mSaveSettings = saveSettings;
        }

        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("cancelledLogin", false);
            mMainService.postEventBus(InternalMessage.LOGIN_FAILED, bundle);
            ANWDebug.log(TAG, "Login POST Error:" + e);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) {
            try {
                // With no body, nothing is parsed and no event is posted.
                if (response.body() == null) {
                    return;
                }
                InputStream is = response.body().byteStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                // Lines are joined with their line breaks dropped, so a JSON reply spread over
                // several lines becomes one string.
                String tmp = rd.readLine();
                String js = tmp;
                while (true) {
                    tmp = rd.readLine();
                    if (tmp == null) {
                        break;
                    }
                    js += tmp;
                }
                response.body().close();
                // The request URL is passed along so a moderator wait can report which login page
                // it came from.
                ConnectionController.this.parseLoginResult(mContext, js, mLoginAttempt, mPasswordAttempt, mModerator, mStartFromScratch,
                        mName, mSaveSettings, call.request().url().toString());

                List<String> cookies = response.headers("Set-Cookie");
                for (String cookie : cookies) {
                    // The conference cookie is kept the same way as the session cookie, as
                    // name=value before the first ';'.
                    if (cookie.contains("ARKA.Conf")) {
                        CommonUrlRequests.getInstance().setArkaConfCookie(cookie);
                        mArkaConfCookie = cookie.substring(0, cookie.indexOf(";"));
                    }
                }
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("cancelledLogin", false);
                mMainService.postEventBus(InternalMessage.LOGIN_FAILED, bundle);
                ANWDebug.log(TAG, "Login Error:" + e);
            }
        }
    }

    /**
     * Returns the shared client, building one when none exists or when createNew is true. The new
     * client gets a cookie jar persisted in the service's shared preferences, a fixed User-Agent
     * and a 30-second read timeout. If building fails, the error is logged and null is returned.
     */
    public OkHttpClient getHttpClient(boolean createNew) {
        if (createNew) {
            if (mHttpClient != null) {
                mHttpClient = null;
            }
        }
        if (mHttpClient == null) {
            try {
                Log.d(TAG, "XXX Creating new HTTP client");
                mCookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(mMainService));
                mHttpClient = new OkHttpClient.Builder()
                        .addInterceptor(new UserAgentInterceptor("AnywhereAndroid_iPhone"))
                        .cookieJar(mCookieJar)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
            } catch (Exception e) {
                Log.e(TAG, "getHttpClient Error: " + e);
            }
        }
        return mHttpClient;
    }

    /**
     * Sets User-Agent on each outgoing request; OkHttp's header() replaces any value already
     * present.
     */
    private class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", userAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }

    /**
     * Reads the flag from the login response stored by parseLoginResult after a successful login.
     */
    public final boolean isVision() {
        return SettingsController.getInstance().settings.loginResponse.IsNVS;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Only changed from outside this class; nothing here sets the flag.
     */
    public void setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    /**
     * Acts on the server's login reply. The flags are tested in a fixed order: Logged first, then
     * redirection, then moderator wait, then LoginError. A reply with none of them set does
     * nothing, and parse errors are only logged.
     */
    private void parseLoginResult(final Context context, String js, String loginAttempt, String passwordAttempt, boolean moderator,
                                  boolean startFromScratch, String name, boolean saveSettings, String url) {
        Log.d(TAG, "parseLoginResult called");
        try {
            LoginResponse loginResponse = new LoginResponse(js);
            SettingsController settingsController = SettingsController.getInstance();

            if (loginResponse.Logged) {
                settingsController.settings.loginResponse = new LoginResponse(js);
                Bundle bundle = new Bundle();
                bundle.putBoolean("clickedOnLink", settingsController.settings.loginFromLink);
                bundle.putBoolean("isVision", loginResponse.IsNVS);
                bundle.putString("url", mRedirectedServerAddress);
                bundle.putString("securityKey", loginResponse.SecurityKey);
                bundle.putBoolean("startFromScratch", startFromScratch);
                bundle.putBoolean("saveSettings", saveSettings);
                bundle.putBoolean("moderator", moderator);
                // The key "confRef" carries loginAttempt and "modPin" carries passwordAttempt, in
                // the order loginAttempt passed them.
                bundle.putString("confRef", loginAttempt);
                bundle.putString("modPin", passwordAttempt);
                bundle.putString("name", name);
                bundle.putString("loginResponseData", js);
                Log.d(TAG, "XXX Broadcasting CALCULATE_PERMISSIONS");
                // On success no connection is made here; receivers of CALCULATE_PERMISSIONS carry
                // on with this bundle.
                mMainService.postEventBus(InternalMessage.CALCULATE_PERMISSIONS, bundle);

            } else if (loginResponse.RedirectionRequiredForZeusOrUrlBranding) {
                // Retries on the host named by the server, with the OTM code taken from the reply
                // and startFromScratch false, so the client and cookies are kept.
                loginAttempt(loginResponse.urlRedirectElements.Host, name, loginAttempt, passwordAttempt, loginResponse.OTMCode,
                        moderator, settingsController.settings.loginFromLink, saveSettings, false);
            } else if (loginResponse.AwaitModerator) {
                Log.d(TAG, "Waiting for moderator");
                Bundle bundle = new Bundle();
                bundle.putSerializable("url", url);
                bundle.putSerializable("name", name);
                bundle.putSerializable("moderator", moderator);
                // The wait is announced both as a service callback event and on the event bus.
                mMainService.raiseEvent(MainServiceCallback.CONNECTION_ON_WAIT_MODERATOR, bundle);
                mMainService.postEventBus(InternalMessage.CONNECTION_ON_WAIT_MODERATOR, bundle);
                mConnectModerator = moderator;
                mConnectWebLogin = loginAttempt;
                mConnectPinCode = passwordAttempt;
                // The OTM code comes from the settings stored at loginAttempt time, not from this
                // reply.
                mConnectOTMCode = settingsController.settings.OTMCode;
                mConnectUserName = name;
                mConnectSaveSettings = saveSettings;
                // Started last so that the replay fields above are set before the first tick reads
                // them.
                startWaitForModeratorTimer();
            } else if (loginResponse.LoginError) {
                Log.d(TAG, "LoginError, " + js);
                // Example: "Wrong PIN<br>" becomes "Wrong PIN".
                String errorMessage = loginResponse.ErrorMessage.replace("<br>", "");
                final Bundle bundle = new Bundle();
                bundle.putSerializable("errorMessage", errorMessage);
                // Without a service no error event is raised.
                if (mMainService != null) {
                    mMainService.raiseEvent(MainServiceCallback.CONNECTION_ON_ERROR, bundle);
                    mMainService.postEventBus(InternalMessage.LOGIN_FAILED, bundle);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e));
        }
    }

    /**
     * While a login waits for a moderator, the server is asked on the timer with the web method
     * anw_join.aspx/LoginWaitModerator, in the login's session. Once the moderator is in, the login
     * is made again, on the login screen where the wait shows, and now succeeds; waiting too long
     * or an error status ends it with LOGIN_FAILED and the server's message.
     */
    private synchronized void startWaitForModeratorTimer() {
        // Any running timer is cancelled first, so only one poll exists at a time.
        stopWaitForModeratorTimer();
        // A daemon timer thread does not keep the process alive on its own.
        mWaitForModeratorTimer = new Timer("WaitForModerator", true);
        // Timer.schedule with a period runs at fixed delay, first after 3000 ms and then about
        // every 3000 ms.
        mWaitForModeratorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                askWaitForModerator();
            }
        }, WAIT_FOR_MODERATOR_PERIOD, WAIT_FOR_MODERATOR_PERIOD);
    }

    private synchronized void stopWaitForModeratorTimer() {
        if (mWaitForModeratorTimer != null) {
            mWaitForModeratorTimer.cancel();
            mWaitForModeratorTimer = null;
        }
    }

    /**
     * Runs on the timer thread. execute() blocks that single thread, so the next tick waits until
     * this reply is handled.
     */
    private void askWaitForModerator() {
        String url = String.format("https://%1$s/anw_join.aspx/LoginWaitModerator", SettingsController.getInstance().settings.urlServer);
        // The body is an empty JSON object; the server knows the login from the cookies the shared
        // client sends.
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, "{}")).build();
        LoginWaitModerator answer;
        try (Response response = mHttpClient.newCall(request).execute()) {
            answer = new LoginWaitModerator(response.body().string());
        } catch (Exception e) {
            // Asked again on the next tick
            ANWDebug.log(TAG, "LoginWaitModerator Error:" + e);
            return;
        }
        // A missing (null) flag counts as false.
        boolean arrived = Boolean.TRUE.equals(answer.ModeratorIsArrived);
        // Checked under the lock: if cancelLoginInProgress cleared the timer during the request,
        // the answer is ignored.
        synchronized (this) {
            // Cancelled meanwhile, or still waiting
            if (mWaitForModeratorTimer == null || !(arrived || Boolean.TRUE.equals(answer.WaitModeratorTooLong) || Boolean.TRUE.equals(answer.ErrorStatus))) {
                return;
            }
            // The timer stops before acting, so a later tick cannot repeat the login or the error.
            stopWaitForModeratorTimer();
        }
        if (arrived) {
            // The replay runs with loginFromLink false and startFromScratch false, so the waiting
            // session's cookies are reused.
            loginAttempt(SettingsController.getInstance().settings.urlServer, mConnectUserName, mConnectWebLogin, mConnectPinCode,
                    mConnectOTMCode, mConnectModerator, false, mConnectSaveSettings, false);
        } else {
            // A wait that took too long or an error status ends the login with the server's
            // message.
            Bundle bundle = new Bundle();
            bundle.putSerializable("errorMessage", answer.ErrorMessage);
            mMainService.postEventBus(InternalMessage.LOGIN_FAILED, bundle);
        }
    }

    /**
     * Returns null when the package lookup fails.
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            Log.e(TAG, "getPackageInfo error:" + e);
        }
        return pi;
    }

    /**
     * True when url is the GlobalNum page on the stored MWP host, or nvs_otherendpoints.aspx on
     * any host. The host is put into the pattern as it is, and both patterns are anchored at the
     * start. A null url returns false.
     */
    public boolean isGlobalNum(Context context, String url) {
        if (url != null) {
            Matcher matcherPage;
            matcherPage = Utils.regexPattern(String.format("^https?\\://%1$s/mobile/GlobalNum\\.aspx*", SharedPreferencesController.getInstance().getMWPServerUrl(context)), url);
            Matcher matcherPageHQ = Utils.regexPattern("^https?\\://.*?/nvs_otherendpoints.aspx", url);
            if (matcherPage != null && matcherPageHQ != null && (matcherPage.find() || matcherPageHQ.find())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stored only here; read back by wasKicked.
     */
    public void gotKicked(boolean kicked) {
        mKicked = kicked;
    }

    public boolean wasKicked() {
        return mKicked;
    }

    /**
     * Stops any moderator poll first and, if asked, posts CANCEL_LOGIN_IN_PROGRESS. The cancel
     * flag is set only while the login has not succeeded, and loginAttempt clears it on its next
     * startFromScratch call.
     */
    public void cancelLoginInProgress(boolean startService) {
        stopWaitForModeratorTimer();
        if (startService) {
            mMainService.postEventBus(InternalMessage.CANCEL_LOGIN_IN_PROGRESS, new Bundle());
        }
        synchronized (mConnectionStateToken) {
            if (!mLoginSucceeded) {
                mCancelledLogin = true;
                mConnectAttemptWhileDisconnectionNotEnded = false;
            }
        }
    }

    public boolean isCancelledLogin() {
        return mCancelledLogin;
    }

    /**
     * Same as disconnect(isLastConf, false).
     */
    public void disconnect(boolean isLastConf) {
        disconnect(isLastConf, false);
    }

    /**
     * Posts DISCONNECT with isLastConf under "connectionLost" and shutdown under "force"; any
     * exception, such as an unset service, is only logged.
     */
    public void disconnect(boolean isLastConf, boolean shutdown) {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("connectionLost", isLastConf);
            bundle.putBoolean("force", shutdown);
            mMainService.postEventBus(InternalMessage.DISCONNECT, bundle);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e));
        }
    }

    public boolean getDisconnectingIsInProgress() {
        return false;
    }
}
