/*
 * Calls server web methods through the main service's command path and reports each outcome as an
 * internal message. callWebMethod sends WEBSERVICES_CALL_WEBMETHOD with the method's int value,
 * and the service passes the command back to handleCommandFromService, which maps the int to a
 * WebMethodName. executeCallWebMethod fills that method's URL template with the configured server
 * address and posts an empty JSON object asynchronously. Success raises
 * WEBMETHOD_CALLED_ON_SUCCESS, and an HTTP failure, a thrown error or an exception while starting
 * the request raises WEBMETHOD_CALLED_ON_FAILED, each carrying the method's value under
 * "webmethodName". A null CommonUrlRequests is only logged.
 */
package com.sydabex.vision.controllers;

import android.os.Bundle;
import android.util.Log;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.tools.network.HttpResponseHandler;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VisionWebServicesController implements IControllerUsedByMainService {

    private final static String TAG = VisionWebServicesController.class.getSimpleName();

    /**
     * Each constant pairs the number carried through the command and the event bundle with a URL
     * template whose %1$s receives the server address.
     */
    public enum WebMethodName {
        NULL(0, ""),
        WEBMETHODNAME_DISCONNECT_VISION(1, "https://%1$s/webmethods.aspx/Disconnect");

        private final int mValue;
        private final String mUrl;

        WebMethodName(int value, String url) {
            this.mUrl = url;
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
        public String getUrl() { return mUrl; }

        /**
         * Linear search over all constants; an unknown value gives NULL, whose URL is empty.
         */
        public static WebMethodName getWebMethodNameFromValue(int value) {
            for (WebMethodName webMethodName : WebMethodName.values()) {
                if (webMethodName.getValue() == value) {
                    return webMethodName;
                }
            }
            return NULL;
        }

    };

    public static VisionWebServicesController getInstance() {
        return VisionWebServicesController.LazyHolder.INSTANCE;
    }

    @Override
    public void handleCommandFromService(MainService mainService, MainServiceCommands command, Object first, int second, int third) {

        switch (command) {

            case WEBSERVICES_CALL_WEBMETHOD:
                executeCallWebMethod(mainService, WebMethodName.getWebMethodNameFromValue(second));
                break;

            default:
                break;
        }
    }


    /**
     * Does not contact the server itself; it hands the method's value to the main service, which
     * routes it back to handleCommandFromService.
     */
    void callWebMethod(WebMethodName webMethod) {
        MainServiceController mainServiceController = MainServiceController.getInstance();

        mainServiceController.execute(MainServiceCommands.WEBSERVICES_CALL_WEBMETHOD, webMethod.getValue());
    }

    // Private implementation
    // ======================
    private void executeCallWebMethod(MainService mainService, WebMethodName webMethod) {

        SettingsController settingsController = SettingsController.getInstance();

        // The configured urlServer replaces %1$s, so the Disconnect method targets
        // /webmethods.aspx/Disconnect on that host over https; NULL formats to an empty string.
        String url = String.format(webMethod.getUrl(), settingsController.settings.urlServer);

        // Final so the anonymous handler can use it; every outcome of this call sends this same
        // bundle.
        final Bundle bundle = new Bundle();
        bundle.putSerializable("webmethodName", webMethod.getValue());

        try{
            CommonUrlRequests commonUrlRequests = CommonUrlRequests.getInstance();

            if(commonUrlRequests != null) {
                Log.d(TAG, "calling webMethod " + webMethod.getValue() + " on url " + url);
                // Prepare new http request
                commonUrlRequests.postAsync(url, new JSONObject(), new HttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                        Log.d(TAG, "webMethod onSuccess");
                        // Success and failure go out as internal messages, which
                        // VisionConnectionController waits for to end the shutdown.
                        MainServiceController.getInstance().raiseEvent(InternalMessage.WEBMETHOD_CALLED_ON_SUCCESS, bundle);
                    }

                    @Override
                    public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                        Log.d(TAG, "webMethod onFailure");
                        MainServiceController.getInstance().raiseEvent(InternalMessage.WEBMETHOD_CALLED_ON_FAILED, bundle);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        MainServiceController.getInstance().raiseEvent(InternalMessage.WEBMETHOD_CALLED_ON_FAILED, bundle);
                    }
                });
            }else{
                // No event is raised on this path, so nothing reports an outcome for this call.
                ANWDebug.log(TAG, "Houston, we got a BIG problem! UrlRequests is null");
            }
        }
        catch (Exception e) {
            // An exception while formatting or starting the request is reported as a failed call,
            // just like a failed response.
            MainServiceController.getInstance().raiseEvent(InternalMessage.WEBMETHOD_CALLED_ON_FAILED, bundle);
        }
    }

    private static class LazyHolder {
        static final VisionWebServicesController INSTANCE = new VisionWebServicesController();
    }
}
