package com.sydabex.common.service;

import android.content.ComponentName;
import android.os.Looper;

import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.tools.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private final List<InternalMessage> received = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(InternalEvent event) {
        received.add(event.getType());
    }

    @Test
    public void boundServiceRunsItsCommandsAndTellsItsListeners() throws Exception {
        EventBus.getDefault().register(this);
        // The host's part: Robolectric binds a service only to a binder that it is given.
        MainService service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MainService.class), service.onBind(null));
        final boolean[] bound = {false};
        MainServiceController.getInstance().initController(RuntimeEnvironment.getApplication(), new Utils.Callback() {
            @Override
            public void execute(Object response) {
                bound[0] = true;
            }

            @Override
            public void failed(Object response, Throwable error) {
            }
        });
        for (int i = 0; i < 100 && !received.contains(InternalMessage.SERVICE_STARTED); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(bound[0]);
        assertTrue(received.contains(InternalMessage.SERVICE_STARTED));
        assertTrue(MainServiceController.getInstance().isServiceRunning());
        EventBus.getDefault().unregister(this);
    }
}
