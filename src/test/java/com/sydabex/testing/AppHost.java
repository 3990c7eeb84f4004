package com.sydabex.testing;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.sydabex.activities.FirstMessageActivity;
import com.sydabex.common.controllers.SharedPreferencesController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app and no more, under Robolectric: the device online and its battery
 * full, the permissions the user grants, the app's three services bindable, and each activity the
 * app starts created in turn, and destroyed once it finished. The app's server settings point at
 * the stand-in server (or at any host:port given), through the preferences the settings screen
 * writes.
 */
public final class AppHost {

    /** The activities created here, until they finish and are destroyed. */
    private static final List<ActivityController<? extends Activity>> sActivities = new ArrayList<>();

    private AppHost() {
    }

    public static void start(String serverHostPort) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CALENDAR);
        // An installed app is signed: the dispatcher logs its certificates.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        SharedPreferencesController.getInstance().setServerUrl(app, serverHostPort);
        SharedPreferencesController.getInstance().setMWPServerUrl(app, serverHostPort);

        com.sydabex.common.service.MainService common = Robolectric.buildService(com.sydabex.common.service.MainService.class).create().get();
        bindable(app, com.sydabex.common.service.MainService.class, common.onBind(null));
        com.sydabex.anywhere.service.MainService anywhere = Robolectric.buildService(com.sydabex.anywhere.service.MainService.class).create().get();
        bindable(app, com.sydabex.anywhere.service.MainService.class, anywhere.onBind(null));
        com.sydabex.vision.service.MainService vision = Robolectric.buildService(com.sydabex.vision.service.MainService.class).create().get();
        // Its first command runs on the main thread, as when Android creates it to bind it.
        vision.execute(com.sydabex.vision.service.MainServiceCommands.START_SERVICE);
        bindable(app, com.sydabex.vision.service.MainService.class, vision.onBind(null));
    }

    private static void bindable(Application app, Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    /** The launcher's start, as from the home screen; a link, when given, as its "uri" extra. */
    public static Activity launch(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, FirstMessageActivity.class);
        if (link != null) intent.putExtra("uri", link);
        return shown(Robolectric.buildActivity(FirstMessageActivity.class, intent));
    }

    /** The next activity the app started, created and shown; null when it started none in time. */
    public static Activity next(long ms) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        if (!await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, ms)) return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        if ((started[0].getFlags() & clearTask) == clearTask) {
            for (ActivityController<? extends Activity> controller : sActivities) controller.get().finish();
        }
        // A single-task screen that is open comes back, and those above it finish
        if (app.getPackageManager().getActivityInfo(started[0].getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (int i = 0; i < sActivities.size(); i++) {
                ActivityController<? extends Activity> controller = sActivities.get(i);
                if (controller.get().getClass() != type || controller.get().isFinishing()) continue;
                for (ActivityController<? extends Activity> above : sActivities.subList(i + 1, sActivities.size())) above.get().finish();
                controller.newIntent(started[0]);
                shadowOf(Looper.getMainLooper()).idle();
                return controller.get();
            }
        }
        Activity activity = shown(Robolectric.buildActivity(type, started[0]));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Activity shown(ActivityController<? extends Activity> controller) {
        sActivities.add(controller);
        return controller.setup().get();
    }

    /** How many screens of this type are open (created and not finishing). */
    public static int open(Class<? extends Activity> type) {
        int count = 0;
        for (ActivityController<? extends Activity> controller : sActivities) {
            if (controller.get().getClass() == type && !controller.get().isFinishing()) count++;
        }
        return count;
    }

    /**
     * Runs the main looper until the condition holds, in short steps whose time passes on its
     * clock too (the app's delayed tasks come due as on a device); false after ms.
     */
    public static boolean await(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            // Android has destroyed a finished screen before the user can act on the next one
            destroyFinished();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            destroyFinished();
            if (Boolean.TRUE.equals(condition.call())) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** A finished activity is destroyed, as Android does. */
    private static void destroyFinished() {
        for (Iterator<ActivityController<? extends Activity>> i = sActivities.iterator(); i.hasNext(); ) {
            ActivityController<? extends Activity> controller = i.next();
            if (controller.get().isFinishing()) {
                i.remove();
                controller.close();
            }
        }
    }
}
