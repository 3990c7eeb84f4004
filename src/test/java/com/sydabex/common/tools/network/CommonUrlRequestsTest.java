/*
 * Starts a local HttpServer for each test, with a /missing path that answers 404, and checks that
 * CommonUrlRequests reports the error both ways. The async call reaches the handler's status-code
 * onFailure, and the sync get returns null.
 */
package com.sydabex.common.tools.network;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonUrlRequestsTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // The request client is shut down before the server stops.
        CommonUrlRequests.shutdown();
        server.stop(0);
    }

    /**
     * Polls up to 250 times with a 20 ms sleep, about 5 s, idling the main looper so that a posted
     * callback can fill the slot. Returns null if nothing arrived.
     */
    private static String await(String[] result) throws InterruptedException {
        for (int i = 0; i < 250 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result[0];
    }

    /**
     * Turns each outcome into one comparable string: "200:body" on success, "failure 404" on an
     * error status, and "exception ..." on a thrown error.
     */
    private static HttpResponseHandler into(final String[] result) {
        return new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> fields, byte[] bufferOut) {
                result[0] = statusCode + ":" + new String(bufferOut, StandardCharsets.UTF_8);
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> fields, byte[] bufferOut) {
                result[0] = "failure " + statusCode;
            }

            @Override
            public void onFailure(Throwable ex) {
                result[0] = "exception " + ex;
            }
        };
    }

    @Test
    public void errorsReachTheHandlerAndTheSyncCaller() throws Exception {
        String[] got = new String[1];
        CommonUrlRequests.getInstance().getAsync(base + "/missing", into(got));
        assertEquals("failure 404", await(got));
        // The blocking get gives null for the same 404 rather than throwing.
        assertNull(CommonUrlRequests.getInstance().get(base + "/missing"));
    }
}
