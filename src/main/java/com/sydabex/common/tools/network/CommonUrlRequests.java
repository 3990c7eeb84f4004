package com.sydabex.common.tools.network;

import com.sydabex.common.controllers.ImageControllerBase;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * The app-wide HttpURLConnection client of the conference server. Every request carries the
 * session and ARKA.Conf cookies of the login; asynchronous requests run their HttpResponseHandler
 * on a thread pool, and the open connections are kept until the handler finishes or the client is
 * shut down.
 */
public class CommonUrlRequests {

    private static final String TAG = "CommonUrlRequests";
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * A long poll is held open up to about a minute by the server.
     */
    private static final int LONG_POLLING_READ_TIMEOUT = 65000;

    private static CommonUrlRequests mInstance;

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final List<HttpURLConnection> mConnections = Collections.synchronizedList(new ArrayList<HttpURLConnection>());
    private final List<HttpURLConnection> mAppShareConnections = Collections.synchronizedList(new ArrayList<HttpURLConnection>());
    private final ImageControllerBase mImages = new ImageControllerBase();
    private volatile boolean mDisposed = false;
    /**
     * The login's cookies, shared by every client until a login from scratch clears them: a
     * request sent after a shutdown (the Disconnect of an internal disconnection) still carries them.
     */
    private static String mSessionIdCookie;
    private static String mArkaConfCookie;

    private CommonUrlRequests() {
        try {
            UrlSSLSocketFactory.init();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * After a shutdown, the next call makes a new client.
     */
    public static synchronized CommonUrlRequests getInstance() {
        if (mInstance == null) {
            mInstance = new CommonUrlRequests();
        }
        return mInstance;
    }

    /**
     * Cancels every request under way and disposes of the client.
     */
    public static synchronized void shutdown() {
        if (mInstance != null) {
            mInstance.mDisposed = true;
            mInstance.mExecutor.shutdownNow();
            mInstance.disconnectAll(mInstance.mConnections);
            mInstance.disconnectAll(mInstance.mAppShareConnections);
            mInstance = null;
        }
    }

    public boolean isDisposed() {
        return mDisposed;
    }

    // region Cookies

    /**
     * Keeps "name=value" of a Set-Cookie header.
     */
    private static String cookieOf(String setCookieHeader) {
        int end = setCookieHeader.indexOf(';');
        return (end < 0 ? setCookieHeader : setCookieHeader.substring(0, end)).trim();
    }

    public void setSessionIdCookie(String setCookieHeader) {
        mSessionIdCookie = cookieOf(setCookieHeader);
    }

    public void setArkaConfCookie(String setCookieHeader) {
        mArkaConfCookie = cookieOf(setCookieHeader);
    }

    public void clearCookies() {
        mSessionIdCookie = null;
        mArkaConfCookie = null;
    }

    // endregion

    // region Connections

    private HttpURLConnection openConnection(String url, String method, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        UrlSSLSocketFactory sslSocketFactory = UrlSSLSocketFactory.getInstance();
        if (connection instanceof HttpsURLConnection && sslSocketFactory != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier(sslSocketFactory.getHostnameVerifier());
        }
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        String cookies = "";
        if (mSessionIdCookie != null) {
            cookies = mSessionIdCookie;
        }
        if (mArkaConfCookie != null) {
            cookies += (cookies.isEmpty() ? "" : "; ") + mArkaConfCookie;
        }
        if (!cookies.isEmpty()) {
            connection.setRequestProperty("Cookie", cookies);
        }
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
        }
        return connection;
    }

    public void removeConnection(HttpURLConnection connection) {
        mConnections.remove(connection);
    }

    private void disconnectAll(List<HttpURLConnection> connections) {
        synchronized (connections) {
            for (HttpURLConnection connection : connections) {
                connection.disconnect();
            }
            connections.clear();
        }
    }

    /**
     * Runs the handler on the pool with its connection; a connection that can't be opened is
     * reported to the handler as a failure.
     */
    private void execute(String url, String method, Map<String, String> headers, String contentType,
                         HttpResponseHandler handler) {
        handler.httpClientManager = this;
        try {
            HttpURLConnection connection = openConnection(url, method, READ_TIMEOUT);
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            handler.connection = connection;
            mConnections.add(connection);
            mExecutor.execute(handler);
        } catch (Exception e) {
            handler.sendFailureException(e);
        }
    }

    // endregion

    // region Requests

    public void getAsync(String url, HttpResponseHandler handler) {
        execute(url, "GET", null, null, handler);
    }

    public void postAsync(String url, JSONObject json, HttpResponseHandler handler) {
        postAsync(url, json, handler, null);
    }

    public void postAsync(String url, JSONObject json, HttpResponseHandler handler, Map<String, String> headers) {
        handler.outputString = json.toString();
        execute(url, "POST", headers, "application/json; charset=utf-8", handler);
    }

    /**
     * A post whose parameters travel as request headers, with an empty body.
     */
    public void postAsync(String url, Map<String, String> headers, HttpResponseHandler handler) {
        handler.outputString = "";
        execute(url, "POST", headers, null, handler);
    }

    public void postAsync(String url, HttpEntity entity, String contentType, HttpResponseHandler handler) {
        handler.httpEntity = entity;
        execute(url, "POST", null, contentType, handler);
    }

    /**
     * Downloads a shared-screen image. A kept-alive connection is held until ReleaseAppShareBuffer.
     */
    public void streamingApplicationSharing(String url, HttpResponseHandler handler, boolean keepAlive) {
        handler.httpClientManager = this;
        try {
            HttpURLConnection connection = openConnection(url, "GET", READ_TIMEOUT);
            connection.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close");
            handler.connection = connection;
            if (keepAlive) {
                mAppShareConnections.add(connection);
            }
            mConnections.add(connection);
            mExecutor.execute(handler);
        } catch (Exception e) {
            handler.sendFailureException(e);
        }
    }

    public void ReleaseAppShareBuffer() {
        disconnectAll(mAppShareConnections);
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        inputStream.close();
        return bytes.toByteArray();
    }

    /**
     * Synchronous GET: the body as text, or null when the request fails.
     */
    public String get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url, "GET", READ_TIMEOUT);
            if (connection.getResponseCode() / 100 != 2) {
                ANWDebug.log(TAG, "GET " + url + " answered " + connection.getResponseCode(), ANWDebug.eSeverityType.ERROR);
                return null;
            }
            return new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens a long poll; its lines are read through GetBufferedReader. Null when it can't be
     * opened.
     */
    public HttpURLConnection longPollingRequest(String url) {
        try {
            HttpURLConnection connection = openConnection(url, "GET", LONG_POLLING_READ_TIMEOUT);
            mConnections.add(connection);
            return connection;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            return null;
        }
    }

