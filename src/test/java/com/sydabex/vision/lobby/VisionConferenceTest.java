/*
 * Drives one conference end to end through the app's real screens under Robolectric, with the
 * tests run in name order and sharing static state. The first test joins by the moderator login
 * and stores the lobby's intent, and later tests rebuild the conference screen from it. A
 * SecondUser in the same conference shows, through the lines in its stream, what the server
 * broadcast after each action in the app. Later tests depend on earlier ones: k_ stores the shared
 * link that n_ opens, and l_ restarts the server and replaces the second user.
 */
package com.sydabex.vision.lobby;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydabex.activities.DispatcherActivity;
import com.sydabex.common.util.ANWUrlParameters;
import com.sydabex.login.LoginScreens;
import com.sydabex.testing.AppHost;
import com.sydabex.testing.SecondUser;
import com.sydabex.testing.StubServer;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.activities.fragments.dialogs.AudioSettingsDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.DialInDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.DialOutDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.ExitConferenceDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.InviteByPhoneDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.OptionsDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.PairingCodeDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.RenameDialogFragment;
import com.sydabex.vision.components.ConnectionLostDialogFragment;
import com.sydabex.vision.components.MessageDialogFragment;
import com.sydabex.vision.controllers.VisionChatController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.controllers.VisionServerCommandsController;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.main.MainActivity;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.models.chat.VisionConversation;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A vision conference of the stand-in server, joined through the lobby and then used from the
 * conference screen, test after test in name order (the app's controllers are singletons: the
 * conference joined stays joined), with a second participant acting through the server's HTTP API.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisionConferenceTest {

    /**
     * Set by join and kept across tests, so a non-null value means the conference is already
     * joined. l_ replaces it after the server restarts.
     */
    private static SecondUser sPaul;
    /** What the lobby started once the call was up. */
    private static Intent sConferenceScreen;
    /** The link that the moderator shared, as a guest's browser opens it. */
    private static String sSharedLink;
    private ActivityController<MainActivity> mScreen;

    /**
     * Up to 500 rounds of 20 ms, about ten seconds. Each round first runs the main looper's
     * pending work, so UI updates posted by the app land before the condition is checked. A null
     * result counts as false.
     */
    private static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Read from the singleton controller, so every test sees the conference the first test joined.
     */
    private static VisionConference conference() {
        return VisionConferenceController.getInstance().getConference();
    }

    /**
     * Joined once, by the first test: from the launcher, the moderator's login on the login screen,
     * then the lobby, whose "enter now" sends the offer; the others go on in the same conference.
     */
    private static void join() throws Exception {
        // Every call after the first returns here, leaving the app in the conference already
        // joined.
        if (sPaul != null) return;
        // The first call starts the server; later calls return the same host and port.
        String host = StubServer.hostPort();
        AppHost.start(host);
        // The second user logs in before the app, so its stream also holds the lines the server
        // sends when the app's moderator arrives.
        sPaul = SecondUser.join(host, "55667788", "2222", "Paul");

        LoginScreens.typeModeratorLogin(LoginScreens.agreeAndLogin(), "vision.demo", "8888", false);
        AppHost.next(10000).findViewById(R.id.vision_lobby_enter).performClick();
        // Robolectric only records the started activity. The intent is kept so each test can build
        // its own conference screen from it.
        assertTrue("lobby left", AppHost.await(() -> (sConferenceScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
    }

    /** The conference screen, as the lobby opens it. */
    private MainActivity openConferenceScreen() throws Exception {
        join();
        // setup runs create, start and resume on a screen built from the lobby's own intent.
        mScreen = Robolectric.buildActivity(MainActivity.class, sConferenceScreen).setup();
        // Runs the work the screen posted while starting, so its views are filled before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return mScreen.get();
    }

    @After
    public void closeConferenceScreen() {
        // Tests that destroyed the screen themselves (e_, j_, m_) leave it destroyed, and it is
        // not torn down twice.
        if (mScreen != null && !mScreen.get().isDestroyed()) mScreen.pause().stop().destroy();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row of the participants list showing this name, scrolled to as a user would. */
    private static View row(MainActivity screen, String name) {
        // The list only has child views for visible positions. For a row off screen, the loop
        // selects it and measures and lays out the list again at its current size, so the row's
        // view gets created.
        ListView list = (ListView) screen.findViewById(R.id.vision_component_participants_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
                list.setSelection(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            }
            // Children are indexed from the first visible position: with position 3 first visible,
            // position 5 is child 2. Returns null when no row shows the name.
            View child = list.getChildAt(i - list.getFirstVisiblePosition());
            if (child != null && name.equals(text(child, R.id.vision_participant_item_name))) return child;
        }
        return null;
    }

    /** The id that Paul's stream gives the user of this name, from its user line (iUA, iUV...). */
    private static String idOf(String name) throws Exception {
        // Matches iUA, iUV or iUW lines in the second user's stream. If none comes within five
        // seconds, group is called on null and the test fails with a NullPointerException.
        return sPaul.await("^iU[AVW]\\('(\\d+)','" + name + "'", 5000).group(1);
    }

    @Test
    public void a_theLobbyGoesToTheConferenceScreenOnceTheCallIsUp() throws Exception {
        // First by name order, so this call does the join for the whole class.
        MainActivity screen = openConferenceScreen();
        // The intent the lobby started names the conference screen's class.
        assertEquals(MainActivity.class.getName(), sConferenceScreen.getComponent().getClassName());
        // The call is already up when the screen opens, since the lobby starts the screen only
        // then.
        assertTrue(WebRTCController.getInstance().isConnected());
        // The server started my stream: my video user is in the conference, merged into me
        assertTrue(await(() -> conference().getMyVideoUser() != null));
        // The mU line pairs my web user id with my video user id, as the server merged them.
        assertNotNull(sPaul.await("^mU\\('" + conference().getMyWebUserId() + "','" + conference().getMyVideoUserId() + "'\\);", 5000));

        // Header views live in the window's decor view, so they are looked up from there.
        assertEquals("Moderator", text(screen.getWindow().getDecorView(), R.id.header_username));
        assertEquals("Moderator", text(screen.getWindow().getDecorView(), R.id.header_userrole));
        // I moderate: nobody waits for a moderator
        assertEquals(View.GONE, screen.findViewById(R.id.vision_main_waiting_for_moderator).getVisibility());
    }

    @Test
    public void b_theParticipantsListShowsTheServersUsers() throws Exception {
        MainActivity screen = openConferenceScreen();
        View participants = screen.findViewById(R.id.vision_main_participants);
        // The participants panel stays hidden until the header button opens it.
        assertEquals(View.GONE, participants.getVisibility());

        screen.findViewById(R.id.header_button_participants_view).performClick();
        assertTrue(await(() -> participants.getVisibility() == View.VISIBLE));
        // All three rows are awaited together, since the list fills as the server's user lines
        // arrive.
        assertTrue(await(() -> row(screen, "Dora Weber") != null && row(screen, "Emil Frei") != null && row(screen, "Paul") != null));
        // Mine is not among the others
        assertNull(row(screen, "Moderator"));
        // The count of 3 covers the others only, matching the rows found above.
        assertEquals("Participants (3)", text(participants, R.id.vision_component_participants_list_title));
        assertEquals("Participant", text(row(screen, "Paul"), R.id.vision_participant_item_role));
        assertEquals("Presenter", text(row(screen, "Emil Frei"), R.id.vision_participant_item_role));
    }

    @Test
    public void c_myMuteButtonMutesMeOnTheServer() throws Exception {
        MainActivity screen = openConferenceScreen();
        final VisionUser me = conference().getMyWebUser();
        ImageButton mute = (ImageButton) screen.findViewById(R.id.header_button_mute);
        assertFalse(me.isMuted());

        // The click only sends the request; the state shown below must come back from the server.
        mute.performClick();

        // Paul sees my video user muted by the server...
        assertNotNull(sPaul.await("^iUV\\('" + me.getVideoUserID() + "','Moderator',0,'[^']*','[^']*',false,true\\);", 5000));
        // ...and my header shows the change that came back
        assertTrue(await(() -> me.isMuted() && !me.isWaitingForMuteState()));
        // The icon is checked through the shadow's record of the drawable resource it was created
        // from.
        assertTrue(await(() -> mute.isSelected() && shadowOf(mute.getDrawable()).getCreatedFromResId() == R.drawable.vision_mobile_2_line_muted));
    }

    /** The confirmation asked before a participant is disconnected (a message keyed by its id). */
    private static MessageDialogFragment confirmation(MainActivity screen) {
        // Matches the exact class only, so subclasses of MessageDialogFragment are passed over.
        // popupShows reuses this lookup.
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f.getClass() == MessageDialogFragment.class) return (MessageDialogFragment) f;
        return null;
    }

    @Test
    public void d_aModeratorMutesRenamesAndDisconnectsParticipantsFromTheList() throws Exception {
        MainActivity screen = openConferenceScreen();
        screen.findViewById(R.id.header_button_participants_view).performClick();
        assertTrue(await(() -> row(screen, "Dora Weber") != null));
        // Ids are read from the second user's stream before acting, so the later lines can be
        // matched by id.
        String dora = idOf("Dora Weber");
        String emil = idOf("Emil Frei");

        // Mute a phone participant
        row(screen, "Dora Weber").findViewById(R.id.vision_participant_item_mute).performClick();
        // The iUA line for the phone participant with its mute field true.
        assertNotNull(sPaul.await("^iUA\\('" + dora + "','Dora Weber',1,'[^']*',\\d,'[^']*','[^']*',true,", 5000));
        assertTrue(await(() -> shadowOf(((ImageButton) row(screen, "Dora Weber").findViewById(R.id.vision_participant_item_mute)).getDrawable())
                .getCreatedFromResId() == R.drawable.vision_mobile_2_line_muted));

        // Rename Paul
        row(screen, "Paul").findViewById(R.id.vision_participant_item_rename).performClick();
        // A dialog's view exists only once it is shown, so both are awaited before reading the
        // name field.
        assertTrue(await(() -> screen.getDialog(RenameDialogFragment.class) != null && screen.getDialog(RenameDialogFragment.class).getView() != null));
        View rename = screen.getDialog(RenameDialogFragment.class).getView();
        assertEquals("Paul", ((EditText) rename.findViewById(R.id.vision_dialog_rename_nameTb)).getText().toString());
        ((EditText) rename.findViewById(R.id.vision_dialog_rename_nameTb)).setText("Pauline");
        // button2 confirms the rename with the edited text.
        rename.findViewById(R.id.vision_dialog_button2).performClick();
        assertNotNull(sPaul.await("^iUW\\('\\d+','Pauline',1,true,", 5000));
        // The list must show the new name and no longer the old one.
        assertTrue(await(() -> row(screen, "Pauline") != null && row(screen, "Paul") == null));

        // Disconnect Emil, once confirmed
        row(screen, "Emil Frei").findViewById(R.id.vision_participant_item_disconnect).performClick();
        assertTrue(await(() -> confirmation(screen) != null && confirmation(screen).getView() != null));
        // The confirmation is keyed by the id of the participant it would disconnect.
        assertEquals(emil, confirmation(screen).getKey());
        confirmation(screen).getView().findViewById(R.id.vision_message_ok).performClick();
        // SecondUser.await doesn't run the main looper, so the work posted by the click is run
        // first, or the request might not have been sent.
        shadowOf(Looper.getMainLooper()).idle();
        // The rU line announces that user's removal.
        assertNotNull(sPaul.await("^rU\\('" + emil + "'\\);", 5000));
        assertTrue(await(() -> row(screen, "Emil Frei") == null));
    }

    @Test
    public void e_aChatLineFromASecondUserShowsAndOneSentReachesHim() throws Exception {
        MainActivity screen = openConferenceScreen();
        ((ViewGroup) screen.findViewById(R.id.vision_main_chat_button)).findViewById(R.id.vision_button_with_badge_button).performClick();
        assertTrue(await(() -> screen.findViewById(R.id.vision_chat_window__recycler_list_message) != null));
        View chat = screen.findViewById(R.id.vision_main_chat);
        assertEquals(View.VISIBLE, chat.getVisibility());

        // Action 1 with a text and an empty second parameter sends a public chat line as the
        // second user; 200 is the HTTP status.
        assertEquals(200, sPaul.act(1, "Hello from Paul", ""));
        assertTrue(await(() -> LoginScreens.shows(screen.findViewById(R.id.vision_chat_window__recycler_list_message), "Hello from Paul")));

        ((EditText) screen.findViewById(R.id.vision_chat_window__edittext_send_message)).setText("Hi Paul");
        screen.findViewById(R.id.vision_chat_window__button_send).performClick();
        // The chat line the app sent reaches the second user's stream encoded, and awaitChat
        // decodes it.
        assertTrue(sPaul.awaitChat("Hi Paul", 5000));
        assertTrue(await(() -> LoginScreens.shows(screen.findViewById(R.id.vision_chat_window__recycler_list_message), "Hi Paul")));

        screen.findViewById(R.id.vision_chat_window__button_close).performClick();
        assertTrue(await(() -> chat.getVisibility() == View.GONE));

        // Back closes the screen while the call goes on; the lines meanwhile count on the one opened again
        mScreen.pause().stop().destroy();
        assertEquals(200, sPaul.act(1, "Still there?", ""));
        assertEquals(200, sPaul.act(1, "Hello?", ""));
        // Both lines sent while no screen was open count as unread: 2.
        assertTrue(await(() -> VisionChatController.getInstance(null).getConversation(VisionConversation.DefaultConversation.ID_PUBLIC_CHAT.getId()).getUnreadMessage() == 2));
        // openConferenceScreen replaces mScreen, so @After closes the new screen.
        assertEquals("2", badge(openConferenceScreen()));
    }

    /** The unread count that the chat button shows, or null when its badge is hidden. */
    private static String badge(MainActivity screen) {
        TextView badge = (TextView) screen.findViewById(R.id.vision_main_chat_button).findViewById(R.id.vision_button_with_badge_badge);
        // Returns null when the badge is not visible, so callers compare with a string to tell
        // zero unread from a count.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    @Test
    public void f_theRecordButtonStartsAndStopsTheRecordingWithANotice() throws Exception {
        MainActivity screen = openConferenceScreen();
        View record = screen.findViewById(R.id.bottombar_button_recording);
        assertEquals(View.VISIBLE, record.getVisibility());

        record.performClick();
        // The server echoes the recording start to the second user as the aR line spelled out in
        // the regex.
        assertNotNull(sPaul.await("^aR\\(4,1,0\\);", 5000));
        // The waiting flag being cleared shows the server's answer set the recording state.
        assertTrue(await(() -> conference().isRecordingState() && !VisionConferenceController.getInstance().isWaitingForRecordingState()));
        assertTrue(await(() -> LoginScreens.shows(screen.findViewById(R.id.vision_main_toast), "Recording started")));

        record.performClick();
        // The second click stops the recording, and a different aR line follows.
        assertNotNull(sPaul.await("^aR\\(0,0,0\\);", 5000));
        assertTrue(await(() -> LoginScreens.shows(screen.findViewById(R.id.vision_main_toast), "Recording stopped")));
    }

    /** A drawer's entry opens its dialog, shown with its content. */
    private static View openFromDrawer(MainActivity screen, int entry, Class<? extends DialogFragmentBase> dialog) throws Exception {
        screen.findViewById(entry).performClick();
        // The assertion message is the dialog's simple name, so a failure names the dialog that
        // didn't open.
        assertTrue(dialog.getSimpleName(), await(() -> screen.getDialog(dialog) != null && screen.getDialog(dialog).getView() != null));
        return screen.getDialog(dialog).getView();
    }

    private static void close(MainActivity screen, Class<? extends DialogFragmentBase> dialog) throws Exception {
        screen.getDialog(dialog).dismiss();
        // Waiting for removal keeps one dialog's state from leaking into the next entry's checks.
        assertTrue(await(() -> screen.getDialog(dialog) == null));
    }

    @Test
    public void g_theDrawersEntriesOpenTheirDialogs() throws Exception {
        MainActivity screen = openConferenceScreen();

        View options = openFromDrawer(screen, R.id.vision_main_drawer_options, OptionsDialogFragment.class);
        assertEquals("Moderator", text(options, R.id.vision_dialog_options_name));
        assertEquals(View.VISIBLE, options.findViewById(R.id.vision_dialog_options_moderator_controls).getVisibility());
        close(screen, OptionsDialogFragment.class);

        View audio = openFromDrawer(screen, R.id.vision_main_drawer_audio, AudioSettingsDialogFragment.class);
        assertEquals("Through the app", text(audio.findViewById(R.id.audio_option_voip), R.id.audiosettings_option_text));
        close(screen, AudioSettingsDialogFragment.class);

        View dialIn = openFromDrawer(screen, R.id.vision_main_drawer_dial_in, DialInDialogFragment.class);
        // The dial-in numbers arrive after the dialog opens, so the list is awaited.
        assertTrue(await(() -> LoginScreens.shows(dialIn.findViewById(R.id.vision_dialog_dial_in_phones_listview), "+41 44 000 00 02")));
        close(screen, DialInDialogFragment.class);

        View dialOut = openFromDrawer(screen, R.id.vision_main_drawer_dial_out, DialOutDialogFragment.class);
        // The country picker has at least one entry.
        assertTrue(((Spinner) dialOut.findViewById(R.id.vision_component_dial_out_country)).getCount() > 0);
        close(screen, DialOutDialogFragment.class);

        View invite = openFromDrawer(screen, R.id.vision_main_drawer_invite, InviteByPhoneDialogFragment.class);
        assertTrue(((Spinner) invite.findViewById(R.id.vision_component_dial_out_country)).getCount() > 0);
        close(screen, InviteByPhoneDialogFragment.class);

        openFromDrawer(screen, R.id.vision_main_drawer_pairing, PairingCodeDialogFragment.class);
        close(screen, PairingCodeDialogFragment.class);
    }

    @Test
    public void h_aNewHeadlineAndTheTitleShowOnTheTopBar() throws Exception {
        MainActivity screen = openConferenceScreen();
        // The title comes from the server's conference data, so it is awaited.
        assertTrue(await(() -> "Vision project review".equals(text(screen.getWindow().getDecorView(), R.id.vision_mainview_title))));

        // The headline is sent through the commands controller directly, not through a screen.
        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_HEADLINE, "Budget first");
        // The server broadcasts the headline as an hL line.
        assertNotNull(sPaul.await("^hL\\('Budget first'\\);", 5000));
        assertTrue(await(() -> "Budget first".equals(text(screen.getWindow().getDecorView(), R.id.vision_mainview_headline))));
    }

    /** The popup shown over the conference screen, with its title. */
    private static boolean popupShows(MainActivity screen, int title) {
        MessageDialogFragment popup = confirmation(screen);
        // The title resource is resolved to text and looked for in the popup's view.
        return popup != null && popup.getView() != null && LoginScreens.shows(popup.getView(), screen.getString(title));
    }

    @Test
    public void i_thePrivacyPopupShowsWhileAPhoneCallRings() throws Exception {
        MainActivity screen = openConferenceScreen();
        // The TelephonyManager the app's service holds, whose shadow lets the test set the call
        // state.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) com.sydabex.vision.service.MainServiceController.getInstance().getServiceInstance().getSystemService(Context.TELEPHONY_SERVICE));

        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(await(() -> popupShows(screen, R.string.vision_dialog_hard_privacy_mode_title)));

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The popup goes away once the call state is idle again.
        assertTrue(await(() -> confirmation(screen) == null));
    }

    /** A process in front, with the package it runs. */
    private static ActivityManager.RunningAppProcessInfo inFront(String packageName) {
        // A fake process with pid 1 running only this package. Marked as foreground, it tells the
        // app which package is in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(packageName, 1, new String[]{packageName});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        return process;
    }

    @Test
    public void j_homeFromAnyScreenOfTheAppShowsTheConferenceNotificationUntilTheReturn() throws Exception {
        openConferenceScreen();
        com.sydabex.vision.service.MainService vision = com.sydabex.vision.service.MainServiceController.getInstance().getServiceInstance();
        ShadowActivityManager processes = shadowOf(vision.getSystemService(ActivityManager.class));
        ShadowService service = shadowOf(vision);

        // Another app comes in front
        processes.setProcesses(Collections.singletonList(inFront("com.example.other")));
        // Only paused and stopped: the screen stays alive in the background.
        mScreen.pause().stop();
        // The service keeps running in the foreground with the background notification's id.
        assertTrue(await(() -> service.getLastForegroundNotificationId() == R.id.notification_conf_in_background && !service.isForegroundStopped()));
        assertNotNull(service.getLastForegroundNotification());

        // Back to the app
        processes.setProcesses(Collections.singletonList(inFront(vision.getPackageName())));
        // The foreground notification ends only after a later check, so the clock is advanced
        // below.
        mScreen.start().resume();
        // The background manager looks again a second later
        assertTrue(await(() -> {
            // idleFor moves the main looper's clock on by one second per round, so checks the app
            // posted with a delay get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return service.isForegroundStopped();
        }));

        // Back: the conference screen closes, the call goes on and another screen of the app is in front
        mScreen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        // Logs are cleared so only the runs during the next three simulated seconds are counted.
        ShadowLog.clear();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // One watch, which looks once a second
        assertTrue(ShadowLog.getLogsForTag("VisionBackgroundController").stream().filter(l -> l.msg.equals("Executing run")).count() <= 3);
        // Home
        processes.setProcesses(Collections.singletonList(inFront("com.example.other")));
        assertTrue(await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return service.getLastForegroundNotificationId() == R.id.notification_conf_in_background && !service.isForegroundStopped();
        }));

        // Back to the app, on a new conference screen (as the launcher or the notification opens it), between two looks
        Thread.sleep(100);
        processes.setProcesses(Collections.singletonList(inFront(vision.getPackageName())));
        // A fresh screen from the lobby's intent, replacing mScreen.
        openConferenceScreen();
        assertTrue(await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return service.isForegroundStopped();
        }));
    }

    /** The link of the invitation that options > invite > share hands to the system's share sheet, once its short link is followed. */
    private static String sharedLink(MainActivity screen) throws Exception {
        // Opens the options dialog and taps share, so the test sees the intent the app starts.
        View options = openFromDrawer(screen, R.id.vision_main_drawer_options, OptionsDialogFragment.class);
        options.findViewById(R.id.vision_dialog_options_invite_menu_share).performClick();

        Intent[] chooser = new Intent[1];
        assertTrue(await(() -> (chooser[0] = shadowOf(screen).getNextStartedActivity()) != null));
        // The app starts a chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("https://" + StubServer.hostPort() + "/s/"));
        // The shared text may hold several lines separated by CRLF; the first is the short link.
        HttpsURLConnection shortLink = (HttpsURLConnection) new URL(text.split("\r\n")[0]).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        shortLink.setInstanceFollowRedirects(false);
        assertEquals(302, shortLink.getResponseCode());
        return shortLink.getHeaderField("Location");
    }

    @Test
    public void k_theShareLinkGoesToTheSystemsShareSheet() throws Exception {
        // Stored for n_, which opens this link as a guest.
        sSharedLink = sharedLink(openConferenceScreen());
    }

    @Test
    public void l_theConnectionLostPopupShowsAndTheConferenceGoesOnOnceTheServerIsBack() throws Exception {
        MainActivity screen = openConferenceScreen();
        // Stops the server and keeps its port, so the next hostPort call starts it on the same
        // port.
        StubServer.stop();
        assertTrue(await(() -> screen.getDialog(ConnectionLostDialogFragment.class) != null));

        // The server back, anew: I log in again and my call comes back up
        String host = StubServer.hostPort();
        // The connection-lost popup disappears once the server answers again.
        assertTrue(await(() -> screen.getDialog(ConnectionLostDialogFragment.class) == null));
        // A new second user logs in to the restarted server and replaces sPaul for the tests that
        // follow.
        sPaul = SecondUser.join(host, "55667788", "2222", "Paul");
        assertTrue(await(() -> WebRTCController.getInstance().isConnected() && VisionConnectionController.getInstance().isConnected()
                && conference().getMyVideoUser() != null));
        assertNotNull(sPaul.await("^mU\\('" + conference().getMyWebUserId() + "','" + conference().getMyVideoUserId() + "'\\);", 5000));
        // The screen stayed open through the outage.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void m_leavingFromTheTopBarDisconnectsFromTheServerAndClosesTheScreen() throws Exception {
        MainActivity screen = openConferenceScreen();
        // Read before leaving, to match the removal line afterwards.
        String myId = conference().getMyWebUserId();

        screen.findViewById(R.id.vision_mainview_exit).performClick();
        assertTrue(await(() -> screen.getDialog(ExitConferenceDialogFragment.class) != null && screen.getDialog(ExitConferenceDialogFragment.class).getView() != null));
        View exit = screen.getDialog(ExitConferenceDialogFragment.class).getView();
        // A moderator with others in the conference may disconnect them all
        assertEquals(View.VISIBLE, exit.findViewById(R.id.vision_dialog_exit_conference_disconnect_all).getVisibility());
        // button2 leaves the conference alone, without using the option to disconnect everyone.
        exit.findViewById(R.id.vision_dialog_button2).performClick();

        // The server let me go...
        assertNotNull(sPaul.await("^rU\\('" + myId + "'\\);", 5000));
        // ...the disconnection ended here, and the screen closed
        assertTrue(await(() -> !VisionConnectionController.getInstance().isConnected() && !VisionConnectionController.getInstance().getDisconnectingIsInProgress()));
        // The call went down along with the server connection.
        assertFalse(WebRTCController.getInstance().isConnected());
        assertTrue(await(screen::isFinishing));
        // The second user leaves as well, so the following tests log in their own users.
        sPaul.leave();

        // The screen was the app's only one (a link opened from another app): that app comes back, and no notification stays
        com.sydabex.vision.service.MainService vision = com.sydabex.vision.service.MainServiceController.getInstance().getServiceInstance();
        ShadowActivityManager processes = shadowOf(vision.getSystemService(ActivityManager.class));
        // Another app in front and the conference screen destroyed: no screen of this app is left.
        processes.setProcesses(Collections.singletonList(inFront("com.example.other")));
        mScreen.pause().stop().destroy();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // After three simulated seconds the service is no longer in the foreground, so no
        // notification stays.
        assertTrue(shadowOf(vision).isForegroundStopped());

        // The next conference, by a link: Home shows its notification, and the return clears it
        processes.setProcesses(Collections.singletonList(inFront(vision.getPackageName())));
        // A fresh start of the app host, then a link that carries the conference, PIN and name.
        AppHost.start(StubServer.hostPort());
        AppHost.launch("https://" + StubServer.hostPort() + "/?conference=55667788&pin=2222&name=Vera");
        assertTrue(AppHost.next(5000) instanceof DispatcherActivity);
        // The screen after the dispatcher is passed over, and the lobby that follows is entered.
        AppHost.next(5000);
        AppHost.next(10000).findViewById(R.id.vision_lobby_enter).performClick();
        Intent[] next = new Intent[1];
        // The started conference screen is captured here, as in join.
        assertTrue(AppHost.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
        // Built from the captured intent and kept in mScreen, so @After can close it.
        mScreen = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        // The service is fetched again for the new conference.
        ShadowService service = shadowOf(com.sydabex.vision.service.MainServiceController.getInstance().getServiceInstance());
        processes.setProcesses(Collections.singletonList(inFront("com.example.other")));
        mScreen.pause().stop();
        // Home while in the new conference brings back the background notification.
        assertTrue(await(() -> service.getLastForegroundNotificationId() == R.id.notification_conf_in_background && !service.isForegroundStopped()));
        processes.setProcesses(Collections.singletonList(inFront(vision.getPackageName())));
        mScreen.start().resume();
        assertTrue(await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return service.isForegroundStopped();
        }));
        // Leaves the conference so the next test starts with none.
        LoginScreens.exit(mScreen.get());
    }

    @Test
    public void n_aGuestComesInThroughTheLinkThatTheModeratorShared() throws Exception {
        // Another device: nothing of the moderator's login is stored there
        AppHost.start(StubServer.hostPort());
        // The second user joins before the guest, so its stream holds the guest's arrival.
        SecondUser paul = SecondUser.join(StubServer.hostPort(), "55667788", "2222", "Paul");
        // The link k_ stored: the guest enters the moderator's conference with no login of its
        // own.
        AppHost.launch(sSharedLink);
        assertTrue(AppHost.next(5000) instanceof DispatcherActivity);
        View name = AppHost.next(5000).findViewById(R.id.common_splash_participantNameLayout);
        // The name field becomes visible only once the dispatcher has read the link.
        assertTrue(AppHost.await(() -> name.getVisibility() == View.VISIBLE, 5000));
        ((TextView) name.findViewById(R.id.partNameTb)).setText("Gina");
        name.findViewById(R.id.login_part_bt).performClick();
        ((LobbyActivity) AppHost.next(10000)).findViewById(R.id.vision_lobby_enter).performClick();
        // Entering from the lobby leads to the conference screen.
        MainActivity screen = (MainActivity) AppHost.next(10000);

        // The guest appears by name in the second user's stream.
        assertNotNull(paul.await("^iUW\\('\\d+','Gina',1,", 5000));
        paul.leave();
        LoginScreens.exit(screen);
    }

    @Test
    public void o_aLinkToAnotherConferenceLeavesTheFirstAndBringsOnlyItsChatAndInvitesWithItsParticipantPin() throws Exception {
        // In 55667788 by a link (participant PIN 2222), with Paul's line unread; 99001122's participants wait for a moderator
        AppHost.start(StubServer.hostPort());
        // One user in the first conference, and a moderator of the second, whose lines the second
        // screen should count.
        SecondUser paul = SecondUser.join(StubServer.hostPort(), "55667788", "2222", "Paul");
        SecondUser mona = SecondUser.joinAsModerator(StubServer.hostPort(), "board.demo", "7777", "Mona");
        MainActivity first = LoginScreens.enterByLink("conference=55667788&pin=2222&name=Vera");
        // My id in the first conference, read from its stream to match my removal later.
        String myFirstId = paul.await("^iUW\\('(\\d+)','Vera',1,", 5000).group(1);
        assertEquals(200, paul.act(1, "Hello from Paul", ""));
        // A single unread line shows as 1 on the first screen's badge.
        assertTrue(await(() -> "1".equals(badge(first))));

        // Entering the second conference by link while the first is still open.
        MainActivity screen = LoginScreens.enterByLink("conference=99001122&pin=3333&name=Vera");
        // 55667788 was left, as its Leave leaves it, and its screen closed
        assertNotNull(paul.await("^rU\\('" + myFirstId + "'\\);", 5000));
        assertTrue(first.isFinishing());
        // Exactly one conference screen remains open.
        assertEquals(1, AppHost.open(MainActivity.class));
        // Neither 55667788's lines, old or new, nor its unread ones come along; 99001122's count once
        assertEquals(200, paul.act(1, "Still there?", ""));
        assertEquals(200, mona.act(1, "Welcome Vera", ""));
        assertTrue(await(() -> "1".equals(badge(screen))));
        assertEquals(200, mona.act(1, "Can you hear me?", ""));
        assertTrue(await(() -> "2".equals(badge(screen))));
        ((ViewGroup) screen.findViewById(R.id.vision_main_chat_button)).findViewById(R.id.vision_button_with_badge_button).performClick();
        assertTrue(await(() -> LoginScreens.shows(screen.findViewById(R.id.vision_chat_window__recycler_list_message), "Can you hear me?")));
        RecyclerView lines = screen.findViewById(R.id.vision_chat_window__recycler_list_message);
        // Exactly two lines, both from the second conference.
        assertEquals(2, lines.getAdapter().getItemCount());
        assertTrue(LoginScreens.shows(lines, "Welcome Vera"));
        paul.leave();
        // Mona makes me a moderator, who may invite
        assertEquals(200, mona.act(5, mona.await("^iUW\\('(\\d+)','Vera',1,", 5000).group(1), "0"));
        // The role change reaches the app, which now lets me invite.
        assertTrue(await(() -> conference().getMyWebUser().isModerator()));

        String link = sharedLink(screen);
        // The P query parameter, parsed by ANWUrlParameters, carries the second conference's
        // participant PIN, not the moderator's.
        assertEquals("3333", new ANWUrlParameters(Uri.parse(link).getQueryParameter("P")).getValue("PIN"));
        // Both users of this test have left before the app exits.
        mona.leave();
        LoginScreens.exit(screen);
    }
}
