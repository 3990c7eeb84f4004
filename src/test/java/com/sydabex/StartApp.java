package com.sydabex;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydabex.login.LoginActivity;
import com.sydabex.testing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/**
 * The app's start, for a person to watch (not a test: surefire runs it only when named), against
 * a running stand-in server. It does the host's part (AppHost) and what the user does: it starts
 * the launcher, with a link when one is given, gives the agreement, types the login when one is
 * given, and follows each activity the app starts, writing each screen as a PNG and its visible
 * texts under target/start/. See the README ("The start").
 *
 *     mvn -B test -Dtest=StartApp -Dserver=HOST:PORT [-Dlink=URL | -Dlogin=REF/PIN/NAME | -Dlogin=WEBLOGIN/PIN] [-Dqualifiers=Q]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    private final File mOut = new File("target/start");
    private int mShots;

    @Test
    public void start() throws Exception {
        String server = System.getProperty("server");
        assertNotNull("-Dserver=HOST:PORT, as stubs/server/run.sh prints it", server);
        String login = System.getProperty("login");
        mOut.mkdirs();
        // Another device, e.g. a tablet: -Dqualifiers=sw800dp-w1280dp-h800dp-land
        if (System.getProperty("qualifiers") != null) RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        for (File old : mOut.listFiles()) old.delete();

        AppHost.start(server);
        Activity screen = AppHost.launch(System.getProperty("link"));
        shoot(screen);
        // The agreement, when asked for
        for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (d.isShowing() && d.findViewById(R.id.messageOkButton) != null) d.findViewById(R.id.messageOkButton).performClick();
        }

        // Each activity the app starts, until it starts none for 15 s
        for (Activity next; (next = AppHost.next(15000)) != null; ) {
            if (next.isFinishing()) continue; // no screen of its own: the dispatcher
            screen = next;
            shoot(screen);
            if (screen instanceof LoginActivity && login != null) {
                type((LoginActivity) screen, login.split("/"));
                shoot(screen);
                screen.findViewById(login.split("/").length == 3 ? R.id.login_part_bt : R.id.login_mod_bt).performClick();
                login = null;
            }
        }
        shoot(screen);
        System.out.println("StartApp: " + mShots + " screens in " + mOut.getAbsolutePath());
    }

    /** A participant's REF/PIN/NAME or a moderator's WEBLOGIN/PIN, typed in its tab. */
    private void type(LoginActivity login, String[] fields) throws Exception {
        boolean participant = fields.length == 3;
        login.findViewById(participant ? R.id.participant_bt : R.id.moderator_bt).performClick();
        if (participant) {
            ((TextView) login.findViewById(R.id.partLoginTb)).setText(fields[0]);
            ((TextView) login.findViewById(R.id.partPasswordTb)).setText(fields[1]);
            ((TextView) login.findViewById(R.id.partNameTb)).setText(fields[2]);
        } else {
            ((TextView) login.findViewById(R.id.modLoginTb)).setText(fields[0]);
            ((TextView) login.findViewById(R.id.modPasswordTb)).setText(fields[1]);
        }
        AppHost.await(() -> false, 1500);
    }

    /** The activity's window and the dialogs it shows over it: a PNG and the texts on screen. */
    private void shoot(Activity activity) throws Exception {
        AppHost.await(() -> false, 500);
        View root = activity.getWindow().getDecorView();
        List<View> windows = new ArrayList<>();
        windows.add(root);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getOwnerActivity() == activity) windows.add(d.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        StringBuilder texts = new StringBuilder();
        for (View window : windows) {
            window.draw(canvas);
            texts(window, texts);
        }
        String name = String.format("%02d-%s", ++mShots, activity.getClass().getSimpleName());
        try (OutputStream out = new FileOutputStream(new File(mOut, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(mOut, name + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("StartApp: " + name + "\n" + texts);
    }

    private static void texts(View view, StringBuilder into) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
    }
}
