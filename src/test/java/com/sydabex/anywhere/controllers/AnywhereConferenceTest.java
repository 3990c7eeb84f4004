package com.sydabex.anywhere.controllers;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sydabex.anywhere.models.ANWAppShareData;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWMessage;
import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.eventListeners.IAppShareListener;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.tools.Utils;
import com.sydabex.testing.SecondUser;
import com.sydabex.testing.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * An anywhere conference of the stand-in server, joined from the login as ConnectionController
 * and AnywhereConnectionController run it, then used test after test in name order (the
 * controllers are singletons: the conference joined stays joined), with a second participant,
 * Paul, acting through the server's HTTP API.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnywhereConferenceTest {

    private static SecondUser sPaul;
    private static String sPaulId;
    private static final List<InternalMessage> sBusEvents = new CopyOnWriteArrayList<>();
    private static final List<ANWAppShareData> sOldFrames = new CopyOnWriteArrayList<>();

    /** The login screen's part: it hears the common event bus. */
    public static class LoginScreen {
        @Subscribe
        public void onEventReceived(InternalEvent event) {
            sBusEvents.add(event.getType());
        }
    }

    /** A conference screen's part: it draws the frames of the old application sharing. */
    public static class ShareScreen implements IAppShareListener {
        public void onAppShareNewFramePreCall(MainService service, Bundle bundle, Object data) {
            sOldFrames.add((ANWAppShareData) data);
        }

        public void onAppShareNewFrame(Bundle bundle) {
        }

        public void onAppShareUpdateCursorOnly(Bundle bundle) {
        }

        public void onAppShareUpdateCursorOnlyPreCall(MainService service, Bundle bundle) {
        }

        public void onAppShareNewCursorPosition(Bundle bundle) {
        }

        public void onAppShareNewCursorPositionPreCall(MainService service, Bundle bundle) {
        }

        public void onAppShareUpdateView(Bundle bundle) {
        }

        public void onAppShareUpdateViewPreCall(MainService service, Bundle bundle, Object data) {
        }

        public void onAppShareStarted(Bundle bundle) {
        }

        public void onAppShareStartedPreCall(MainService service, Bundle bundle) {
        }

        public void onAppShareStopped(Bundle bundle) {
        }

        public void onAppShareStoppedPreCall(MainService service, Bundle bundle) {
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

    private static ANWConference conference() {
        return ANWConferenceController.getInstance().getConference();
    }

    /** The id of a user, read off Paul's stream. */
    private static String idOf(String name) throws Exception {
        Matcher m = sPaul.await("^iU\\('(\\d+)','" + name + "',", 5000);
        assertNotNull(name, m);
        return m.group(1);
    }

    private static String png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * The host's part (DispatcherActivity's): the device online, its settings on the stand-in
     * server, the common service bound with the anywhere connection controller listening to it,
     * and anywhere's service bindable.
     */
    private static void startApp(String host) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SharedPreferencesController.getInstance().setServerUrl(app, host);
        SharedPreferencesController.getInstance().setMWPServerUrl(app, host);

        MainService anywhere = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MainService.class),
                new ComponentName(app, MainService.class), anywhere.onBind(null));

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
        AnywhereConnectionController.getInstance().setContext(common.getServiceInstance());
        common.getServiceInstance().registerToBusEvent(AnywhereConnectionController.getInstance());
        EventBus.getDefault().register(new LoginScreen());
    }

    /** Joined once, by the first test; the others go on in the same conference. */
    private static void join() throws Exception {
        if (sPaul != null) return;
        String host = StubServer.hostPort();
        startApp(host);
        sPaul = SecondUser.join(host, "11223344", "1111", "Paul");
        sPaulId = idOf("Paul");

        ConnectionController.getInstance().loginAttempt(host, "Mia", "anywhere.demo", "9999", null, true, false, false, true);
        assertTrue("logged in", await(() -> sBusEvents.contains(InternalMessage.CALCULATE_PERMISSIONS)));
        // The login screen, its permissions granted
        Bundle bundle = new Bundle();
        bundle.putBoolean("isVision", false);
        com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance().postEventBus(InternalMessage.LOGIN_ON_SUCCESS, bundle);
        assertTrue("connected", await(() -> sBusEvents.contains(InternalMessage.CONNECTION_ON_SUCCESS)));
    }

    @Test
    public void a_loginJoinsTheConferenceAndItsUsersArrive() throws Exception {
        join();
        assertTrue(AnywhereConnectionController.getInstance().isConnected());
        // The parser stores a user line's fields one after the other, the user known from the
        // first: wait for the whole line
        assertTrue(await(() -> conference().getMyWebUser() != null && "Mia".equals(conference().getMyWebUser().getUserName())
                && conference().userIsModerator()));

        String alice = idOf("Alice Martin"), bruno = idOf("Bruno Costa");
        assertTrue(await(() -> conference().getUserById(alice) != null && "Alice Martin".equals(conference().getUserById(alice).getUserName())
                && conference().getUserById(alice).isTalking()));
        assertTrue(await(() -> conference().getUserById(bruno) != null && conference().getUserById(bruno).isPresenter()));
        assertTrue(await(() -> conference().getUserById(sPaulId) != null && "Paul".equals(conference().getUserById(sPaulId).getUserName())));
        // The rights of the conference page and of the meeting rights page
        assertTrue(conference().getMeetingChatRights().isPublicChatAllowed());
        assertTrue(conference().getViewParticipantList());
        // The dial-in numbers of the portal, and the welcome page's thumbnail (content.pull)
        assertTrue(await(() -> "FR".equals(conference().getCountryCode())));
        assertTrue(await(() -> conference().getSlideThumbnailsList().size() == 1
                && conference().getSlideThumbnailsList().get(0).getBitmap() != null));
        assertEquals("0", conference().getSlideThumbnailsList().get(0).getContentID());
    }

    @Test
    public void b_chatLineArrivesFromASecondUserAndOneSentReachesTheServer() throws Exception {
        join();
        assertEquals(200, sPaul.act(1, "Hello from Paul", ""));
        assertTrue(await(() -> {
            for (ANWMessage m : conference().getChat("", null, null, false, false, false).getMessages())
                if (m.getMessage().equals("Hello from Paul") && m.GetUserName().equals("Paul") && !m.IsFromMe()) return true;
            return false;
        }));

        ANWController.getInstance().sendAction_sendChatPublic("Hi Paul");
        assertNotNull(sPaul.await("^naC\\('" + conference().getMyWebUserId() + "', 'Mia', null, null, 'Hi Paul', ", 5000));
    }

    @Test
    public void c_moderatorsMuteReachesTheServerAndComesBackAsTheUsersState() throws Exception {
        join();
        String alice = idOf("Alice Martin");
        final User user = conference().getUserById(alice);
        assertFalse(user.isMuted());

        ANWServerCommandsHelper.muteToggle(alice, true);

        assertNotNull(sPaul.await("^iU\\('" + alice + "','Alice Martin',1,false,0,'[^']*',3,'[^']*','[^']*',0,true,", 5000));
        assertTrue(await(user::isMuted));
    }

    @Test
    public void d_frameOfTheSharedScreenArrives() throws Exception {
        join();
        // Paul becomes presenter, who may share his screen
        ANWController.getInstance().sendAction_userControlsPromote(sPaulId, true);
        assertTrue(await(() -> conference().getUserById(sPaulId).isPresenter()));

        assertEquals(200, sPaul.act(29, png(64, 48), ""));
        assertTrue(await(() -> ANWAppShareController.getInstance().isRunning() && ANWAppShareController.getInstance().getFramesCount() > 0));
        assertEquals(64, ANWAppShareController.getInstance().getWidth());
        assertEquals(48, ANWAppShareController.getInstance().getHeight());
        assertEquals(64, ANWAppShareController.getInstance().getBufferedBitmapWithKey().bitmap.getWidth());
        assertEquals(sPaulId, ANWAppShareController.getInstance().getPresenterId());

        assertEquals(200, sPaul.act(30));
        assertTrue(await(() -> !ANWAppShareController.getInstance().isRunning()));
    }

    @Test
    public void e_frameOfTheOldTileSharingArrives() throws Exception {
        join();
        com.sydabex.anywhere.service.MainServiceController.getInstance().addServiceListener(new ShareScreen());

        assertEquals(200, sPaul.act(29, png(32, 24), "old"));
        assertTrue(await(() -> !sOldFrames.isEmpty()));
        ANWAppShareData frame = sOldFrames.get(0);
        assertEquals("f1.png", frame.getImgFileName());
        assertTrue(frame.isKeyFrame());
        assertEquals(32, frame.getBitmap().getWidth());

        assertEquals(200, sPaul.act(30));
        assertTrue(await(() -> !ANWOldAppShareController.getInstance().isRunning()));
    }

    @Test
    public void f_disconnectEndsTheStream() throws Exception {
        join();
        String myId = conference().getMyWebUserId();

        AnywhereConnectionController.getInstance().disconnect(false);

        // The server let me go...
        assertNotNull(sPaul.await("^rU\\('" + myId + "'\\);", 5000));
        // ...and the disconnection ended here, with the stream
        assertTrue(await(() -> !AnywhereConnectionController.getInstance().isConnected()
                && !AnywhereConnectionController.getInstance().getDisconnectingIsInProgress()));
        assertFalse(ANWStreamingController.getInstance().isConnected());
        sPaul.leave();
    }
}
