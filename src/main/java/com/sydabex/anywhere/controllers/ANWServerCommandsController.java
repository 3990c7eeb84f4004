/*
 * Posts numbered actions to the conference server as form fields and reports each outcome as an
 * event on the main service. sendAction packs the code and its params into a Bundle and hands them
 * to the main service; handleCommandFromService unpacks them and calls executeSendAction, which
 * builds the form and posts it asynchronously. The server address and security key are read from
 * ANWHttpClient when each request is built. Every action except ACTION_DISCONNECT is dropped while
 * AnywhereConnectionController reports that a disconnection is in progress.
 */
package com.sydabex.anywhere.controllers;

import android.os.Bundle;
import android.util.Log;

import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.tools.network.HttpRequestHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that sends numbered actions to the conference server (docShare_Action.aspx). sendAction
 * hands the request to the main service, which calls back into handleCommandFromService to post
 * it; the outcome comes back as SERVER_COMMANDS_ACTION_ON_SUCCESS or _ON_FAILED.
 */
public class ANWServerCommandsController implements IControllerUsedByMainService {
    private static final String TAG = ANWServerCommandsController.class.getSimpleName();
    /**
     * %1$s is replaced by ANWHttpClient's server address.
     */
    private static final String URL_ACTION_POST = "https://%1$s/docShare_Action.aspx";

    public static ANWServerCommandsController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * The holder class is initialized only on the first getInstance call, and class initialization
     * creates the single instance once, even across threads.
     */
    private static class LazyHolder {
        static final ANWServerCommandsController INSTANCE = new ANWServerCommandsController();
    }

    /**
     * getValue() is sent as the "action" form field (ANWConstant.ACTION_*).
     */
    public enum ActionCode {
        ACTION_NONE(ANWConstant.ACTION_NONE),
        ACTION_TEST(-2),
        ACTION_CHATMESSAGE(ANWConstant.ACTION_CHATMESSAGE),
        ACTION_CHANGESLIDE(ANWConstant.ACTION_CHANGESLIDE),
        ACTION_RENAMEUSER(ANWConstant.ACTION_RENAMEUSER),
        ACTION_MAKEPARTICIPANTORPRESENTER(ANWConstant.ACTION_MAKEPARTICIPANTORPRESENTER),
        ACTION_DISCONNECT(ANWConstant.ACTION_DISCONNECT),
        ACTION_MUTESTATUS(ANWConstant.ACTION_MUTESTATUS),
        ACTION_HOLDSTATUS(ANWConstant.ACTION_HOLDSTATUS),
        ACTION_SWITCHINTERFACE(ANWConstant.ACTION_SWITCHINTERFACE),
        ACTION_CALLMEBACK(ANWConstant.ACTION_CALLMEBACK),
        ACTION_ASKKEYFRAME(ANWConstant.ACTION_ASKKEYFRAME),
        ACTION_VIDEOACTION(ANWConstant.ACTION_VIDEOACTION);

        private int value;

        ActionCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A value with no constant returns ACTION_NONE.
         */
        public static ActionCode getActionCodeFromValue(int value) {
            // The scan follows declaration order, so if two constants shared a value, the first
            // one would win.
            for (ActionCode action : ActionCode.values()) if (action.getValue() == value) return action;
            return ACTION_NONE;
        }
    }

    @Override
    public void handleCommandFromService(MainService context, MainServiceCommands event, Object param1, int param2, int param3) {
        // Only SEND_ACTION is handled; any other command reaching this controller is ignored.
        switch (event) {
            case SEND_ACTION:
                Bundle args = (Bundle) param1;
                // The keys "ActionCode" and "param" must match the ones sendAction writes, and the
                // params array is read back as Object[].
                executeSendAction(context, (ActionCode) args.get("ActionCode"), (Object[]) args.get("param"));
                break;
        }
    }

    /**
     * Params become the form fields param, param2, param3... in order; a null one is left out but
     * keeps its position.
     */
    public void sendAction(ActionCode code, Object... params) {
        try {
            Bundle b = new Bundle();
            b.putSerializable("ActionCode", code);
            b.putSerializable("param", params);
            MainServiceController.getInstance().execute(MainServiceCommands.SEND_ACTION, b);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    private void executeSendAction(final MainService serviceContext, final ActionCode eActionCode, final Object... paramsFinal) {
        // While a disconnection is in progress only ACTION_DISCONNECT goes out.
        if (eActionCode != ActionCode.ACTION_DISCONNECT && AnywhereConnectionController.getInstance().getDisconnectingIsInProgress()) {
            return;
        }
        // The address is read at send time, so an action goes to whichever server the latest login
        // set.
        String url = String.format(URL_ACTION_POST, ANWHttpClient.HTTP_CLIENT.getServerAddress());
        final Map<String, String> stringMap = new HashMap<>();
        stringMap.put("action", String.valueOf(eActionCode.getValue()));
        // Example: params ("42", null, "1") yield param=42 and param3=1, with no param2, because
        // index advances even for the null.
        int index = 1;
        for (Object p : paramsFinal) {
            if (p != null) {
                stringMap.put("param".concat(index == 1 ? "" : String.valueOf(index)), p.toString());
            }
            index++;
        }
        String securityKey = ANWHttpClient.HTTP_CLIENT.getSecurityKey();
        // With no key set, the form carries no securityKey field at all.
        if (securityKey != null) stringMap.put("securityKey", securityKey);
        Log.d(TAG, String.format("Request (action: %1$d) on %2$s", eActionCode.getValue(), url));

        // The callbacks run after this method returns and use the captured stringMap and
        // paramsFinal.
        new HttpRequestHelper().postAsync(url, stringMap, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                // The event carries every form field under its own key.
                Bundle bundle = new Bundle();
                // The action code is stored as an int under "actionCode", so listeners cast it
                // back with (int).
                bundle.putSerializable("actionCode", eActionCode.getValue());
                for (Map.Entry<String, String> p : stringMap.entrySet()) {
                    // On success every param arrives as a String under its field name, so a
                    // listener compares "param" to "*" as text.
                    bundle.putSerializable(p.getKey(), p.getValue());
                }
                serviceContext.raiseEvent(ANWMainServiceCallback.SERVER_COMMANDS_ACTION_ON_SUCCESS, bundle);
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody, Throwable error) {
                // On failure the original params travel under "param".
                Bundle bundle = new Bundle();
                bundle.putSerializable("actionCode", eActionCode.getValue());
                // On failure "param" holds the Object[] with its nulls kept, so listeners index
                // it, for example params[0] for the first param.
                bundle.putSerializable("param", paramsFinal);
                Log.e(TAG, String.format("Response: failed to (action: %1$d, status %2$d)", eActionCode.getValue(), statusCode), error);
                serviceContext.raiseEvent(ANWMainServiceCallback.SERVER_COMMANDS_ACTION_ON_FAILED, bundle);
            }
        });
    }
}
