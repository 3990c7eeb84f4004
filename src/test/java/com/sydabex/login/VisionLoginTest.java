/*
 * Runs the app's login flows end to end under Robolectric against the StubServer conferences.
 * AppHost plays Android, and SecondUser plays other people joining the same conference. Later
 * tests reach the login screen through LoginScreens.loginScreen, which never answers the
 * agreement, so they rely on a_ having given it; that is why the name order is fixed. Each test
 * leaves its lobby or conference through LoginScreens, so the next starts disconnected. Several
 * tests stop the server and then check the app's reconnect or its lost-connection handling.
 */
package com.sydabex.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.preference.EditTextPreference;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.sydabex.R;
import com.sydabex.activities.FirstMessageActivity;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.util.ANWUrlParameters;
import com.sydabex.settings.SettingsActivity;
import com.sydabex.settings.SettingsFragment;
import com.sydabex.testing.AppHost;
import com.sydabex.testing.SecondUser;
import com.sydabex.testing.StubServer;
import com.sydabex.vision.components.ConnectionLostDialogFragment;
import com.sydabex.vision.components.MessageDialogFragment;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.lobby.LobbyActivity;
import com.sydabex.vision.main.MainActivity;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.service.MainServiceController;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, from the launcher: the agreement, then the login screen, against the
 * vision conferences of the stand-in server (55667788, PIN 2222; 99001122, whose participants wait
 * for a moderator, board.demo/7777), test after test in name order, each leaving the lobby or the
 * conference it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisionLoginTest {

    /**
     * Runs before every test, so each one starts with the device online, permissions granted, the
     * three services bindable and the server settings on StubServer's host and port.
     */
    @Before
    public void startHost() throws Exception {
        AppHost.start(StubServer.hostPort());
    }

    @Test
    public void a_theAgreementIsAskedUntilGivenThenTheLoginScreenOpens() throws Exception {
        // The cast holds because AppHost.launch always builds FirstMessageActivity.
        FirstMessageActivity first = (FirstMessageActivity) AppHost.launch(null);
        View agreement = LoginScreens.popup(first);
        // The title identifies the popup as the agreement rather than some other message.
        assertEquals(first.getString(R.string.common_gdpr_title), LoginScreens.text(agreement, R.id.messageTitle));
        // Cancel refuses: the launcher finishes, nothing is stored, and no screen starts within
        // 200 ms.
        agreement.findViewById(R.id.messageCancelButton).performClick();
        assertTrue(AppHost.await(first::isFinishing, 2000));
        assertFalse(SharedPreferencesController.getInstance().getGDPRAgreement(first));
        assertNull(AppHost.next(200));

        // A second launch asks again, because nothing was stored. This time OK stores the
        // agreement, which every later test needs.
        LoginScreens.agreeAndLogin();
        assertTrue(SharedPreferencesController.getInstance().getGDPRAgreement(first));
    }

    @Test
    public void b_aWrongPinShowsTheServersError() throws Exception {
        LoginActivity login = LoginScreens.loginScreen();
        // PIN 0000 differs from the conference's PIN 2222.
        LoginScreens.typeParticipantLogin(login, "Vera", "55667788", "0000");
        View error = LoginScreens.popup(login);
        // Compared exactly: the popup must show this error text word for word.
        assertEquals("The conference reference or the PIN code is wrong.Please check them and try again.", LoginScreens.text(error, R.id.messageText));
        // No screen follows within 200 ms, so the login screen stays.
        assertNull(AppHost.next(200));
    }

    @Test
    public void c_theHostChangedInTheSettingsIsTheOneTheNextLoginUsesToReachTheLobby() throws Exception {
        // An address other than the server's is stored first. The lobby can then be reached only
        // if the value typed in settings replaces it.
        SharedPreferencesController.getInstance().setServerUrl(RuntimeEnvironment.getApplication(), "127.0.0.1:9");
        LoginActivity login = LoginScreens.loginScreen();

        shadowOf(login).clickMenuItem(R.id.itemLogin1);
        SettingsActivity settings = (SettingsActivity) AppHost.next(5000);
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference host = (EditTextPreference) fragment.findPreference("webFrontendUrl");
        // The preference shows the stored value, so the settings screen and
        // SharedPreferencesController share the key "webFrontendUrl".
        assertEquals("127.0.0.1:9", host.getText());
        // The edit dialog's OK, as the preference library runs it
        if (host.callChangeListener(StubServer.hostPort())) host.setText(StubServer.hostPort());
        // The same login screen instance is used afterwards without a relaunch, so the new host
        // has to be read when the login runs.
        settings.finish();

        LoginScreens.typeParticipantLogin(login, "Vera", "55667788", "2222");
        // The assertion message names whichever activity came instead, or null.
        Activity lobby = AppHost.next(10000);
        assertTrue(String.valueOf(lobby), lobby instanceof LobbyActivity);
        LoginScreens.leave(lobby);
    }

    @Test
    public void d_aParticipantWaitsUntilAModeratorLogsInThenEntersTheConference() throws Exception {
        LoginActivity login = LoginScreens.loginScreen();
        // 3333 is this conference's participant PIN; test e_ finds the same value stored with its
        // moderator login.
        LoginScreens.typeParticipantLogin(login, "Wendy", "99001122", "3333");
        // A wait message instead of an error.
        assertEquals(login.getString(R.string.common_wait_moderator), LoginScreens.text(LoginScreens.popup(login), R.id.messageText));
        // No screen for 4 s: the app keeps waiting and does not fail.
        assertNull("still waiting", AppHost.next(4000));

        // Once a second client logs in as moderator board.demo, the waiting login goes on to the
        // lobby with no further input.
        SecondUser mona = SecondUser.joinAsModerator(StubServer.hostPort(), "board.demo", "7777", "Mona");
        Activity lobby = AppHost.next(10000);
        assertTrue(String.valueOf(lobby), lobby instanceof LobbyActivity);
        LoginScreens.leave(lobby);
        // The moderator leaves only after the app has left.
        mona.leave();
    }

    @Test
    public void e_aRememberedModeratorLoginIsListedOnTheNextStart() throws Exception {
        // Remember is ticked, so this login is stored.
        LoginScreens.typeModeratorLogin(LoginScreens.loginScreen(), "board.demo", "7777", true);
        Activity lobby = AppHost.next(10000);
        assertTrue(String.valueOf(lobby), lobby instanceof LobbyActivity);
        LoginScreens.leave(lobby);
        // The conference's participant PIN is kept with the remembered login
        assertEquals("3333", storedPartPin());

        // A new login screen lists the remembered web login first among the moderator field's
        // suggestions.
        LoginActivity login = LoginScreens.loginScreen();
        AutoCompleteTextView webLogin = login.findViewById(R.id.modLoginTb);
        assertEquals("board.demo", webLogin.getAdapter().getItem(0));

        // Logged in again, not remembered: the kept PIN goes too
        LoginScreens.typeModeratorLogin(login, "board.demo", "7777", false);
        // With remember unticked, the stored PIN becomes an empty string, not a missing key (which
        // would read as null).
        LoginScreens.leave(AppHost.next(10000));
        assertEquals("", storedPartPin());
    }

    /** The participant PIN in the app's preferences file. */
    private static String storedPartPin() {
        // Reads the very file the controller holds, through its private field mSharedPreferences;
        // renaming that field breaks this helper.
        SharedPreferences file = ReflectionHelpers.getField(SharedPreferencesController.getInstance(), "mSharedPreferences");
        // Returns null when the key was never written.
        return file.getString(SharedPreferencesController.SHARED_PREFERENCES_PARTPIN, null);
    }

    @Test
    public void f_aForcedTurnServerIsTheOnlyCandidateOfTheOfferThatTheServerReceives() throws Exception {
        LoginActivity login = LoginScreens.loginScreen();
        // tickSetting toggles the box, so this test assumes the setting starts unticked.
        LoginScreens.tickSetting(login, "forceTurnServer");

        LoginScreens.typeModeratorLogin(login, "board.demo", "7777", false);
        Activity lobby = AppHost.next(10000);
        // The offer is then read from what the server received under this login's key.
        lobby.findViewById(R.id.vision_lobby_enter).performClick();
        String offer = receivedOffer();
        // The conference's TURN server runs on the server's host (stubs/server/conferences.txt)
        assertTrue(offer, offer.contains(" 127.0.0.1 3478 typ relay "));
        // With TURN forced, no local host candidate may appear in the SDP.
        assertFalse(offer, offer.contains(" typ host"));
        // AppHost creates a started screen only on next, so the conference screen the click
        // started was never created, and leaving goes through the lobby's back press.
        LoginScreens.leave(lobby);
    }

    @Test
    public void g_theVideoStatisticsShowWhatTheCallSettled() throws Exception {
        LoginActivity login = LoginScreens.loginScreen();
        // Ticked before the login, so the conference screen offers the statistics toggle.
        LoginScreens.tickSetting(login, "showVideoStats");

        LoginScreens.typeModeratorLogin(login, "board.demo", "7777", false);
        AppHost.next(10000).findViewById(R.id.vision_lobby_enter).performClick();
        Activity screen = AppHost.next(10000);
        screen.findViewById(R.id.button_toggle_video_stats).performClick();
        TextView stats = screen.findViewById(R.id.vision_video_stats_text);
        // Waits up to 5 s for the audio line and then the video line, each marked sent.
        assertTrue(String.valueOf(stats.getText()), AppHost.await(() -> stats.getText().toString().startsWith("audio: opus/48000/2, sent\nvideo: VP8/90000, sent\n"), 5000));
        // The video option turns sending off, and the video line must change to not sent.
        screen.findViewById(R.id.vision_dialog_options_video).performClick();
        assertTrue(String.valueOf(stats.getText()), AppHost.await(() -> stats.getText().toString().contains("video: VP8/90000, not sent"), 5000));
        LoginScreens.exit((MainActivity) screen);
    }

    /** The conference screen of 55667788, entered from the lobby once Vera logged in on the login screen. */
    private static MainActivity enterAsParticipant() throws Exception {
        // The lobby's type is not checked; the cast fails if the last screen is not the conference
        // screen.
        LoginScreens.typeParticipantLogin(LoginScreens.loginScreen(), "Vera", "55667788", "2222");
        AppHost.next(10000).findViewById(R.id.vision_lobby_enter).performClick();
        return (MainActivity) AppHost.next(10000);
    }

    private static VisionConference conference() {
        // Read anew on each call, so every poll sees the conference the controller holds at that
        // moment.
        return VisionConferenceController.getInstance().getConference();
    }

    @Test
    public void h_theWaitForAModeratorSignGoesOnceAModeratorJoins() throws Exception {
        MainActivity screen = enterAsParticipant();
        // Shown on entry while no moderator is present.
        View sign = screen.findViewById(R.id.vision_main_waiting_for_moderator);
        assertEquals(View.VISIBLE, sign.getVisibility());

        // A participant joins: the sign stays
        SecondUser paul = SecondUser.join(StubServer.hostPort(), "55667788", "2222", "Paul");
        // The pattern matches the second client's line carrying the name and role 1, and group 1
        // captures the quoted digits, the user id.
        String paulId = paul.await("^iUW\\('(\\d+)','Paul',1,true,", 5000).group(1);
        // Waits until the app knows this user and its role, so the check below comes after the app
        // has handled the join.
        assertTrue(AppHost.await(() -> conference().getUserById(paulId) != null && conference().getUserById(paulId).getUserRole() != null, 5000));
        assertEquals(View.VISIBLE, sign.getVisibility());

        // A moderator of this conference, web login vision.demo, joins; the sign must become GONE,
        // not merely invisible.
        SecondUser mona = SecondUser.joinAsModerator(StubServer.hostPort(), "vision.demo", "8888", "Mona");
        assertTrue(AppHost.await(() -> sign.getVisibility() == View.GONE, 5000));
        paul.leave();
        mona.leave();
        LoginScreens.exit(screen);
    }

    @Test
    public void i_aParticipantComesBackAfterTheServerIsStoppedAndStartedAgain() throws Exception {
        // Role 1, participant, as numbered in comesBack's comment.
        comesBack(enterAsParticipant(), "Vera", 1);
    }

    /**
     * The server stopped, then started anew: I log in again in the role I had (Paul sees my user line
     * with its role, 0 moderator, 1 participant), and my call comes back up.
     */
    private static void comesBack(MainActivity screen, String name, int role) throws Exception {
        // Stopping the server drops the app's connection, and the connection-lost dialog must show
        // within 5 s.
        StubServer.stop();
        assertTrue(AppHost.await(() -> screen.getDialog(ConnectionLostDialogFragment.class) != null, 5000));

        // This join happens after the stop. Its user line shows the app's user only once the app
        // has logged in again.
        SecondUser paul = SecondUser.join(StubServer.hostPort(), "55667788", "2222", "Paul");
        // The name and role are pasted into the pattern unescaped, so the name must contain no
        // regex characters.
        assertNotNull(paul.await("^iUW\\('\\d+','" + name + "'," + role + ",false,", 10000));
        // Recovery counts only when the dialog is gone and both the WebRTC and the vision
        // connections are up.
        assertTrue(AppHost.await(() -> screen.getDialog(ConnectionLostDialogFragment.class) == null && WebRTCController.getInstance().isConnected()
                && VisionConnectionController.getInstance().isConnected(), 10000));
        // The conference screen itself outlived the reconnect.
        assertFalse(screen.isFinishing());
        paul.leave();
        LoginScreens.exit(screen);
    }

    @Test
    public void j_aServerDownForLongerThanFiveSecondsEndsInTheLostConnectionMessage() throws Exception {
        MainActivity screen = enterAsParticipant();
        // Unlike comesBack, no client joins after the stop.
        StubServer.stop();
        assertTrue(AppHost.await(() -> screen.getDialog(ConnectionLostDialogFragment.class) != null, 5000));
        // My call's far end is gone too: five seconds on, the message that ends the conference
        assertTrue(AppHost.await(() -> screen.getDialog(MessageDialogFragment.class) != null && screen.getDialog(MessageDialogFragment.class).getView() != null, 10000));
        // The message is the app's lost-connection string.
        assertEquals(screen.getString(R.string.vision_dialog_lost_connection), LoginScreens.text(screen.getDialog(MessageDialogFragment.class).getView(), R.id.vision_message_text));
        // By the time the message shows, the call is already down.
        assertFalse(WebRTCController.getInstance().isConnected());
        // Leave, as the message offers
        screen.getDialog(MessageDialogFragment.class).getView().findViewById(R.id.vision_message_ok).performClick();
        // OK makes the app disconnect within 10 s.
        assertTrue(AppHost.await(() -> !ConnectionController.getInstance().isConnected(), 10000));
    }

    @Test
    public void k_aLinkLoginComesBackInItsOwnRoleAfterTheServerIsStoppedAndStartedAgain() throws Exception {
        // A remembered moderator login: a crypted link to its conference then logs in as its moderator
        LoginScreens.typeModeratorLogin(LoginScreens.loginScreen(), "vision.demo", "8888", true);
        // Leaves the lobby so the link logins below start disconnected.
        LoginScreens.leave(AppHost.next(10000));

        // A plain link with conference, PIN and name as query parameters comes back in as
        // participant, role 1.
        comesBack(LoginScreens.enterByLink("conference=55667788&pin=2222&name=Vera"), "Vera", 1);
        // Uri.encode keeps the crypted string whole inside the query. comesBack then expects the
        // name Moderator and role 0.
        comesBack(LoginScreens.enterByLink("P=" + Uri.encode(ANWUrlParameters.toCryptedString(new String[]{"Conference", "vision.demo"}))), "Moderator", 0);
    }

    @Test
    public void l_enteringAConferenceThatNobodyRecordsShowsNoRecordingNoticeTillAModeratorStartsIt() throws Exception {
        MainActivity screen = enterAsParticipant();
        // The notice area, which LoginScreens.shows searches through its text views.
        View notices = screen.findViewById(R.id.vision_main_toast);
        // For 2 s no stopped notice may appear, since nothing was being recorded.
        assertFalse(AppHost.await(() -> LoginScreens.shows(notices, "Recording stopped"), 2000));

        SecondUser mona = SecondUser.joinAsModerator(StubServer.hostPort(), "vision.demo", "8888", "Mona");
        // The second client's act call must return 200 before the app is expected to show the
        // started notice.
        assertEquals(200, mona.act(20, "1"));
        assertTrue(AppHost.await(() -> LoginScreens.shows(notices, "Recording started"), 5000));
        mona.leave();
        LoginScreens.exit(screen);
    }

    @Test
    public void m_ecoTickedInTheLobbyThenItsWaitJoinsAudioOnly() throws Exception {
        Activity lobby = ecoLobby();
        WebRTCController webRTC = WebRTCController.getInstance();
        // The lobby has generated its local SDP once ECO is ticked.
        assertTrue(AppHost.await(() -> webRTC.getLocalSdpGenerated() != null, 5000));
        // Once the wait is over, the service thread takes the disposal before the lobby's task
        // turns low consumption on
        Looper service = MainServiceController.getInstance().getServiceInstance().getServiceExtensionHandler().getLooper();
        // The posted task holds the controller's monitor, so a call into setLowConsumptionMode
        // that needs it blocks. Once blockedIn sees that, idle runs the service's queued work
        // first. The spin gives up after 10 s.
        new Handler(service).post(() -> {
            synchronized (webRTC) {
                long end = System.currentTimeMillis() + 10000;
                while (!blockedIn("setLowConsumptionMode") && System.currentTimeMillis() < end) Thread.yield();
                shadowOf(service).idle();
            }
        });
        // With that order forced, the offer must still be audio only.
        assertAudioOnlyOffer();
        LoginScreens.leave(lobby);
    }

    @Test
    public void n_ecoTickedThenEnterNowDuringTheWaitJoinsAudioOnly() throws Exception {
        Activity lobby = ecoLobby();
        // The lobby's wait has begun
        assertTrue(AppHost.await(() -> WebRTCController.getInstance().isIceGatheringCompleted(), 5000));
        // The condition never holds, so this only advances the looper and its clock half a second
        // into the wait.
        AppHost.await(() -> false, 500);
        // Enter is clicked in the middle of the wait.
        lobby.findViewById(R.id.vision_lobby_enter).performClick();
        assertAudioOnlyOffer();
        // Entering started the conference screen, so the test leaves from there and not from the
        // lobby.
        LoginScreens.exit((MainActivity) AppHost.next(10000));
    }

    /** Vera's lobby, from the login screen, with ECO ticked. */
    private static Activity ecoLobby() throws Exception {
        LoginScreens.typeParticipantLogin(LoginScreens.loginScreen(), "Vera", "55667788", "2222");
        Activity lobby = AppHost.next(10000);
        // ECO toggled in the lobby before entering.
        lobby.findViewById(R.id.vision_lobby_eco_mode).performClick();
        return lobby;
    }

    /** The offer that the server received: audio, no video. */
    private static void assertAudioOnlyOffer() throws Exception {
        String offer = receivedOffer();
        // SDP lines end in CRLF: there must be an m=audio line and no m=video line.
        assertTrue(offer, offer.contains("\r\nm=audio "));
        assertFalse(offer, offer.contains("\r\nm=video "));
    }

    /** The offer that the server received from my login, once it has one. */
    private static String receivedOffer() throws Exception {
        // The server keeps offers by the login's security key, taken from the login response.
        String key = SettingsController.getInstance().settings.loginResponse.SecurityKey;
        String[] offer = new String[1];
        // Polls for up to 15 s; StubServer.offer returns null until an offer has arrived.
        assertTrue("an offer", AppHost.await(() -> (offer[0] = StubServer.offer(key)) != null, 15000));
        return offer[0];
    }

    /** Whether a thread waits to enter a lock in this method. */
    private static boolean blockedIn(String method) {
        // Scans every live thread. The top frame's method name only has to contain the given name.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Only BLOCKED counts, meaning waiting to enter a monitor, not WAITING or sleeping. An
            // empty stack is skipped.
            if (thread.getKey().getState() == Thread.State.BLOCKED && thread.getValue().length > 0
                    && thread.getValue()[0].getMethodName().contains(method)) return true;
        }
        return false;
    }
}
