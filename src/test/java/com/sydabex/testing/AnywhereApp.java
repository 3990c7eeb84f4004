package com.sydabex.testing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sydabex.anywhere.controllers.AnywhereConnectionController;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.tools.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app joined to the anywhere conference of the stand-in server, as the shell does it before it
 * opens a conference screen: the device online, the settings on the server, the services bound,
 * the login of Mia (moderator), and Paul (participant) logged in as a second user.
 */
public final class AnywhereApp {

    private static final List<InternalMessage> sBusEvents = new CopyOnWriteArrayList<>();

    /** The login screen's part: it hears the common event bus. */
    public static class LoginScreen {
        @Subscribe
        public void onEventReceived(InternalEvent event) {
            sBusEvents.add(event.getType());
        }
    }

    /** Polls the condition, idling the main looper, for at most 10 s. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Logs Mia in, once Paul is in; answers Paul. */
    public static SecondUser join() throws Exception {
        String host = StubServer.hostPort();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SharedPreferencesController.getInstance().setServerUrl(app, host);
        SharedPreferencesController.getInstance().setMWPServerUrl(app, host);

        MainService anywhere = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MainService.class),
                new ComponentName(app, MainService.class), anywhere.onBind(null));
        final com.sydabex.common.service.MainServiceController common = com.sydabex.common.service.MainServiceController.getInstance();
        com.sydabex.common.service.MainService service = Robolectric.buildService(com.sydabex.common.service.MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, com.sydabex.common.service.MainService.class),
                new ComponentName(app, com.sydabex.common.service.MainService.class), service.onBind(null));
        common.initController(app, new Utils.Callback() {
            @Override
            public void execute(Object response) {
            }

            @Override
            public void failed(Object response, Throwable error) {
            }
        });
        if (!await(() -> common.getServiceInstance() != null)) throw new AssertionError("common service");
        AnywhereConnectionController.getInstance().setContext(common.getServiceInstance());
        common.getServiceInstance().registerToBusEvent(AnywhereConnectionController.getInstance());
        EventBus.getDefault().register(new LoginScreen());

        SecondUser paul = SecondUser.join(host, "11223344", "1111", "Paul");
        if (paul.await("^iU\\('(\\d+)','Paul',", 5000) == null) throw new AssertionError("Paul");
        login("anywhere.demo", "9999");
        return paul;
    }

    /** Mia logs in as moderator of the conference of this web login (again after join and a leave). */
    public static void login(String webLogin, String pin) throws Exception {
        sBusEvents.clear();
        ConnectionController.getInstance().loginAttempt(StubServer.hostPort(), "Mia", webLogin, pin, null, true, false, false, true);
        if (!await(() -> sBusEvents.contains(InternalMessage.CALCULATE_PERMISSIONS))) throw new AssertionError("logged in");
        Bundle bundle = new Bundle();
        bundle.putBoolean("isVision", false);
        com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance().postEventBus(InternalMessage.LOGIN_ON_SUCCESS, bundle);
        if (!await(() -> sBusEvents.contains(InternalMessage.CONNECTION_ON_SUCCESS))) throw new AssertionError("connected");
    }
}
