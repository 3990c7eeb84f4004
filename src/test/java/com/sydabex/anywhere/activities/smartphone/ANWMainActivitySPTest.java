/*
 * Tests the phone conference screen, test after test in name order, with earlier tests leaving
 * state for later ones. screen() joins the conference through AnywhereApp.join only once, keeping
 * the returned second user in the static sPaul, and builds a fresh activity for every test;
 * closeScreen tears it down afterwards unless the test already did. Helpers read participant rows,
 * play touch gestures, check the popup an intent starts, and build PNG frames for sPaul to post.
 * Later tests depend on earlier ones: the rename in e_ is expected by later regexes, the
 * call-me-back placed in d_ is expected by h_, h_ makes sPaul leave, and i_ logs in to another
 * conference before opening the screen.
 */
package com.sydabex.anywhere.activities.smartphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.ANWPopupActivity;
import com.sydabex.anywhere.activities.ANWShareView;
import com.sydabex.anywhere.activities.ANWShareViewLayout;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.AnywhereConnectionController;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWIPCall;
import com.sydabex.anywhere.models.ANWMessage;
import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.testing.AnywhereApp;
import com.sydabex.testing.SecondUser;
import com.sydabex.testing.StubServer;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone conference screen in the anywhere conference of the stand-in server, with its chat,
 * its view of the shared content and its dialogs, test after test in name order (the app's
 * controllers are singletons: the conference joined stays joined), with Paul acting through the
 * server's HTTP API.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "w360dp-h640dp")
public class ANWMainActivitySPTest {

    /**
     * Static because JUnit makes a new instance of this class for each test; it is null only until
     * the first screen() call, which joins once.
     */
    private static SecondUser sPaul;
    /**
     * Controller of the screen built by the current test, used by closeScreen to drive the
     * remaining lifecycle steps.
     */
    private ActivityController<ANWMainActivitySP> mScreen;

    /** The screen, as the shell opens it once the login connected (the login once). */
    private ANWMainActivitySP screen() throws Exception {
        // Only the first test joins the conference; later tests reuse the same second user and the
        // app's already-joined singletons.
        if (sPaul == null) {
            sPaul = AnywhereApp.join();
        }
        // setup() runs create, start and resume and makes the screen visible, as the shell would.
        mScreen = Robolectric.buildActivity(ANWMainActivitySP.class).setup();
        return mScreen.get();
    }

    @After
    public void closeScreen() {
        // A test that finished the screen itself has already destroyed it; the isDestroyed check
        // avoids driving the lifecycle a second time.
        if (mScreen != null && !mScreen.get().isDestroyed()) mScreen.pause().stop().destroy();
    }

    private static ANWConference conference() {
        return ANWConference.getInstance();
    }

