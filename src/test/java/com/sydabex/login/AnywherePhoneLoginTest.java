package com.sydabex.login;

import android.app.Activity;

import com.sydabex.anywhere.activities.smartphone.ANWMainActivitySP;
import com.sydabex.testing.AppHost;
import com.sydabex.testing.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * The program's start on a phone: the agreement, then a participant's login to the anywhere conference
 * of the stand-in server (11223344, PIN 1111), which opens the anywhere main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AnywherePhoneLoginTest {

    @Test
    public void aParticipantLoginOpensTheAnywhereMainScreen() throws Exception {
        AppHost.start(StubServer.hostPort());
        LoginActivity login = LoginScreens.agreeAndLogin();
        LoginScreens.typeParticipantLogin(login, "Ann", "11223344", "1111");
        Activity main = AppHost.next(10000);
        assertTrue(String.valueOf(main), main instanceof ANWMainActivitySP);
    }
}
