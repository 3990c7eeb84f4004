/*
 * Calls a fixed web method on the server through the main service. callWebMethod sends a
 * WEBSERVICES_CALL_WEBMETHOD command that carries only the method's numeric value. When that
 * command reaches handleCommandFromService, the value is turned back into a WebMethodName, and
 * executeCallWebMethod posts an empty JSON body asynchronously to that method's URL, filled in
 * with the configured server host. The outcome goes out as a success or failure event whose Bundle
 * carries the method value.
 */
package com.sydabex.anywhere.controllers;

import android.os.Bundle;
import android.util.Log;

import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.tools.network.HttpResponseHandler;
import com.sydabex.common.util.ANWDebug;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ANWWebServicesController implements IControllerUsedByMainService {
	
	private static final String TAG = "ANWWebServicesController";

    /**
     * Holder idiom: the JVM builds INSTANCE once, thread-safely, the first time getInstance
     * touches this class.
     */
    private static class LazyHolder {
        static final ANWWebServicesController INSTANCE = new ANWWebServicesController();
    }

    public static ANWWebServicesController getInstance(){
    	return  LazyHolder.INSTANCE;
    }
    
    /**
     * Name of web method to execute
     *
     */
    public enum WebMethodName {
    	/**
    	 * Fallback returned by getWebMethodNameFromValue for any value with no match.
    	 */
    	NULL(0, ""),
        /**
         * The %1$s placeholder is filled with the server host from settings when the call runs.
         */
        WEBMETHODNAME_DISCONNECT_ANYWHERE(1, "https://%1$s/anw_join.aspx/DisconnectWebEngine");

    	private final int mValue;
    	private final String mUrl;
        WebMethodName(int value, String url) {
        	mUrl = url;
        	mValue = value;
        }
        public int getValue(){
        	return mValue;
        }
        public String getUrl(){
        	return mUrl;
        }
        /**
         * Linear scan that returns the first constant with that value, or NULL when there is none.
         */
        public static WebMethodName getWebMethodNameFromValue(int value){
        	WebMethodName resultWebmethodname = WebMethodName.NULL;
        	for (WebMethodName webmethodname : WebMethodName.values()){
        		if (webmethodname.getValue() == value){
        			resultWebmethodname = webmethodname;
        			break;
        		}
        	}
        	return resultWebmethodname;
        }
    }

    /**
     * Handle command from the service
     */
    @Override
    public void handleCommandFromService(MainService theService,
    		MainServiceCommands command
    		, Object obj, int intArg1, int intArg2) {

    	switch (command) {
		case WEBSERVICES_CALL_WEBMETHOD:
			// intArg1 carries the numeric value that callWebMethod put into the command.
			WebMethodName webmethodname =  WebMethodName.getWebMethodNameFromValue(intArg1);
			executeCallWebMethod(theService, webmethodname);
			break;

		default:
		    break;
    	}
	}

    /**
     * Call Web method using MainService
     *
     * @param webMethodName
     */
    void callWebMethod(WebMethodName webMethodName)
    {
    	// Only the int crosses to the service; handleCommandFromService rebuilds the enum from it.
    	MainServiceController.getInstance().execute(MainServiceCommands.WEBSERVICES_CALL_WEBMETHOD, webMethodName.getValue());
    }
    
    /**
     * Execute call to the web method
     *
     * @param theService
     * @param webMethodName
     */
	private void executeCallWebMethod(MainService theService, WebMethodName webMethodName){
		SettingsController settingsController =  SettingsController.getInstance();
    	
		final String url = String.format(webMethodName.getUrl(), settingsController.settings.urlServer);
    	final Bundle bundle = new Bundle();
    	// The method value rides along on every result event so listeners can tell which call
    	// finished.
    	bundle.putSerializable("webmethodName", webMethodName.getValue());

        Log.d(TAG, "XXX calling webmethod "+webMethodName);
        try {
            // An empty JSON object is sent as the request body.
            JSONObject httpParams = new JSONObject();
            
            CommonUrlRequests urlRequests = CommonUrlRequests.getInstance();
            // When no request helper is available, the code only logs, and no success or failure
            // event is posted.
            if (urlRequests != null) {
	            urlRequests.postAsync(url, httpParams, new HttpResponseHandler() {

	                @Override
	                public void onSuccess(int statuscode, Map<String,List<String>> headers, byte[] responseBody){
	            		Log.d(TAG, "XXX WebMethod called in success");
	                    // Success and failure are posted on the common service's event bus, which
	                    // AnywhereConnectionController hears.
	                    com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance().postEventBus(InternalMessage.WEBMETHOD_CALLED_ON_SUCCESS, bundle);
	                }
	
	                @Override
	                public void onFailure(int statuscode, Map<String,List<String>> headers, byte[] responseBody) {
	                	// A failing HTTP status and a transport error both produce the same failed
	                	// event.
	                	com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance().postEventBus(InternalMessage.WEBMETHOD_CALLED_ON_FAILED, bundle);
	                }
	                
	                @Override
	                public void onFailure(Throwable ex) {
	                	com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance().postEventBus(InternalMessage.WEBMETHOD_CALLED_ON_FAILED, bundle);
	                }
	                
	            });
            } else {
                ANWDebug.log(TAG, "Houston, we got a BIG problem! UrlRequests is null");
            }

        }catch(Exception ex) {
        	// Any exception while building or starting the request is reported as the same failed
        	// event as a failed call.
        	com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance().postEventBus(InternalMessage.WEBMETHOD_CALLED_ON_FAILED, bundle);
        	return;
        }
	}
}