    /**
     * Builds each row with getView and a null convertView, so it covers every adapter item,
     * including rows scrolled off screen, unlike shownRows.
     */
    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.participant_row_name)).getText().toString());
        }
        return names;
    }

    /** The names of the rows on screen, with a '*' where the row shows its actions. */
    private static List<String> shownRows(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads only the child views currently laid out, in on-screen order starting at the first
        // visible position.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The star marks a row whose back view, which holds the row's actions, is visible.
            names.add(((TextView) row.findViewById(R.id.participant_row_name)).getText() + (row.findViewById(R.id.back).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return names;
    }

    /** A finger on the screen, as the device delivers it: down on this view at 20, fromY, then dy pixels down, then up. */
    private static void finger(Activity screen, View on, float fromY, float dy) {
        // Touch events are dispatched in window coordinates, so the view's offset in the window is
        // added to every x and y; x stays 20 px in from the view's left edge.
        int[] at = new int[2];
        on.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + fromY, 0));
        // Ten moves 10 ms apart, each covering a tenth of dy: for dy of -250, each step moves 25
        // px up. With dy of 0 the finger stays put, which makes a tap.
        for (int i = 1; i <= 10; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, at[0] + 20, at[1] + fromY + dy * i / 10, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, at[0] + 20, at[1] + fromY + dy, 0));
        // One second of main-looper time runs delayed work the gesture posted, such as scroll
        // settling, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ActivityController<ANWPopupActivity> popup(Intent started, int dialogId) {
        assertEquals(ANWPopupActivity.class.getName(), started.getComponent().getClassName());
        // The dialog to show travels as an int extra; getIntExtra defaults to 0 if it is missing,
        // so a missing extra fails this check.
        assertEquals(dialogId, started.getIntExtra("EDI", 0));
        ActivityController<ANWPopupActivity> popup = Robolectric.buildActivity(ANWPopupActivity.class, started).setup();
        // The popup must make the requested dialog's view visible.
        assertEquals(View.VISIBLE, popup.get().findViewById(dialogId).getVisibility());
        return popup;
    }

    /** The bitmap an image view shows; null while it shows none. */
    private static Bitmap bitmapOf(ImageView view) {
        // Any drawable that is not a BitmapDrawable, and a null drawable, both give null.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /**
     * A blank RGB image of the given size, PNG-encoded and then Base64-encoded, so the app's
     * decoded bitmap can be checked by its width and height.
     */
    private static String png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void a_theScreenListsTheConferencesParticipants() throws Exception {
        ANWMainActivitySP screen = screen();
        // The w360dp-h640dp qualifier makes the app treat this device as a phone.
        assertFalse(com.sydabex.common.service.MainService.isTablet);
        ListView list = (ListView) screen.findViewById(R.id.participant_list);
        assertTrue(AnywhereApp.await(() -> rowNames(list).containsAll(List.of("Mia (you)", "Alice Martin", "Bruno Costa", "Paul"))));
        // The app's own row comes first in the adapter.
        assertEquals("Mia (you)", rowNames(list).get(0));

        // A tap on Paul's row in the list shows its actions, and they stay: a moderator may disconnect him
        int paul = rowNames(list).indexOf("Paul");
        // Children are numbered from the first visible row, so the adapter position is offset: at
        // adapter position 3 with first visible position 0, the row is child 3.
        View row = list.getChildAt(paul - list.getFirstVisiblePosition());
        // A tap 4 px below the row's top edge, with no vertical movement.
        finger(screen, row, 4, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.back).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.swipe_disconnect).getVisibility());

        // Nora joins, sorted before Paul: no row on screen shows actions; scrolled down, his still does
        SecondUser nora = SecondUser.join(StubServer.hostPort(), "11223344", "1111", "Nora");
        assertTrue(AnywhereApp.await(() -> {
            // Each poll first runs 20 ms of main-looper time so the list redraws before its
            // children are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return String.join(",", shownRows(list)).contains("Nora");
        }));
        // The four rows on screen after the join; none has a star, even though Paul's actions were
        // shown before.
        assertEquals(List.of("Mia (you)", "Bruno Costa", "Alice Martin", "Nora"), shownRows(list));
        // The finger starts 10 px above the list's bottom and moves 250 px up, which scrolls the
        // list down to the rows below.
        finger(screen, list, list.getHeight() - 10, -250);
        List<String> rows = shownRows(list);
        assertEquals("Paul*", rows.get(rows.size() - 1));
        // Exactly one row shows its actions, so the recycled rows did not carry the star over to
        // another participant.
        assertEquals(1, rows.stream().filter(r -> r.endsWith("*")).count());
        // A second tap on his row, through the list, hides them
        finger(screen, list.getChildAt(rows.size() - 1), 4, 0);
        assertFalse(shownRows(list).contains("Paul*"));
        nora.leave();
    }

    @Test
    public void b_aChatLineTypedAndSentReachesTheServerAndShows() throws Exception {
        ANWMainActivitySP screen = screen();
        ListView chats = (ListView) screen.findViewById(R.id.chat_list);
        // Chat row 0 is opened; the empty user extra asserted below marks the chat as public
        // rather than private.
        chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ANWChatActivitySP.class.getName(), started.getComponent().getClassName());
        assertEquals("", started.getStringExtra(ANWChatActivitySP.EXTRA_USER_CHAT));

        ActivityController<ANWChatActivitySP> chat = Robolectric.buildActivity(ANWChatActivitySP.class, started).setup();
        ((EditText) chat.get().findViewById(R.id.chat_panel_edit_message)).setText("Hello from the phone");
        chat.get().findViewById(R.id.chat_panel_send_button).performClick();

        // The null after the sender's name stands where the f_ test expects the recipient's id, so
        // this line was sent to the whole conference.
        assertNotNull(sPaul.await("^naC\\('" + conference().getMyWebUserId() + "', 'Mia', null, null, 'Hello from the phone', ", 5000));
        ListView lines = (ListView) chat.get().findViewById(R.id.chat_message_list);
        // The chat's own list must also show the sent line, polled until it appears.
        assertTrue(AnywhereApp.await(() -> {
            for (int i = 0; i < lines.getAdapter().getCount(); i++) {
                if ("Hello from the phone".equals(((ANWMessage) lines.getAdapter().getItem(i)).getMessage())) return true;
            }
            return false;
        }));
        // The chat activity is not tracked by mScreen, so it is torn down here.
        chat.pause().stop().destroy();
    }

    @Test
    public void c_theSharedScreenShowsThePostedFrame() throws Exception {
        ANWMainActivitySP screen = screen();
        // Group 1 is the server's id for Paul, taken from his join line in his own stream.
        String paulId = sPaul.await("^iU\\('(\\d+)','Paul',", 5000).group(1);
        // The promotion goes through the app's controller; waiting for isPresenter shows the
        // server's answer reached the conference model before Paul shares.
        ANWController.getInstance().sendAction_userControlsPromote(paulId, true);
        assertTrue(AnywhereApp.await(() -> conference().getUserById(paulId).isPresenter()));

        // The floating sharing button opens the separate sharing screen, which is built from the
        // started intent.
        screen.findViewById(R.id.floating_sharing).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ANWAppShareActivitySP.class.getName(), started.getComponent().getClassName());
        ActivityController<ANWAppShareActivitySP> sharing = Robolectric.buildActivity(ANWAppShareActivitySP.class, started).setup();

        // Paul shares a frame of his screen in the old (tile) mode
        assertEquals(200, sPaul.act(29, png(32, 24), "old"));
        ANWShareViewLayout layout = (ANWShareViewLayout) sharing.get().findViewById(R.id.main_tb_slide);
        ANWShareView shared = null;
        // If the layout holds several share views, the last one found is used.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ANWShareView) shared = (ANWShareView) layout.getChildAt(i);
        }
        final ANWShareView view = shared;
        // The mode and the bitmap's 32 px width are polled together, since the frame arrives
        // asynchronously.
        assertTrue(AnywhereApp.await(() -> view.getShareMode() == ANWShareView.ShareMode.APPSHARE && bitmapOf(view) != null && bitmapOf(view).getWidth() == 32));
        assertEquals(24, bitmapOf(view).getHeight());

        // Action 30 is answered with 200, after which the view is expected to return to slide
        // mode.
        assertEquals(200, sPaul.act(30));
        assertTrue(AnywhereApp.await(() -> view.getShareMode() == ANWShareView.ShareMode.SLIDE));
        sharing.pause().stop().destroy();
    }

    @Test
    public void d_thePopupOfTheMenuCallsMeBack() throws Exception {
        ANWMainActivitySP screen = screen();
        // The dial item of the top bar must start the popup that shows the audio-conference
        // dialog.
        shadowOf(screen).clickMenuItem(R.id.top_bar_item_dial);
        ActivityController<ANWPopupActivity> popup = popup(shadowOf(screen).getNextStartedActivity(), R.id.dialog_reach_audio_conf);

        ((EditText) popup.get().findViewById(R.id.popup_phone)).setText("0698765432");
        popup.get().findViewById(R.id.popup_call_me).performClick();

        // The server calls me back: my phone rings in the conference
        assertNotNull(sPaul.await("^iU\\('\\d+','[^']*',\\d,false,\\d,'[^']*0698765432',", 5000));
        // The popup closes itself once the call is requested.
        assertTrue(popup.get().isFinishing());
        // A static field, so it can still be read after the popup has finished.
        assertEquals("FR", ANWPopupActivity.lastCalledCountryCode);
    }

    @Test
    public void e_aModeratorRenamesAParticipantFromItsRow() throws Exception {
        ANWMainActivitySP screen = screen();
        ListView list = (ListView) screen.findViewById(R.id.participant_list);
        assertTrue(AnywhereApp.await(() -> rowNames(list).contains("Paul")));
        int paul = rowNames(list).indexOf("Paul");
        View row = list.getAdapter().getView(paul, null, list);
        // The item click and the rename button both act on the same row view that getView built.
        list.performItemClick(row, paul, 0);
        row.findViewById(R.id.swipe_rename).performClick();
        ActivityController<ANWPopupActivity> popup = popup(shadowOf(screen).getNextStartedActivity(), R.id.dialog_update_username);
        EditText name = (EditText) popup.get().findViewById(R.id.popup_username);
        // The rename dialog opens with the participant's current name filled in.
        assertEquals("Paul", name.getText().toString());

        name.setText("Paul Renard");
        popup.get().findViewById(R.id.popup_ok).performClick();

        // The new name reaches the server and comes back in a join line of sPaul's stream.
        assertNotNull(sPaul.await("^iU\\('\\d+','Paul Renard',", 5000));
        // The list shows the new name and no longer the old one, polled together.
        assertTrue(AnywhereApp.await(() -> rowNames(list).contains("Paul Renard") && !rowNames(list).contains("Paul")));
    }

    @Test
    public void e_aWebUserCalledBackKeepsChatAndPromoteOnHisRow() throws Exception {
        ANWMainActivitySP screen = screen();
        // Paul has the server call him back; he answers
        assertEquals(200, sPaul.act(38, "0611223344", ""));
        assertNotNull(sPaul.await("^iU\\('\\d+','Paul Renard',\\d,\\w+,\\d,'0611223344',3,", 5000));
        ListView list = (ListView) screen.findViewById(R.id.participant_list);
        // His one row shows his phone
        assertTrue(AnywhereApp.await(() -> Collections.frequency(rowNames(list), "Paul Renard") == 1 && ((TextView) list.getAdapter()
                .getView(rowNames(list).indexOf("Paul Renard"), null, list).findViewById(R.id.participant_row_phone)).getText().toString().startsWith("0611223344")));

        // His row's actions, as a tap shows them, still offer the chat and the promotion
        int paul = rowNames(list).indexOf("Paul Renard");
        // As in the a_ test, the on-screen child is found by offsetting from the first visible
        // position.
        View row = list.getChildAt(paul - list.getFirstVisiblePosition());
        list.performItemClick(row, paul, 0);
        // Idling lets the row finish showing its actions before the two buttons are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.swipe_chat).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.swipe_promote).getVisibility());
    }

    @Test
    public void f_aPrivateChatWithAChosenParticipantReachesOnlyThem() throws Exception {
        ANWMainActivitySP screen = screen();
        String paulId = sPaul.await("^iU\\('(\\d+)','Paul Renard',", 5000).group(1);
        // The button opens a PopupMenu; the shadow keeps the latest one so the test can inspect
        // it.
        screen.findViewById(R.id.newchat).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(R.id.chat_to_someone).isVisible());
        // The click is delivered through the screen's own onMenuItemClick method with the menu's
        // real item.
        screen.onMenuItemClick(menu.getMenu().findItem(R.id.chat_to_someone));

        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // The dialog id doubles as the request code, which is how the screen tells this result
        // apart from others.
        assertEquals(R.id.dialog_open_private_chat, asked.requestCode);
        ActivityController<ANWPopupActivity> popup = popup(asked.intent, R.id.dialog_open_private_chat);
        ListView participants = (ListView) popup.get().findViewById(R.id.popup_participants);
        int paul = rowNames(participants).indexOf("Paul Renard");
        // Tapping Paul's row in the popup sets the result intent that is returned next.
        participants.performItemClick(participants.getAdapter().getView(paul, null, participants), paul, 0);
        // Robolectric does not deliver results itself, so the popup's result goes back to the
        // screen by hand.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(popup.get()).getResultIntent());
        // Idling lets the screen handle the result and start the private chat before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ANWChatActivitySP.class.getName(), started.getComponent().getClassName());
        // The chat is opened for his id, not with the empty id of the public chat.
        assertEquals(paulId, started.getStringExtra(ANWChatActivitySP.EXTRA_USER_CHAT));
        ActivityController<ANWChatActivitySP> chat = Robolectric.buildActivity(ANWChatActivitySP.class, started).setup();
        ((EditText) chat.get().findViewById(R.id.chat_panel_edit_message)).setText("Just for you");
        chat.get().findViewById(R.id.chat_panel_send_button).performClick();

        // His id stands in the recipient field where the public line of b_ had null.
        assertNotNull(sPaul.await("^naC\\('" + conference().getMyWebUserId() + "', 'Mia', '" + paulId + "', null, 'Just for you', ", 5000));
        chat.pause().stop().destroy();
    }

    @Test
    public void h_leavingFromTheMenuClosesTheScreenAndHangsUpMyCallMeBack() throws Exception {
        ANWMainActivitySP screen = screen();
        // Read before leaving, since it is needed for the regex after the disconnect.
        String myId = conference().getMyWebUserId();
        // I am in the audio by the call-me-back of d_
        assertTrue(AnywhereApp.await(() -> conference().getMyAudioUser() != null && conference().getMyAudioUser().getCallType() == User.CALL_TYPE_CALL_IN_PROGRESS));
        String myAudioId = conference().getMyAudioUserId();
        // The phone leg has its own audio user id, separate from the web user id.
        assertNotEquals(myId, myAudioId);
        // A slow server: the hang-up is still under way when the stream stops
        StubServer.slowActions(1000);
        shadowOf(screen).clickMenuItem(R.id.top_bar_item_disconnect);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(R.id.dialog_confirm_exit, asked.requestCode);
        ActivityController<ANWPopupActivity> popup = popup(asked.intent, R.id.dialog_confirm_exit);
        popup.get().findViewById(R.id.popup_exit_leave).performClick();
        // Choosing leave in the popup sets RESULT_OK before anything is handed back to the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(popup.get()).getResultCode());

        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(popup.get()).getResultIntent());

        // The web user is removed first.
        assertNotNull(sPaul.await("^rU\\('" + myId + "'\\);", 5000));
        // The screen closes only once the connection is down; both are polled together.
        assertTrue(AnywhereApp.await(() -> screen.isFinishing() && !AnywhereConnectionController.getInstance().isConnected()));
        // My phone left with me
        assertNotNull(sPaul.await("^rU\\('" + myAudioId + "'\\);", 5000));
        StubServer.slowActions(0);
        // sPaul leaves, but the field stays set, so the later screen() calls do not join again.
        sPaul.leave();
    }

    @Test
    public void i_inAnAutoVoipConferenceMyVoipCallJoinsItsAudio() throws Exception {
        // The app's service threads busy until the screen is up: my role comes after it opened
        List<Looper> busy = new ArrayList<>();
        // Collects every looper whose thread is named MainServiceThread.
        for (Looper l : ShadowLooper.getAllLoopers()) if ("MainServiceThread".equals(l.getThread().getName())) busy.add(l);
        // A paused looper queues its messages instead of running them, so the service's work waits
        // until the screen exists.
        busy.forEach(ShadowLooper::pauseLooper);
        AnywhereApp.login("voip.demo", "7777");
        // The login happens before the screen is built, and its queued service work runs only
        // after the unpause below.
        ANWMainActivitySP screen = screen();
        // Unpausing runs the queued work in order, after the screen has opened.
        busy.forEach(ShadowLooper::unPauseLooper);
        // The chat list gains the public chat with my role
        ListView chats = (ListView) screen.findViewById(R.id.chat_list);
        // The first row of the chat list must be the public chat, using the app's own string for
        // it.
        assertTrue(AnywhereApp.await(() -> chats.getAdapter().getCount() > 0 && screen.getString(R.string.chat_list_public_chat)
                .equals(((TextView) chats.getAdapter().getView(0, null, chats).findViewById(R.id.chat_row_text)).getText().toString())));
        // A second login: the screen opens with my name over the conference's title
        assertTrue(AnywhereApp.await(() -> "Mia".equals(String.valueOf(screen.getActionBar().getTitle()))));
        assertEquals("Anywhere VoIP call", String.valueOf(screen.getActionBar().getSubtitle()));
        // The VoIP call must reach CONNECTED before the audio user is checked.
        assertTrue(AnywhereApp.await(() -> ANWIPCall.getInstance().GetVoipCallState() == ANWIPCall.VoIPCallState.CONNECTED));
        // I am in the conference's audio by VoIP, while the call lasts: my audio user
        assertTrue(AnywhereApp.await(() -> conference().getMyAudioUser() != null && "VoIP".equals(conference().getMyAudioUser().getPhone())
                && conference().getMyAudioUser().getCallType() == User.CALL_TYPE_CALL_IN_PROGRESS));
    }

    /** The host's part: the app's process, as the activity manager lists it. */
    private static void appProcess(Context service, int importance) {
        // A process entry carrying the app's package name and this process's pid; only its
        // importance changes between calls.
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(service.getPackageName(), Process.myPid(),
                new String[] {service.getPackageName()});
        app.importance = importance;
        // The activity manager then reports only this one process, so the app reads its importance
        // from it.
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(app));
    }

    @Test
    public void j_inTheBackgroundTheNotificationsDisconnectLeaves() throws Exception {
        MainService service = MainServiceController.getInstance().getServiceInstance();
        // While the app is in the foreground, no foreground notification is expected.
        appProcess(service, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        ANWMainActivitySP screen = screen();
        // Its loop looks each second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Moving the process to cached puts the app in the background.
        appProcess(service, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

        assertTrue(AnywhereApp.await(() -> {
            // Each poll advances the main looper by one second, so the service's check runs
            // between polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shadowOf(service).getLastForegroundNotification() != null;
        }));
        Notification.Action[] buttons = shadowOf(service).getLastForegroundNotification().actions;
        // The notification carries exactly these three actions in this order; index 2 is the
        // disconnect.
        assertEquals(List.of("Mute", "Speaker", "Disconnect"), List.of(buttons[0].title.toString(), buttons[1].title.toString(), buttons[2].title.toString()));
        // The pending intent's saved intent is delivered straight to onStartCommand with start id
        // 1, as the system would when the button is pressed.
        Intent disconnect = shadowOf(buttons[2].actionIntent).getSavedIntent();
        service.onStartCommand(disconnect, 0, 1);
        assertTrue(AnywhereApp.await(() -> screen.isFinishing() && !AnywhereConnectionController.getInstance().isConnected()));
        // The VoIP call ends as well as the connection.
        assertEquals(ANWIPCall.VoIPCallState.DISCONNECTED, ANWIPCall.getInstance().GetVoipCallState());
    }
}
