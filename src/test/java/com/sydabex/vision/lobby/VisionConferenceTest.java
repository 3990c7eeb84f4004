package com.sydabex.vision.lobby;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.tools.Utils;
import com.sydabex.testing.SecondUser;
import com.sydabex.testing.StubServer;
import com.sydabex.vision.controllers.VisionChatController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.controllers.VisionToastController;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.models.chat.VisionChatMessage;
import com.sydabex.vision.models.chat.VisionConversation;
import com.sydabex.vision.models.toast.VisionToastMessage;
import com.sydabex.vision.service.MainServiceCommands;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A vision conference of the stand-in server, joined through the lobby and then used, test after
 * test in name order (the app's controllers are singletons: the conference joined stays joined),
 * with a second participant acting through the server's HTTP API.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisionConferenceTest {

    private static SecondUser sPaul;

    /** The lobby's view: the lobby screen comes with the vision screens. */
    public static class LobbyView implements LobbyContract.View {
        volatile boolean inConference;
        volatile boolean connectionError;

        @Override
        public void startConnectionAnimation() {
        }

        @Override
        public void stopConnectionAnimation() {
        }

        @Override
        public void setPresenter(LobbyContract.Presenter presenter) {
        }

        @Override
        public void forceEcoMode() {
        }

        @Override
        public void connectionError() {
            connectionError = true;
        }

        @Override
        public void goToMainActivity() {
            inConference = true;
        }

        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }
    }

    private static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private static VisionConference conference() {
        return VisionConferenceController.getInstance().getConference();
    }

    /**
     * The host's part (DispatcherActivity's): the common service bound, the vision connection
     * controller listening to it, and the vision service bindable; the device on Wi-Fi, its
     * battery full, its settings pointing at the stand-in server.
     */
    private static void startApp(String host) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SharedPreferencesController.getInstance().setServerUrl(app, host);
        SharedPreferencesController.getInstance().setMWPServerUrl(app, host);

        com.sydabex.vision.service.MainService vision = Robolectric.buildService(com.sydabex.vision.service.MainService.class).create().get();
        // Created here before its binding: its first command runs on the main thread, as when
        // Android creates it to bind it.
        vision.execute(MainServiceCommands.START_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, com.sydabex.vision.service.MainService.class),
                new ComponentName(app, com.sydabex.vision.service.MainService.class), vision.onBind(null));

        final com.sydabex.common.service.MainServiceController common = com.sydabex.common.service.MainServiceController.getInstance();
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
            assertTrue(await(() -> common.getServiceInstance() != null));
        }
        VisionConnectionController.getInstance().setContext(common.getServiceInstance());
        common.getServiceInstance().registerToBusEvent(VisionConnectionController.getInstance());
    }

    /** Joined once, by the first test; the others go on in the same conference. */
    private static LobbyView join() throws Exception {
        LobbyView view = new LobbyView();
        if (sPaul != null) return view;
        String host = StubServer.hostPort();
        startApp(host);
        sPaul = SecondUser.join(host, "55667788", "2222", "Paul");

        ConnectionController.getInstance().loginAttempt(host, "Vera", "vision.demo", "8888", null, true, false, false, true);
        assertTrue("my web user", await(() -> conference() != null && conference().getMyWebUser() != null));

        LobbyPresenter presenter = new LobbyPresenter(view);
        presenter.start();
        // "Enter now"
        presenter.sendSdpIfReady(true);
        assertTrue("lobby left", await(() -> view.inConference));
        return view;
    }

    @Test
    public void a_loginGoesThroughTheLobbysOfferToWebRtcConnected() throws Exception {
        LobbyView view = join();
        assertTrue(view.inConference);
        assertFalse(view.connectionError);
        assertTrue(WebRTCController.getInstance().isConnected());
        // The server started my stream: my video user is in the conference, merged into me
        assertTrue(await(() -> conference().getMyVideoUser() != null));
        assertEquals("Vera", conference().getMyVideoUser().getUserName());
        assertNotNull(sPaul.await("^mU\\('" + conference().getMyWebUserId() + "','" + conference().getMyVideoUserId() + "'\\);", 5000));
    }

    @Test
    public void b_mutingMyselfSendsActionFourteenAndTheServersChangeComesBack() throws Exception {
        join();
        final VisionUser me = conference().getMyWebUser();
        assertTrue(await(() -> me.getVideoUserID() != null));
        assertFalse(me.isMuted());

        VisionServerCommandsHelper.selfMuteToggle();

        // Paul sees my video user muted by the server...
        assertNotNull(sPaul.await("^iUV\\('" + me.getVideoUserID() + "','Vera',0,'[^']*','[^']*',false,true\\);", 5000));
        // ...and my own stream brought the change back
        assertTrue(await(() -> me.isMuted() && !me.isWaitingForMuteState()));
    }

    @Test
    public void c_chatLineArrivesFromASecondUserAndOneSentReachesTheServer() throws Exception {
        join();
        final VisionConversation chat = VisionChatController.getInstance(null).getConversation(VisionConversation.DefaultConversation.ID_PUBLIC_CHAT.getId());

        assertEquals(200, sPaul.act(1, "Hello from Paul", ""));
        assertTrue(await(() -> {
            for (VisionChatMessage m : chat.getListMessage())
                if (m.getMessage().equals("Hello from Paul") && m.getSender().equals("Paul") && m.getMessageOrigin() == VisionChatMessage.MessageOrigin.IN) return true;
            return false;
        }));

        VisionChatController.getInstance(null).sendMessage(chat, new VisionChatMessage("Local", "Hi Paul", VisionChatMessage.MessageOrigin.OUT, new Date()));
        assertTrue(sPaul.awaitChat("Hi Paul", 5000));
        // My line came back to me too, and took its server id
        assertTrue(await(() -> {
            for (VisionChatMessage m : chat.getListMessage())
                if (m.getMessage().equals("Hi Paul")) return m.getMessageId() != null;
            return false;
        }));
    }

    @Test
    public void d_recordingStartsAndStops() throws Exception {
        join();
        VisionToastController toasts = VisionToastController.getInstance();

        VisionServerCommandsHelper.recordingToggle(true);
        assertNotNull(sPaul.await("^aR\\(4,1,0\\);", 5000));
        assertTrue(await(() -> conference().isRecordingState() && !VisionConferenceController.getInstance().isWaitingForRecordingState()));
        assertTrue(await(() -> hasToast(toasts, "Recording started")));

        VisionServerCommandsHelper.recordingToggle(false);
        assertNotNull(sPaul.await("^aR\\(0,0,0\\);", 5000));
        assertTrue(await(() -> !conference().isRecordingState()));
        assertTrue(await(() -> hasToast(toasts, "Recording stopped")));
    }

    private static boolean hasToast(VisionToastController toasts, String text) {
        for (VisionToastMessage m : toasts.getListVisibleMessage())
            if (text.equals(m.getMessage())) return true;
        return false;
    }

    @Test
    public void e_leavingDisconnectsFromTheServer() throws Exception {
        join();
        String myId = conference().getMyWebUserId();

        VisionConnectionController.getInstance().disconnect(false);

        // The server let me go...
        assertNotNull(sPaul.await("^rU\\('" + myId + "'\\);", 5000));
        // ...and the disconnection ended here
        assertTrue(await(() -> !VisionConnectionController.getInstance().isConnected() && !VisionConnectionController.getInstance().getDisconnectingIsInProgress()));
        assertFalse(WebRTCController.getInstance().isConnected());
        sPaul.leave();
    }
}