    /**
     * The reader of a long poll's answer, or null when the server refuses it or can't be reached.
     */
    public BufferedReader GetBufferedReader(HttpURLConnection connection) {
        try {
            if (connection.getResponseCode() / 100 != 2) {
                ANWDebug.log(TAG, "Long poll answered " + connection.getResponseCode(), ANWDebug.eSeverityType.ERROR);
                removeConnection(connection);
                return null;
            }
            return new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            removeConnection(connection);
            return null;
        }
    }

    /**
     * Long poll of one image: the callback gets the decoded BitmapWithKey (keyed by the URL) and
     * the Set-Cookie headers that describe it, or failed with those headers.
     */
    public void longPollingRequestImage(final String url, final Utils.CallbackWithParam callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = longPollingRequest(url);
                List<String> cookies = new ArrayList<>();
                try {
                    if (connection == null) {
                        throw new IOException("No connection to " + url);
                    }
                    int status = connection.getResponseCode();
                    List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
                    if (setCookies != null) {
                        cookies.addAll(setCookies);
                    }
                    if (status / 100 != 2) {
                        throw new IOException("Image long poll answered " + status);
                    }
                    callback.execute(mImages.createBitmap(readAll(connection.getInputStream()), url), cookies);
                } catch (Exception e) {
                    callback.failed(cookies, e);
                } finally {
                    if (connection != null) {
                        removeConnection(connection);
                        connection.disconnect();
                    }
                }
            }
        });
    }

    // endregion
}
