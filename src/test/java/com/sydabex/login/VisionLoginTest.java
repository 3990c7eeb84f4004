package com.sydabex.login;

import android.app.Activity;
import android.support.v7.preference.EditTextPreference;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.sydabex.R;
import com.sydabex.activities.FirstMessageActivity;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.settings.SettingsActivity;
import com.sydabex.settings.SettingsFragment;
import com.sydabex.testing.AppHost;
import com.sydabex.testing.SecondUser;
import com.sydabex.testing.StubServer;
import com.sydabex.vision.lobby.LobbyActivity;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, from the launcher: the agreement, then the login screen, against the
 * vision conferences of the stand-in server (55667788, PIN 2222; 99001122, whose participants wait
 * for a moderator, board.demo/7777), test after test in name order, each leaving the lobby it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisionLoginTest {

    @Before
    public void startHost() throws Exception {
        AppHost.start(StubServer.hostPort());
    }

    @Test
    public void a_theAgreementIsAskedUntilGivenThenTheLoginScreenOpens() throws Exception {
        FirstMessageActivity first = (FirstMessageActivity) AppHost.launch(null);
        View agreement = LoginScreens.popup(first);
        assertEquals(first.getString(R.string.common_gdpr_title), LoginScreens.text(agreement, R.id.messageTitle));
        agreement.findViewById(R.id.messageCancelButton).performClick();
        assertTrue(AppHost.await(first::isFinishing, 2000));
        assertFalse(SharedPreferencesController.getInstance().getGDPRAgreement(first));
        assertNull(AppHost.next(200));

        LoginScreens.agreeAndLogin();
        assertTrue(SharedPreferencesController.getInstance().getGDPRAgreement(first));
    }

    @Test
    public void b_aWrongPinShowsTheServersError() throws Exception {
        LoginActivity login = LoginScreens.loginScreen();
        LoginScreens.typeParticipantLogin(login, "Vera", "55667788", "0000");
        View error = LoginScreens.popup(login);
        assertEquals("The conference reference or the PIN code is wrong.Please check them and try again.", LoginScreens.text(error, R.id.messageText));
        assertNull(AppHost.next(200));
    }

    @Test
    public void c_theHostChangedInTheSettingsIsTheOneTheNextLoginUsesToReachTheLobby() throws Exception {
        SharedPreferencesController.getInstance().setServerUrl(RuntimeEnvironment.getApplication(), "127.0.0.1:9");
        LoginActivity login = LoginScreens.loginScreen();

        shadowOf(login).clickMenuItem(R.id.itemLogin1);
        SettingsActivity settings = (SettingsActivity) AppHost.next(5000);
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference host = (EditTextPreference) fragment.findPreference("webFrontendUrl");
        assertEquals("127.0.0.1:9", host.getText());
        // The edit dialog's OK, as the preference library runs it
        if (host.callChangeListener(StubServer.hostPort())) host.setText(StubServer.hostPort());
        settings.finish();

        LoginScreens.typeParticipantLogin(login, "Vera", "55667788", "2222");
        Activity lobby = AppHost.next(10000);
        assertTrue(String.valueOf(lobby), lobby instanceof LobbyActivity);
        LoginScreens.leave(lobby);
    }

    @Test
    public void d_aParticipantWaitsUntilAModeratorLogsInThenEntersTheConference() throws Exception {
        LoginActivity login = LoginScreens.loginScreen();
        LoginScreens.typeParticipantLogin(login, "Wendy", "99001122", "3333");
        assertEquals(login.getString(R.string.common_wait_moderator), LoginScreens.text(LoginScreens.popup(login), R.id.messageText));
        assertNull("still waiting", AppHost.next(4000));

        SecondUser mona = SecondUser.joinAsModerator(StubServer.hostPort(), "board.demo", "7777", "Mona");
        Activity lobby = AppHost.next(10000);
        assertTrue(String.valueOf(lobby), lobby instanceof LobbyActivity);
        LoginScreens.leave(lobby);
        mona.leave();
    }

    @Test
    public void e_aRememberedModeratorLoginIsListedOnTheNextStart() throws Exception {
        LoginScreens.typeModeratorLogin(LoginScreens.loginScreen(), "board.demo", "7777", true);
        Activity lobby = AppHost.next(10000);
        assertTrue(String.valueOf(lobby), lobby instanceof LobbyActivity);
        LoginScreens.leave(lobby);

        AutoCompleteTextView webLogin = LoginScreens.loginScreen().findViewById(R.id.modLoginTb);
        assertEquals("board.demo", webLogin.getAdapter().getItem(0));
    }

    @Test
    public void f_aForcedTurnServerIsTheOnlyCandidateOfTheOfferThatTheServerReceives() throws Exception {
        LoginActivity login = LoginScreens.loginScreen();
        LoginScreens.tickSetting(login, "forceTurnServer");

        LoginScreens.typeModeratorLogin(login, "board.demo", "7777", false);
        Activity lobby = AppHost.next(10000);
        lobby.findViewById(R.id.vision_lobby_enter).performClick();
        String key = SettingsController.getInstance().settings.loginResponse.SecurityKey;
        String[] offer = new String[1];
        assertTrue("an offer", AppHost.await(() -> (offer[0] = StubServer.offer(key)) != null, 10000));
        // The conference's TURN server runs on the server's host (stubs/server/conferences.txt)
        assertTrue(offer[0], offer[0].contains(" 127.0.0.1 3478 typ relay "));
        assertFalse(offer[0], offer[0].contains(" typ host"));
        LoginScreens.leave(lobby);
    }

    @Test
    public void g_theVideoStatisticsShowWhatTheCallSettled() throws Exception {
        LoginActivity login = LoginScreens.loginScreen();
        LoginScreens.tickSetting(login, "showVideoStats");

        LoginScreens.typeModeratorLogin(login, "board.demo", "7777", false);
        AppHost.next(10000).findViewById(R.id.vision_lobby_enter).performClick();
        Activity screen = AppHost.next(10000);
        screen.findViewById(R.id.button_toggle_video_stats).performClick();
        TextView stats = screen.findViewById(R.id.vision_video_stats_text);
        assertTrue(String.valueOf(stats.getText()), AppHost.await(() -> stats.getText().toString().startsWith("audio: opus/48000/2, sent\nvideo: VP8/90000, sent\n"), 5000));
        screen.findViewById(R.id.vision_dialog_options_video).performClick();
        assertTrue(String.valueOf(stats.getText()), AppHost.await(() -> stats.getText().toString().contains("video: VP8/90000, not sent"), 5000));
    }
}
