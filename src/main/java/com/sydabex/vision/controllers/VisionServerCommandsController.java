/*
 * Sends conference actions to the server as form posts and reports each outcome as a service
 * event. A caller uses sendAction, which packs an ActionCode and its parameters into a Bundle
 * under "ActionCode" and "param" and passes it to MainServiceController with SEND_ACTION.
 * handleCommandFromService reads those same keys back and calls executeSendAction with the service
 * as context. executeSendAction builds the form fields and posts them asynchronously, and its
 * callback raises SERVER_COMMANDS_ACTION_ON_SUCCESS or SERVER_COMMANDS_ACTION_ON_FAILED on that
 * service.
 */
package com.sydabex.vision.controllers;

import android.os.Bundle;
import android.util.Log;

import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisionServerCommandsController implements IControllerUsedByMainService {
    private static final String TAG = VisionServerCommandsController.class.getSimpleName();
    /**
     * The %1$s placeholder takes the server address from VisionHttpClient.HTTP_CLIENT each time an
     * action is sent.
     */
    private static final String URL_ACTION_POST = "https://%1$s/docShare_Action.aspx";

    public static VisionServerCommandsController getInstance(){
        return LazyHolder.INSTANCE;
    }

    /**
     * JVM class initialization creates INSTANCE once, the first time getInstance reads it, with no
     * explicit locking.
     */
    private static class LazyHolder {
        static final VisionServerCommandsController INSTANCE = new VisionServerCommandsController();
    }

    /**
     * Each constant carries the integer posted as the "action" form field, and the enum itself is
     * serialized into the Bundle built by sendAction.
     */
    public enum ActionCode {
        ACTION_NONE(0),
        ACTION_TERMINATE(-1),
        ACTION_TEST(-2),
        ACTION_CHATMESSAGE(1),
        ACTION_CHANGESLIDE(2),
        ACTION_ANNOTATION(3),
        ACTION_RENAMEUSER(4),
        ACTION_MAKEPARTICIPANTORPRESENTER(5),
        ACTION_ANNOTATIONRIGHTS(6),
        ACTION_DISCONNECT(7),
        ACTION_REQUESTATTENTION(8),
        ACTION_FILETRANSFERREMOVE(9),
        ACTION_RENAMECONTENT(10),
        ACTION_REMOVECONTENT(11),
        ACTION_SWITCHPARTICIPANTTOFULLSCREEN(12),
        ACTION_LOCK(13),
        ACTION_MUTESTATUS(14),
        ACTION_HOLDSTATUS(15),
        ACTION_INTERCEPTSTATUS(16),
        ACTION_TOSUBCONFERENCE(17),
        ACTION_TOMAINCONFERENCE(18),
        ACTION_CHANGECOMMENT(19),
        ACTION_RECORD(20),
        ACTION_SWITCHINTERFACE(21),
        ACTION_DIALUSERFROMADDRESSBOOK(22),
        ACTION_DIALGROUPFROMADDRESSBOOK(23),
        ACTION_QANDACLEARQUEUE(24),
        ACTION_QANDAGIVEFLOOR(25),
        ACTION_QANDACHANGEPOSITION(26),
        ACTION_QANDAPUTATTHEENDOFQUEUE(27),
        ACTION_QANDADELETEFROMQUEUE(28),
        ACTION_APPLICATIONSHARINGSTART(29),
        ACTION_APPLICATIONSHARINGSTOP(30),
        ACTION_APPLICATIONSHARINGREMOTECONTROL(31),
        ACTION_APPLICATIONSHARINGTRANSFERCONTROL(32),
        ACTION_APPLICATIONSHARINGREQUESTCONTROL(33),
        ACTION_CLEARCHATMESSAGES(34),
        ACTION_REQUESTMOVESLIDE(35),
        ACTION_INSERTFOLDER(36),
        ACTION_APPLICATIONSHARINGPLUGINRESTART(37),
        ACTION_CALLMEBACK(38),
        ACTION_SAVESTAT(39),
        ACTION_LINKTOLOUNGE(40),
        ACTION_REFRESHADDRESSBOOK(41),
        ACTION_RENEWCONFERENCETIMEOUT(42),
        ACTION_HEADLINE(43),
        ACTION_QANDASTART(44),
        ACTION_QANDASTOP(45),
        ACTION_SETBILLINGCODE(46),
        ACTION_ASKKEYFRAME(47),
        ACTION_RECORDINGDECISION(48),
        ACTION_REMOVEDOCUMENT(49),
        ACTION_REMOVEPAGE(50),
        ACTION_CANCELPRINTINGDOCUMENT(51),
        ACTION_RAISEFLAG(52),
        ACTION_ACCEPTSLOWMODE(53),
        ACTION_DELETEDOCCONTENTBANK(54),
        ACTION_ENTRYTONESTATUS(55),
        ACTION_GETUSERTOKEN(56),
        ACTION_VIDEOACTION(57),
        ACTION_ISINFIRSTPOSITIONINVIDEOVIEW(58),
        ACTION_SETSOCIALNETWORKID(59),
        ACTION_UNSETSOCIALNETWORKID(60),
        ACTION_SETSOCIALNETWORKREORDER(61),
        ACTION_MASKTHEMODERATORPHONENUMBERSTATUS(62),
        ACTION_JOINCONFERENCEWITHWEBBROWSER(63),
        ACTION_CHANGEPEXIPVIDEOLAYOUT(64),
        ACTION_LOCKPEXIPCONFERENCE(65),
        ACTION_RESTARTPEXIPSTREAM(67),
        ACTION_REQUESTHISTORY(68);

        private int value;

        ActionCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over values(). A value with no constant, such as 66, which the list skips,
         * yields ACTION_NONE rather than null or an exception.
         */
        public static ActionCode getActionCodeFromValue(int value) {
            for (ActionCode action : ActionCode.values()) if (action.getValue() == value) return action;
            return ACTION_NONE;
        }
    }


    @Override
    public void handleCommandFromService(MainService context, MainServiceCommands event, Object param1, int param2, int param3) {
        // Only SEND_ACTION is handled, and any other command has no effect. param2 and param3 are
        // not read.
        switch (event) {
            case SEND_ACTION:
                // param1 must be a Bundle laid out by sendAction, otherwise these casts throw
                // ClassCastException.
                Bundle args = (Bundle)param1;
                final ActionCode eActionCode = (ActionCode)args.get("ActionCode");
                Object[] paramsFinal = (Object[])args.get("param");
                executeSendAction(context, eActionCode, paramsFinal);
                break;
        }
    }

    /**
     * Any exception while building the Bundle or dispatching it is logged and swallowed, so
     * callers get no signal that the action was not queued.
     */
    public void sendAction(ActionCode code, Object... params){
        try{
            Bundle b = new Bundle();
            b.putSerializable("ActionCode",code);
            // The varargs array is stored as one Serializable. With no arguments it is empty, and
            // no param fields are posted.
            b.putSerializable("param",params);
            MainServiceController.getInstance().execute(MainServiceCommands.SEND_ACTION, b);
        } catch (Exception e) {
            Log.e(TAG,""+e);
        }
    }



    private void executeSendAction(final MainService serviceContext, final ActionCode eActionCode, final Object... paramsFinal)  {
        //Do not process if we are disconnecting
        boolean isDisconnecting = ConnectionController.getInstance().getDisconnectingIsInProgress();

        // finalParam serves only the log lines: the non-null parameters joined by " & ", so ("*",
        // null, "1") gives "* & 1".
        String finalParam = "";
        String separators = "";
        for (Object p : paramsFinal) {
            if (p != null) {
                finalParam = finalParam.concat(separators).concat(p.toString());
                separators = " & ";
            }
        }
        // While ConnectionController reports a disconnect in progress, every action except
        // ACTION_DISCONNECT is dropped without any success or failure event.
        if ((eActionCode == ActionCode.ACTION_DISCONNECT) || !isDisconnecting) {
            String securityKey = VisionHttpClient.HTTP_CLIENT.getSecurityKey();
            String url = String.format(URL_ACTION_POST, VisionHttpClient.HTTP_CLIENT.getServerAddress());
            final Map<String, String> stringMap = new HashMap<>();
            stringMap.put("action", String.valueOf(eActionCode.getValue()));
            // Field names follow parameter position: the first is "param", later ones are
            // "param2", "param3" and so on. A null parameter is skipped but still advances index,
            // so ("*", null, "1") posts param="*" and param3="1".
            int index = 1;
            for (Object p : paramsFinal) {
                if (p != null) {
                    stringMap.put("param".concat(index == 1 ? "" : String.valueOf(index)), p.toString());
                }
                index++;
            }
            // With a null key the request is posted without a securityKey field.
            if (securityKey != null) stringMap.put("securityKey", securityKey);
            Log.d(TAG,String.format("Request (action: %1$d, param: %2$s) ", eActionCode.getValue(), finalParam));
            Log.d(TAG,String.format("Request url  %1$s", url));

            // finalParam is reassigned in the loop above, so this copy is what the anonymous
            // callback can capture.
            final String finalParamLog = finalParam;
            HttpRequestHelper httpRequestClient = new HttpRequestHelper();
            httpRequestClient.postAsync(url, stringMap, new HttpRequestHelper.Callbacks() {
                // Each post gets its own callback object and therefore its own Bundle.
                Bundle bundle = new Bundle();

                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                    // The success Bundle holds the integer code under "actionCode" and every
                    // posted form field as a string, including "action" and, when present,
                    // "securityKey".
                    bundle.putSerializable("actionCode", eActionCode.getValue());
                    for (Map.Entry<String, String> p : stringMap.entrySet()) {
                        bundle.putSerializable(p.getKey(), p.getValue());
                    }
                    Log.d(TAG,String.format("Response: success to (action: %1$d, param: %2$s)", eActionCode.getValue(), finalParamLog));
                    serviceContext.raiseEvent(VisionMainServiceCallback.SERVER_COMMANDS_ACTION_ON_SUCCESS, bundle);
                }

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody, Throwable error) {
                    bundle.putSerializable("actionCode", eActionCode.getValue());
                    // Unlike onSuccess, this passes the original parameter array under "param",
                    // nulls included, instead of the posted fields.
                    bundle.putSerializable("param", paramsFinal);
                    Log.e(TAG,String.format("Response: failed to (action: %1$d, param: %2$s)", eActionCode.getValue(), finalParamLog), error);
                    serviceContext.raiseEvent(VisionMainServiceCallback.SERVER_COMMANDS_ACTION_ON_FAILED, bundle);
                }
            });
        }
    }

}
