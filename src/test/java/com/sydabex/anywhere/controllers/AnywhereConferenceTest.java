/*
 * Runs a full conference join against StubServer inside Robolectric and checks that a moderator's
 * mute comes back as the user's state. startApp marks the device online, points both server
 * settings at the stub host, binds the two services and registers the listeners. join then brings
 * a second user in through SecondUser, logs in through ConnectionController and waits on the event
 * bus, first for the permissions step and then for the connection. The static fields keep that
 * session, so join does its work only once and later tests reuse it. Each wait idles the main
 * looper so that callbacks posted there get to run.
 */
package com.sydabex.anywhere.controllers;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.tools.Utils;
import com.sydabex.testing.SecondUser;
import com.sydabex.testing.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * An anywhere conference of the stand-in server, joined from the login as ConnectionController
 * and AnywhereConnectionController run it, with a second participant, Paul, who reads the
 * server's stream through its HTTP API.
 */
@RunWith(RobolectricTestRunner.class)
public class AnywhereConferenceTest {

    /**
     * Null until join has run; join checks it so it does its setup only once.
     */
    private static SecondUser sPaul;
    /**
     * A copy-on-write list, so the subscriber can append from whichever thread posts an event
     * while await reads the list on the test thread.
     */
    private static final List<InternalMessage> sBusEvents = new CopyOnWriteArrayList<>();

    /** The login screen's part: it hears the common event bus. */
    public static class LoginScreen {
        /**
         * Only the event's type is kept, which is all that the waits in join look for.
         */
        @Subscribe
        public void onEventReceived(InternalEvent event) {
            sBusEvents.add(event.getType());
        }
    }

    /**
     * Polls at most 500 times with a 20 ms sleep, about 10 s plus looper time, and returns false
     * on timeout so that callers can assertTrue the result.
     */
    private static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Robolectric's main looper does not run posted work by itself, so without this idle
            // no main-thread callback would run and the condition could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            // A null from the condition counts as not yet true.
            if (Boolean.TRUE.equals(condition.call())) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private static ANWConference conference() {
        return ANWConferenceController.getInstance().getConference();
    }

    /** The id of a user, read off Paul's stream. */
    private static String idOf(String name) throws Exception {
        // Waits up to 5000 ms for a stream line that starts with iU(' followed by digits and then
        // the quoted name. The digits are captured as group 1, so a line such as
        // iU('42','Name',... gives "42".
        Matcher m = sPaul.await("^iU\\('(\\d+)','" + name + "',", 5000);
        // The name is the failure message, so a timeout shows which user never appeared.
        assertNotNull(name, m);
        return m.group(1);
    }

    /**
     * The host's part (DispatcherActivity's): the device online, its settings on the stand-in
     * server, the common service bound with the anywhere connection controller listening to it,
     * and anywhere's service bindable.
     */
    private static void startApp(String host) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An active, connected Wi-Fi network, so the app's connectivity checks see the device as
        // online.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Both the server URL and the MWP URL point at the same stub host.
        SharedPreferencesController.getInstance().setServerUrl(app, host);
        SharedPreferencesController.getInstance().setMWPServerUrl(app, host);

        // The created anywhere service's binder is registered for its intent, so a bindService
        // call with that intent connects to this instance.
        MainService anywhere = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MainService.class),
                new ComponentName(app, MainService.class), anywhere.onBind(null));

        final com.sydabex.common.service.MainServiceController common = com.sydabex.common.service.MainServiceController.getInstance();
        // The common controller is a singleton, so the service is built and bound only when it
        // holds no instance yet.
        if (common.getServiceInstance() == null) {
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
            // initController binds asynchronously, so wait until it has stored the service
            // instance.
            assertTrue(await(() -> common.getServiceInstance() != null));
        }
        // The anywhere controller gets the common service as its context and is then registered
        // for that service's bus events.
        AnywhereConnectionController.getInstance().setContext(common.getServiceInstance());
        common.getServiceInstance().registerToBusEvent(AnywhereConnectionController.getInstance());
        // Registers a new LoginScreen on every call; the guard in join keeps this to a single
        // registration.
        EventBus.getDefault().register(new LoginScreen());
    }

    private static void join() throws Exception {
        if (sPaul != null) return;
        String host = StubServer.hostPort();
        startApp(host);
        // The second user joins with its conference number and PIN. Reading its own id back
        // confirms its stream is live before the app logs in.
        sPaul = SecondUser.join(host, "11223344", "1111", "Paul");
        idOf("Paul");

        ConnectionController.getInstance().loginAttempt(host, "Mia", "anywhere.demo", "9999", null, true, false, false, true);
        // CALCULATE_PERMISSIONS on the bus shows that the login reached the permissions step.
        assertTrue("logged in", await(() -> sBusEvents.contains(InternalMessage.CALCULATE_PERMISSIONS)));
        // The login screen, its permissions granted
        Bundle bundle = new Bundle();
        bundle.putBoolean("isVision", false);
        // Does the login screen's next step by hand: it posts LOGIN_ON_SUCCESS with isVision
        // false, which the connection flow must see before it reports CONNECTION_ON_SUCCESS.
        com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance().postEventBus(InternalMessage.LOGIN_ON_SUCCESS, bundle);
        assertTrue("connected", await(() -> sBusEvents.contains(InternalMessage.CONNECTION_ON_SUCCESS)));
    }

    @Test
    public void c_moderatorsMuteReachesTheServerAndComesBackAsTheUsersState() throws Exception {
        join();
        String alice = idOf("Alice Martin");
        // The conference model can lag behind the server's stream, so wait until the user exists
        // in it.
        assertTrue(await(() -> conference().getUserById(alice) != null));
        // This one User object is polled later on, so the test relies on the model updating this
        // instance rather than replacing it.
        final User user = conference().getUserById(alice);
        assertFalse(user.isMuted());

        ANWServerCommandsHelper.muteToggle(alice, true);

        // Waits up to 5000 ms for the server to send the user's iU line again, with every field in
        // the pattern matched, including the trailing true.
        assertNotNull(sPaul.await("^iU\\('" + alice + "','Alice Martin',1,false,0,'[^']*',3,'[^']*','[^']*',0,true,", 5000));
        // The User's isMuted getter serves as the condition.
        assertTrue(await(user::isMuted));
    }
}
