/*
 * Starts the app the way a launcher does, with a link, and checks which screen each link ends on
 * against the server at StubServer.hostPort(). startHost points AppHost at that server and stores
 * the GDPR agreement before each test. open launches a link, requires DispatcherActivity to appear
 * first, and returns whatever activity follows it. Tests run in name order, so the d_ test runs
 * before both e_ tests, and those two run in the order of their full names. Several tests end by
 * leaving or exiting their screen so that app-wide controllers such as ConnectionController start
 * the next test disconnected.
 */
package com.sydabex.activities;

import android.app.Activity;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sydabex.R;
import com.sydabex.anywhere.activities.smartphone.ANWMainActivitySP;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.util.ANWUrlParameters;
import com.sydabex.login.LoginActivity;
import com.sydabex.login.LoginScreens;
import com.sydabex.testing.AppHost;
import com.sydabex.testing.SecondUser;
import com.sydabex.testing.StubServer;
import com.sydabex.vision.lobby.LobbyActivity;
import com.sydabex.vision.main.MainActivity;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Links that start the app (given to the launcher, as its "uri" extra), once the agreement is
 * given: each opens its screen through DispatcherActivity, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinksTest {

    /**
     * Host and port of the test server, set again before every test; each link below is built from
     * it so the app resolves the link against that server.
     */
    private String mHost;

    @Before
    public void startHost() throws Exception {
        mHost = StubServer.hostPort();
        AppHost.start(mHost);
        // Stored before any launch, so every link in these tests is dispatched with the agreement
        // already given and no consent screen comes in between.
        SharedPreferencesController.getInstance().setGDPRAgreement(RuntimeEnvironment.getApplication(), true);
    }

    /** The screen that a link opens. */
    private static Activity open(String link) throws Exception {
        // Each next(ms) waits up to that many milliseconds for the next started activity; a null
        // result fails the instanceof check here, or the cast in the caller.
        AppHost.launch(link);
        assertTrue(AppHost.next(5000) instanceof DispatcherActivity);
        return AppHost.next(10000);
    }

    @Test
    public void a_aGlobalNumbersLinkShowsTheConferencesDialInNumbers() throws Exception {
        // The four strings go through toCryptedString, and the result is then URI-encoded because
        // it is placed as the value of the P query parameter.
        String p = ANWUrlParameters.toCryptedString(new String[]{"WebLogin", "11223344", "PPIN", "1111"});
        GlobalNumActivity page = (GlobalNumActivity) open("https://" + mHost + "/mobile/GlobalNum.aspx?P=" + Uri.encode(p));
        // The info text repeats the conference number and PIN that were packed into P, which shows
        // the page decoded the parameter it received.
        assertEquals("Conference 11223344\nPIN 1111", ((TextView) page.findViewById(R.id.global_num_info)).getText().toString());
        ListView numbers = page.findViewById(R.id.global_num_list);
        // The adapter is attached only once the numbers have arrived, so the test polls for up to
        // 5 s rather than reading it straight away.
        assertTrue(AppHost.await(() -> numbers.getAdapter() != null, 5000));
        // Three entries are expected; only the first two are checked for their order and text.
        assertEquals(3, numbers.getAdapter().getCount());
        // The toll-free number first, then the local ones by country
        assertEquals("US (TOLLFREE)\n+1 800 555 0101", numbers.getAdapter().getItem(0));
        assertEquals("France (GEO)\n+33 1 70 00 00 01", numbers.getAdapter().getItem(1));
    }

    @Test
    public void b_aRecordingLinkPlaysTheRecordingItNames() throws Exception {
        // A moderator of the vision conference records it: its first recording is 55667788-1
        SecondUser max = SecondUser.joinAsModerator(mHost, "vision.demo", "8888", "Max");
        // Both actions must answer HTTP 200; together they produce the recording that the link
        // below names as 55667788-1.
        assertEquals(200, max.act(20, "1"));
        assertEquals(200, max.act(20, "0"));

        // The q parameter names the recording as conference number and index.
        RecordingPlayerActivity player = (RecordingPlayerActivity) open("https://" + mHost + "/player/?q=55667788-1");
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.recording_player_video));
        // The device's player reads what the view was given: the server's recording
        HttpsURLConnection media = (HttpsURLConnection) new URL(video.getVideoURIString()).openConnection();
        assertEquals(200, media.getResponseCode());
        assertEquals("audio/wav", media.getContentType());
        // A WAV file starts with the four ASCII bytes RIFF, so reading only those four bytes
        // confirms the body is the recording and not an error page.
        assertEquals("RIFF", new String(media.getInputStream().readNBytes(4), StandardCharsets.US_ASCII));
        // The shadow video view never prepares by itself, so the test fires the app's prepared
        // listener; the app is expected to start playback from it.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void c_aConferenceLinkOpensTheConferenceWithoutTyping() throws Exception {
        // On a device set to Turkish, its PIN key written in capitals
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            Activity splash = open("https://" + mHost + "/?conference=55667788&PIN=2222&name=Vera");
            // The activity itself is the failure message, so a wrong screen is named in the
            // report, and "null" appears if nothing opened.
            assertTrue(String.valueOf(splash), splash instanceof SplashScreenActivity);
            Activity lobby = AppHost.next(10000);
            assertTrue(String.valueOf(lobby), lobby instanceof LobbyActivity);
            // Leaving the lobby disconnects it, so the next test does not start with a conference
            // already open.
            LoginScreens.leave(lobby);
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails;
            // otherwise it would leak into later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void d_aLinkWithoutAConferenceOpenedInOneBringsBackItsScreen() throws Exception {
        // Here the key is the lowercase pin, unlike the capitalised key in the c_ test.
        MainActivity screen = LoginScreens.enterByLink("conference=55667788&pin=2222&name=Vera");
        // An invitation's short link names no conference
        Activity back = open("https://" + mHost + "/s/abc123");
        // The very same MainActivity instance comes back, not a new one built for the link.
        assertSame(screen, back);
        // Exactly one conference screen is open, so the link did not stack a second copy.
        assertEquals(1, AppHost.open(MainActivity.class));
        // The short link also leaves the existing connection up.
        assertTrue(ConnectionController.getInstance().isConnected());
        LoginScreens.exit(screen);
    }

    @Test
    public void e_aLinkToAnotherAnywhereConferenceOpenedInOneShowsItWithMeAndLeavesItThere() throws Exception {
        // vic moderates a second conference; its event stream is used below to see when this
        // device joins and leaves.
        SecondUser vic = SecondUser.joinAsModerator(mHost, "voip.demo", "7777", "Vic");
        LoginScreens.typeParticipantLogin(LoginScreens.loginScreen(), "Ann", "11223344", "1111");
        assertTrue(AppHost.next(10000) instanceof ANWMainActivitySP);
        // While connected to 11223344, a link to 99887766 is opened; it must pass through the
        // splash screen again.
        assertTrue(open("https://" + mHost + "/?conference=99887766&pin=3333&name=Ann") instanceof SplashScreenActivity);
        ANWMainActivitySP screen = (ANWMainActivitySP) AppHost.next(10000);
        // Group 1 captures the digits of the id the server gave to the participant joining with
        // this name, which is this device.
        String me = vic.await("^iU\\('(\\d+)','Ann',1,", 5000).group(1);
        // Both conditions are polled together: the app's own id matches the captured one, and the
        // participant list shows the other conference's moderator.
        assertTrue(AppHost.await(() -> me.equals(ANWConference.getInstance().getMyWebUserId())
                && LoginScreens.shows(screen.findViewById(R.id.participant_list), "Vic"), 10000));
        assertEquals("Anywhere VoIP call", String.valueOf(screen.getActionBar().getSubtitle()));
        // One conference screen only; the first conference's screen did not stay open beside it.
        assertEquals(1, AppHost.open(ANWMainActivitySP.class));

        // Menu > Leave > Leave
        shadowOf(screen).clickMenuItem(R.id.top_bar_item_disconnect);
        // The menu item starts the leave dialog as the next activity.
        Activity leave = AppHost.next(5000);
        leave.findViewById(R.id.popup_exit_leave).performClick();
        // Robolectric does not return activity results on its own, so the dialog's result intent
        // is handed back to the screen by hand.
        shadowOf(screen).receiveResult(leave.getIntent(), Activity.RESULT_OK, shadowOf(leave).getResultIntent());
        // The id captured earlier shows up in a line of vic's stream, which confirms the server
        // removed this device.
        assertNotNull(vic.await("^rU\\('" + me + "'\\);", 10000));
        // The screen closes only once the connection is down; both are polled together for up to
        // 10 s.
        assertTrue(AppHost.await(() -> screen.isFinishing() && !ConnectionController.getInstance().isConnected(), 10000));
        // vic leaves so its conference is empty for any later test.
        vic.leave();
    }

    @Test
    public void e_afterARefusedLinkOverTheLoginScreenTheRightPinOpensOneConferenceScreen() throws Exception {
        // The login screen is opened first, so the refused link lands over it.
        LoginScreens.loginScreen();
        // A PIN of 0000 is refused; the app falls back to the login screen.
        assertTrue(open("https://" + mHost + "/?conference=11223344&pin=0000&name=Ann") instanceof SplashScreenActivity);
        Activity login = AppHost.next(10000);
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
        // One login screen only: the refused link did not add a second one over the first.
        assertEquals(1, AppHost.open(LoginActivity.class));
        LoginScreens.typeParticipantLogin((LoginActivity) login, "Ann", "11223344", "1111");
        assertTrue(AppHost.next(10000) instanceof ANWMainActivitySP);
        // No further activity appears within 3 s, so the right PIN opened exactly one conference
        // screen.
        assertNull(AppHost.next(3000));
    }
}
