/*
 * Drives the app's first screens as a user would, by clicking views and menu items, and hands back
 * each screen that results. Every step goes through AppHost: launch starts the launcher, next
 * creates the activity the app started, and await runs the main looper until a condition holds.
 * Each helper therefore needs AppHost.start to have run first. The helpers assert as they go, so a
 * test fails at the step whose screen never appeared.
 */
package com.sydabex.login;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydabex.R;
import com.sydabex.activities.DispatcherActivity;
import com.sydabex.activities.FirstMessageActivity;
import com.sydabex.activities.SplashScreenActivity;
import com.sydabex.activities.components.AppMessageDialogFragment;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.components.SmoothCheckBoxWithText;
import com.sydabex.settings.SettingsActivity;
import com.sydabex.settings.SettingsFragment;
import com.sydabex.testing.AppHost;
import com.sydabex.testing.StubServer;
import com.sydabex.vision.activities.fragments.dialogs.ExitConferenceDialogFragment;
import com.sydabex.vision.main.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the user does on the first screens: the agreement, the login form.
 */
public final class LoginScreens {

    private LoginScreens() {
    }

    /** The popup an activity shows, once it shows. */
    static View popup(FragmentActivity activity) throws Exception {
        // One-slot array, because the lambda cannot assign a local variable. The fragment it finds
        // is kept here and returned after the wait.
        AppMessageDialogFragment[] popup = new AppMessageDialogFragment[1];
        // Both conditions must hold: a fragment found under the tag "fragment_popup" may not have
        // created its view yet. The wait lasts up to 5 s.
        assertTrue("a popup", AppHost.await(() -> (popup[0] = (AppMessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_popup")) != null
                && popup[0].getView() != null, 5000));
        return popup[0].getView();
    }

    static String text(View root, int id) {
        // Throws ClassCastException when the view with that id is not a TextView, and
        // NullPointerException when root has no such view.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether a text view under root shows this text. */
    public static boolean shows(View root, String text) {
        // Compares the whole text, not a substring. A TextView ends the search on its branch.
        if (root instanceof TextView) return text.equals(((TextView) root).getText().toString());
        // Depth-first over every descendant, returning true at the first match.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The login screen, through the launcher once the agreement is given. */
    public static LoginActivity loginScreen() throws Exception {
        // Starts the launcher with no link. It expects the dispatcher to come next with no
        // agreement popup, so the agreement must already be stored (agreeAndLogin gives it).
        AppHost.launch(null);
        assertTrue(AppHost.next(5000) instanceof DispatcherActivity);
        Activity login = AppHost.next(5000);
        assertTrue(login instanceof LoginActivity);
        return (LoginActivity) login;
    }

    /**
     * The login runs asynchronously, so the caller reads the resulting screen with AppHost.next.
     */
    public static void typeParticipantLogin(LoginActivity login, String name, String ref, String pin) {
        ((TextView) login.findViewById(R.id.partNameTb)).setText(name);
        ((TextView) login.findViewById(R.id.partLoginTb)).setText(ref);
        ((TextView) login.findViewById(R.id.partPasswordTb)).setText(pin);
        login.findViewById(R.id.login_part_bt).performClick();
    }

    public static void typeModeratorLogin(LoginActivity login, String webLogin, String pin, boolean remember) {
        // The moderator button is clicked before the moderator fields are filled. The remember box
        // decides whether the login is kept for the next start.
        login.findViewById(R.id.moderator_bt).performClick();
        ((TextView) login.findViewById(R.id.modLoginTb)).setText(webLogin);
        ((TextView) login.findViewById(R.id.modPasswordTb)).setText(pin);
        ((SmoothCheckBoxWithText) login.findViewById(R.id.rememberModCb)).setChecked(remember);
        login.findViewById(R.id.login_mod_bt).performClick();
    }

    /** A checkbox of the settings screen ticked, as the user does from the login screen's menu. */
    static void tickSetting(LoginActivity login, String key) throws Exception {
        // Opens settings from the login menu. The cast fails if the next started activity is not
        // SettingsActivity.
        shadowOf(login).clickMenuItem(R.id.itemLogin1);
        SettingsActivity settings = (SettingsActivity) AppHost.next(5000);
        // The settings fragment sits in the content frame. A click toggles the checkbox, so a
        // setting that is already ticked would end up unticked.
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) fragment.findPreference(key)).performClick();
        // AppHost destroys the finished settings screen at its next await, which puts the login
        // screen in front again.
        settings.finish();
    }

    /** Back in the lobby: the conference is left. */
    public static void leave(Activity lobby) throws Exception {
        // Back from the lobby disconnects. The wait of up to 10 s lets the next step start
        // disconnected.
        lobby.onBackPressed();
        assertTrue("left", AppHost.await(() -> !ConnectionController.getInstance().isConnected(), 10000));
    }

    /** The conference screen, entered from the lobby that this conference link opened. */
    public static MainActivity enterByLink(String query) throws Exception {
        // The link goes in as the launcher's uri extra, built from the server's host and port and
        // the query exactly as given.
        AppHost.launch("https://" + StubServer.hostPort() + "/?" + query);
        assertTrue(AppHost.next(5000) instanceof DispatcherActivity);
        assertTrue(AppHost.next(5000) instanceof SplashScreenActivity);
        // The lobby is the third screen started, and its enter button starts the conference
        // screen. That screen is cast unchecked, so any other screen throws.
        AppHost.next(10000).findViewById(R.id.vision_lobby_enter).performClick();
        return (MainActivity) AppHost.next(10000);
    }

    /** The conference left from the conference screen's top bar, as a user leaves it. */
    public static void exit(MainActivity screen) throws Exception {
        // Exit only opens a confirmation dialog. The code waits for the dialog and its view, then
        // clicks its second button to leave.
        screen.findViewById(R.id.vision_mainview_exit).performClick();
        assertTrue(AppHost.await(() -> screen.getDialog(ExitConferenceDialogFragment.class) != null
                && screen.getDialog(ExitConferenceDialogFragment.class).getView() != null, 5000));
        screen.getDialog(ExitConferenceDialogFragment.class).getView().findViewById(R.id.vision_dialog_button2).performClick();
        // Up to 10 s for the disconnect.
        assertTrue("left", AppHost.await(() -> !ConnectionController.getInstance().isConnected(), 10000));
    }

    /** The agreement given on the launcher's first screen; the login screen that follows. */
    public static LoginActivity agreeAndLogin() throws Exception {
        // The cast holds because launch always builds FirstMessageActivity. OK on the agreement
        // popup is what lets loginScreen later go straight to the dispatcher.
        FirstMessageActivity first = (FirstMessageActivity) AppHost.launch(null);
        popup(first).findViewById(R.id.messageOkButton).performClick();
        assertTrue(AppHost.next(5000) instanceof DispatcherActivity);
        Activity login = AppHost.next(5000);
        assertTrue(login instanceof LoginActivity);
        return (LoginActivity) login;
    }
}
