/*
 * Builds conference invitations, either as a mail subject and body or as a single link text, and
 * hands them to the UI through service events. sendEmail and sendLink first make sure a
 * participant PIN is stored in the shared settings, then queue a command that the main service
 * passes back to handleCommandFromService. The execute methods build the web, audio and
 * global-number URLs on a pool thread, shortening each through MWPController when possible, and
 * compose the text in onPostExecute on the main thread. Every URL reads confRef, partPIN and
 * OTMCode from SettingsController, so the PIN must be stored before the command runs.
 */
package com.sydabex.vision.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sydabex.vision.R;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.controllers.MWPController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.common.util.ANWUrlParameters;
import com.sydabex.common.util.ShortLinks;

import java.util.List;

public class VisionInvitationController implements IControllerUsedByMainService {
    private static final String TAG = VisionInvitationController.class.getSimpleName();

    /**
     * Set in executeSendEmail's onPostExecute and sent in the event bundle under the same names.
     */
    private String subject;
    private String body;

    public static VisionInvitationController getInstance() {
        return VisionInvitationController.LazyHolder.INSTANCE;
    }

    /**
     * Called by the main service with the commands queued by sendEmail and sendLink; arg, arg1 and
     * arg2 are not used, and any other command is ignored.
     */
    @Override
    public void handleCommandFromService(final MainService serviceContext, MainServiceCommands command, Object arg, int arg1, int arg2) {
        switch(command) {
            case INVITATION_SEND_EMAIL:
                executeSendEmail(serviceContext);
                break;
            case INVITATION_SEND_LINK:
                executeSendLink(serviceContext);
                break;
            default:
                break;
        }
    }


    /**
     * Create and send generated mail
     * @see VisionInvitationController
     */
    public boolean sendEmail() {
        try {
            // getPartPIN may wait on a server request when a moderator has no stored PIN; an empty
            // result returns false here with nothing queued.
            final String partPIN = getPartPIN();
            if (Utils.isEmpty(partPIN)) return false;
            // Stored before queuing because the URL builders read the PIN from the settings, not
            // from the command.
            SettingsController.getInstance().settings.partPIN = partPIN;
            // The bundle is empty; the service answers by calling handleCommandFromService with
            // INVITATION_SEND_EMAIL.
            MainServiceController.getInstance().execute(MainServiceCommands.INVITATION_SEND_EMAIL, new Bundle());
            return true;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }

        return true;
    }

