package com.sydabex.testing;

import com.sydabex.stubs.server.ConferenceServer;

/**
 * The stand-in conference server of stubs/server, started once for the tests that need it. Its
 * keystore is the trust store that the build gives the test JVM.
 */
public final class StubServer {

    private static ConferenceServer server;

    public static synchronized String hostPort() throws Exception {
        if (server == null) {
            server = ConferenceServer.start(0, ConferenceServer.DEFAULT_KEYSTORE);
        }
        return server.hostPort();
    }
}
