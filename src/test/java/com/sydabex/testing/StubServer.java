package com.sydabex.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sydabex.stubs.server.ConferenceServer;
import com.sydabex.stubs.server.Telephony;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * The stand-in conference server of stubs/server, started once for the tests that need it. Its
 * keystore is the trust store that the build gives the test JVM.
 */
public final class StubServer {

    private static ConferenceServer server;
    private static int port = 0;

    public static synchronized String hostPort() throws Exception {
        if (server == null) {
            server = ConferenceServer.start(port, ConferenceServer.DEFAULT_KEYSTORE);
        }
        return server.hostPort();
    }

    /** Stops the server, as when it goes down; the next hostPort() starts it anew on its port. */
    public static synchronized void stop() {
        port = server.port();
        server.stop();
        server = null;
    }

    /** A slow server: each docShare_Action.aspx request waits ms before the server reads it; 0 ends it. */
    public static synchronized void slowActions(long ms) throws Exception {
        Field http = ConferenceServer.class.getDeclaredField("http");
        http.setAccessible(true);
        HttpServer s = (HttpServer) http.get(server);
        if (ms == 0) {
            s.removeContext("/docShare_Action.aspx");
            return;
        }
        Method handle = ConferenceServer.class.getDeclaredMethod("handle", HttpExchange.class);
        handle.setAccessible(true);
        ConferenceServer answering = server;
        s.createContext("/docShare_Action.aspx", ex -> {
            try {
                Thread.sleep(ms);
                handle.invoke(answering, ex);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    /** The telephony service that VoIP links point at. */
    public static synchronized Telephony telephony() throws Exception {
        hostPort();
        return server.telephony();
    }

    /** The last offer that the web user of this SecurityKey sent to the server; null if none. */
    public static String offer(String securityKey) throws Exception {
        hostPort();
        return server.offer(securityKey);
    }

    /** Logs a participant in over HTTP, as a second user would, and returns its SecurityKey. */
    public static String securityKey(String ref, String pin, String name) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + hostPort()
                + "/anw_join.aspx/LoginParticipantWithMobileAndAppShareVersion?ANDS=1.0").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"webLogin\":\"" + ref + "\",\"pinCode\":\"" + pin + "\",\"name\":\"" + name + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return answer.replaceFirst("(?s).*\"SecurityKey\":\"([^\"]+)\".*", "$1");
    }
}