    private void executeSendEmail(final MainService serviceContext) {
        // The short-URL requests run off the main thread; the pool executor lets this task run
        // beside other AsyncTasks instead of waiting in the serial queue.
        new AsyncTask<String, Integer, ShortLinks>() {

            @Override
            protected ShortLinks doInBackground(String... params) {
                try {
                    // Mail needs only the web and audio links, so globalNumLink and phoneNumber
                    // stay unset here.
                    ShortLinks shortLinks = new ShortLinks();

                    shortLinks.webLink = createWebUrl(serviceContext);
                    shortLinks.audioLink = createAudioUrl(serviceContext);

                    return shortLinks;

                } catch (Exception e) {
                    ANWDebug.log(TAG, e);
                }

                // A null result still reaches onPostExecute; getBody catches the failed field
                // access and returns "", so the mail event is raised with an empty body.
                return null;
            }

            @Override
            protected void onPostExecute(ShortLinks shortLinks) {
                try {
                    // Generate mail information
                    subject = getSubject(serviceContext);
                    body = getBody(serviceContext, shortLinks);

                    // Launch event
                    Bundle bundle = new Bundle();
                    bundle.putString("subject", subject);
                    bundle.putString("body", body);
                    // Listeners of INVITATION_MAIL_READY read the keys subject and body.
                    raiseEventSendEmail(serviceContext, bundle);
                } catch (Exception e) {
                    ANWDebug.log(TAG, e);
                }

                super.onPostExecute(shortLinks);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Create and send invitation link
     * @see VisionInvitationController
     */
    public boolean sendLink() {
        try {
            // Same steps as sendEmail, except that the service is asked for INVITATION_SEND_LINK.
            final String partPIN = getPartPIN();
            if (Utils.isEmpty(partPIN)) return false;
            SettingsController.getInstance().settings.partPIN = partPIN;
            MainServiceController.getInstance().execute(MainServiceCommands.INVITATION_SEND_LINK, new Bundle());
            return true;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }

        return true;
    }

    private void executeSendLink(final MainService serviceContext) {
        new AsyncTask<String, Integer, ShortLinks>() {

            @Override
            protected ShortLinks doInBackground(String... params) {
                try {
                    ShortLinks shortLinks = new ShortLinks();

                    // Generate link information
                    shortLinks.webLink = createWebUrl(serviceContext);
                    shortLinks.globalNumLink = createGlobalNumUrl(serviceContext);
                    shortLinks.audioLink = createAudioUrl(serviceContext);

                    // The conference's country decides which DDIs are looked up; without a country
                    // the links return with a null phoneNumber, and the link text becomes the web
                    // link alone.
                    String initialCountryCode = VisionConferenceController.getInstance().getConference().getCountryCode();

                    if (initialCountryCode == null) {
                        ANWDebug.log(TAG, "No default country defined for conference", ANWDebug.eSeverityType.WARN);
                        return shortLinks;
                    }

                    List<DDIPhoneNumber> geoDDIs = VisionConferenceController.getInstance().getConference().getDDIPhoneNumberFromCountryCode(initialCountryCode);

                    // Having no DDIs for that country also leaves phoneNumber null, with the same
                    // result.
                    if (geoDDIs == null || 0 == geoDDIs.size()) {

                        ANWDebug.log(TAG, "No DDIs found defined for conference", ANWDebug.eSeverityType.WARN);

                        return shortLinks;
                    } else {
                        String retVal = null;
                        String country = "";
                        String anyOtherDDI = null;
                        // The first GEO number wins; if there is none, the first number of any
                        // other type is kept. Each pass overwrites country, so the suffix comes
                        // from the DDI where the loop stopped: the GEO one it broke on, or else
                        // the last one visited.
                        for (DDIPhoneNumber ddi : geoDDIs) {
                            country = " (" + ddi.getCountry() + ")";
                            if (ddi.getType().equals("GEO")) {
                                retVal = ddi.getPhoneNumber();
                                break;
                            } else {
                                if (anyOtherDDI == null) {
                                    anyOtherDDI = ddi.getPhoneNumber();
                                }
                            }
                        }

                        if (retVal == null) {
                            retVal = anyOtherDDI;
                        }

                        // Example: GEO number 0123 in a DDI whose country is FR gives "0123 (FR)".
                        retVal += country;
                        shortLinks.phoneNumber = retVal;
                    }

                    return shortLinks;

                } catch (Exception e) {
                    ANWDebug.log(TAG, e);
                }

                // On any exception, null reaches onPostExecute, where reading phoneNumber throws;
                // that catch logs it and no link event is raised.
                return null;
            }

            @Override
            protected void onPostExecute(ShortLinks shortLinks) {
                try {
                    String content;

                    String infoSuffix = "";

                    // The star mark follows the PIN's # only when the account is OTM capable but
                    // has no code; null and "0000" count alike.
                    if(SettingsController.getInstance().settings.isOTMCapable && (SettingsController.getInstance().settings.OTMCode == null || SettingsController.getInstance().settings.OTMCode.equals("0000"))){
                        infoSuffix = "\u00A0\u2731";
                    }


                    // phoneNumber only acts as a switch here: when it is set, the text carries the
                    // global-number page link, not the number itself.
                    if (shortLinks.phoneNumber == null) {
                        content = shortLinks.webLink;
                    } else {
                        // Gives "label : formatted PIN", a no-break space, "#", then the star mark
                        // when infoSuffix is set.
                        String pinCodeMessage = String.format("%s : %s\u00A0#%s", serviceContext.getString(R.string.vision_invitation_link_participant_pin_code), Utils.formatPinCode(SettingsController.getInstance().settings.partPIN), infoSuffix);

                        // A real OTM code adds a second line in the same "label : code #" form.
                        if (SettingsController.getInstance().settings.OTMCode != null && !SettingsController.getInstance().settings.OTMCode.equals("0000"))
                        {
                            String formattedOTMCode = Utils.formatPairingCode(SettingsController.getInstance().settings.OTMCode);
                            pinCodeMessage += String.format("\r\n%s : %s\u00A0#", serviceContext.getString(R.string.vision_dialin_otm_code), formattedOTMCode);
                        }
                        // Layout: web link, blank line, the join-by-phone label, the global number
                        // link, blank line, then the PIN lines, all separated by CRLF.
                        content = String.format("%s\r\n\r\n%s\r\n%s\r\n\r\n%s", shortLinks.webLink, serviceContext.getResources().getString(R.string.common_invitation_join_by_phone), shortLinks.globalNumLink, pinCodeMessage);
                    }

                    // Launch event
                    Bundle bundle = new Bundle();
                    bundle.putString("link", content);
                    // Listeners of INVITATION_LINK_READY read the whole text under the key link.
                    raiseEventSendLink(serviceContext, bundle);
                } catch (Exception e) {
                    ANWDebug.log(TAG, e);
                }

                super.onPostExecute(shortLinks);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    // EVENTS

    private void raiseEventSendEmail(MainService serviceContext, Bundle data) {
        serviceContext.raiseEvent(VisionMainServiceCallback.INVITATION_MAIL_READY, data);
    }

    private void raiseEventSendLink(MainService serviceContext, Bundle data) {
        serviceContext.raiseEvent(VisionMainServiceCallback.INVITATION_LINK_READY, data);
    }


    // METHODS

    private String getSubject(Context context) {
        // Starts from the full-conference subject; only when exactly one of the web and audio
        // rights is set does a narrower subject replace it. Both set or both unset keep the full
        // one, and any failure returns "".
        String subject = "";

        try {
            subject = context.getString(R.string.common_invitation_mail_subject);

            // AUDIO CONFERENCE
            if (!RSPConferenceRights.isWebConference && RSPConferenceRights.isAudioConference) {
                subject = context.getString(R.string.common_invitation_mail_subject_audio);
            }

            // WEB CONFERENCE
            if (RSPConferenceRights.isWebConference && !RSPConferenceRights.isAudioConference) {
                subject = context.getString(R.string.common_invitation_mail_subject_web);
            }

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            return "";
        }

        return subject;
    }

    private String getBody(Context context, ShortLinks shortLinks) {
        String body = "";

        try {
            SettingsController settings = SettingsController.getInstance();
            // getPartPIN normally returns the PIN that sendEmail already stored; the result is
            // written back to the settings either way.
            settings.settings.partPIN = getPartPIN();

            String webLink = shortLinks.webLink;
            String audioLink = shortLinks.audioLink;

            // COMPLETE CONFERENCE
            body = context.getString(R.string.common_invitation_mail_body,
                    webLink, audioLink, Utils.formatPinCode(settings.settings.partPIN));

            // AUDIO CONFERENCE
            if (!RSPConferenceRights.isWebConference && RSPConferenceRights.isAudioConference) {
                // Same rights test as getSubject: the audio-only body drops the web link, and the
                // web-only body drops the audio link and the PIN.
                body = context.getString(R.string.common_invitation_mail_body_audio,
                        audioLink, Utils.formatPinCode(settings.settings.partPIN));
            }

            // WEB CONFERENCE
            if (RSPConferenceRights.isWebConference && !RSPConferenceRights.isAudioConference) {
                body = context.getString(R.string.common_invitation_mail_body_web,
                        webLink);
            }

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            return "";
        }

        return body;
    }

    private String createWebUrl(Context context) {
        try {
            SettingsController settings = SettingsController.getInstance();

            // Name and value pairs are encrypted into the single P parameter. A missing OTM code
            // is sent as "0000", and the last pair is ANDS with "2.0" when the device is not a
            // tablet, or ANDT when it is.
            String paramsStr = ANWUrlParameters.toCryptedString(new String[]{

                    "Conference", settings.settings.confRef,

                    "PIN", settings.settings.partPIN,
                    "OTMCode", (settings.settings.OTMCode != null ? settings.settings.OTMCode : "0000"),

                    (!com.sydabex.common.service.MainService.isTablet) ? "ANDS" : "ANDT", "2.0"
            });

            String url = String.format("https://%1$s/?P=%2$s", SharedPreferencesController.getInstance().getServerUrl(context), paramsStr);
            String shortUrl = getShortUrl(context, url);
            // An empty short URL falls back to the long one, and an exception returns "".
            return (Utils.isEmpty(shortUrl) ? url : shortUrl);
        } catch (Exception e) {
            ANWDebug.log(TAG, e.toString());
        }

        return "";
    }


    private String createGlobalNumUrl(Context context) {
        try {
            SettingsController settings = SettingsController.getInstance();

            // Only the conference and the participant PIN, under the names this page reads; unlike
            // the web link there is no device pair.
            String parametersCrypted = ANWUrlParameters.toCryptedString(new String[]{
                    "WebLogin",
                    settings.settings.confRef,
                    "PPIN",
                    settings.settings.partPIN
            });

            String url = String.format("https://%1$s/mobile/GlobalNum.aspx?P=%2$s", SharedPreferencesController.getInstance().getMWPServerUrl(context), parametersCrypted);
            String shortUrl = getShortUrl(context, url);

            return (Utils.isEmpty(shortUrl) ? url : shortUrl);

        } catch (Exception e) {
            ANWDebug.log(TAG, e.toString());
        }

        return "";
    }

    /**
     * Same GlobalNum page as the global number link, with the MWP host of the settings. The
     * device key is sent inside the crypted parameters and again in clear.
     */
    private String createAudioUrl(Context context) {
        try {
            SettingsController settings = SettingsController.getInstance();

            // The ternary is written the other way round from createWebUrl's, but both give ANDT
            // on a tablet and ANDS otherwise.
            String parametersCrypted = ANWUrlParameters.toCryptedString(new String[]{

                    "WebLogin", settings.settings.confRef,

                    "PPIN", settings.settings.partPIN,

                    (com.sydabex.common.service.MainService.isTablet) ? "ANDT" : "ANDS", "2.0"
            });

            // Device marker appended in clear after the crypted parameters
            String url = String.format("https://%1$s/mobile/GlobalNum.aspx?P=%2$s", settings.settings.mwpServer, parametersCrypted) +
                    ((com.sydabex.common.service.MainService.isTablet) ? "&ANDT=1.1" : "&ANDS=1.1");

            String shortUrl = getShortUrl(context, url);

            return (Utils.isEmpty(shortUrl) ? url : shortUrl);
        } catch (Exception e) {
            ANWDebug.log(TAG, e.toString());
        }

        return "";
    }

    /**
     * Every link passes through here; when MWPController returns an empty value, the callers keep
     * the long URL.
     */
    private String getShortUrl(Context context, String url) {
        return MWPController.getInstance().getShortUrl(context, url);
    }

    /**
     * A stored participant PIN is returned as is. Without one, a moderator requests it from the
     * server and waits, while other users get the stored moderator PIN. Any exception gives "",
     * which makes sendEmail and sendLink return false.
     */
    private String getPartPIN() {
        try {
            SettingsController settings = SettingsController.getInstance();
            if (Utils.isEmpty(settings.settings.partPIN)) {
                return (VisionConferenceController.getInstance().getConference().getMyWebUser().isModerator() ? requestParticipantPINSync() : settings.settings.modPIN);
            } else {
                return settings.settings.partPIN;
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e.toString());
        }
        return "";
    }


    /**
     * Waits on CommonUrlRequests.get for Authenticate.aspx with the conference and moderator PIN.
     * The response is parsed under TAG_REQUEST_PPIN and is also returned whole, as the PIN value
     * its callers use.
     */
    public final String requestParticipantPINSync() {
        final SettingsController settings = SettingsController.getInstance();

        String url = String.format("https://%1$s/mobile/Authenticate.aspx?weblogin=%2$s&MPIN=%3$s",
                settings.settings.mwpServer,
                settings.settings.confRef,
                settings.settings.modPIN);

        String response = CommonUrlRequests.getInstance().get(url);
        VisionParserCommunication.parseHttpResponse(ANWConstant.TAG_REQUEST_PPIN, response, url);

        return response;
    }


    // SINGLETON

    private static class LazyHolder {
        /**
         * Created on the first getInstance call, when the JVM initializes the holder class.
         */
        static final VisionInvitationController INSTANCE = new VisionInvitationController();
    }
}
