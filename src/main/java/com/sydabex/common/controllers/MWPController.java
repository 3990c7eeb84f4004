/*
 * Builds URLs for the MWP portal's web service from the mwpServer setting and calls two of its web
 * methods, reading the XML answers with the MWPParsers. getShortUrl blocks on CommonUrlRequests'
 * synchronous GET and falls back to the URL it was given. isOTMCapable runs asynchronously through
 * HttpRequestHelper and reports through a Utils.Callback. Both read SettingsController's settings
 * at call time, so they follow the latest login.
 */
package com.sydabex.common.controllers;

import android.content.Context;
import android.util.Xml;

import com.sydabex.common.controllers.MWPParsers.MWPBooleanParser;
import com.sydabex.common.controllers.MWPParsers.MWPShortUrlParser;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.common.util.ANWDebug;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Calls to the web service of the MWP portal (the host of the MWP server setting), whose XML
 * answers the MWPParsers read.
 */
public class MWPController {

    private static final String TAG = "MWPController";
    private static final String MWP_WEBSERVICE_URL = "https://%1$s/mobile/mwp.asmx/%2$s";
    private static final String MWP_WEBMETHOD_IS_OTM_CAPABLE = "IsOTMCapable?conferenceRef=%1$s";

    private static class LazyHolder {
        static final MWPController INSTANCE = new MWPController();
    }

    public static MWPController getInstance() {
        return LazyHolder.INSTANCE;
    }

    private String webMethodUrl(String webMethod) {
        return String.format(MWP_WEBSERVICE_URL, SettingsController.getInstance().settings.mwpServer, webMethod);
    }

    /**
     * Blocks while the portal shortens the URL; the URL itself comes back when it can't.
     */
    public String getShortUrl(Context context, String url) {
        try {
            // The URL is form-encoded so that its own "?" and "&" stay inside one query value
            // instead of splitting the web method's query.
            String webMethod = String.format(ANWConstant.MWP_WEBMETHOD_GET_SHORT_URL_INFO, URLEncoder.encode(url, "UTF-8"));
            String response = CommonUrlRequests.getInstance().get(webMethodUrl(webMethod));
            if (response != null) {
                MWPShortUrlParser parser = new MWPShortUrlParser();
                Xml.parse(response, parser);
                // An answer with no entry or no short URL falls through to returning the original
                // url, the same as a null response or any exception.
                if (parser.getEntry() != null && parser.getEntry().getShortUrl() != null) {
                    return parser.getEntry().getShortUrl();
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return url;
    }

    /**
     * Asks whether the current conference accepts OTM codes; the callback gets a Boolean, or
     * failed with the cause.
     */
    public void isOTMCapable(Context context, final Utils.Callback callback) {
        String webMethod = String.format(MWP_WEBMETHOD_IS_OTM_CAPABLE, SettingsController.getInstance().settings.confRef);
        new HttpRequestHelper().getASync(webMethodUrl(webMethod), new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> responseHeaders, byte[] body) {
                try {
                    MWPBooleanParser parser = new MWPBooleanParser();
                    Xml.parse(new String(body, StandardCharsets.UTF_8), parser);
                    // A parse error, a missing entry or an exception thrown by execute itself
                    // lands in the catch and is reported through failed.
                    callback.execute(parser.getEntry().getBoolean());
                } catch (Exception e) {
                    callback.failed(null, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> responseHeaders, byte[] body, Throwable error) {
                // With no Throwable, e.g. a 404 answer, the cause becomes an Exception naming the
                // status, so failed is given a non-null cause here.
                callback.failed(null, error != null ? error : new Exception("IsOTMCapable answered " + statusCode));
            }
        });
    }
}
