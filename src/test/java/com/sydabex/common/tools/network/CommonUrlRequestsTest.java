package com.sydabex.common.tools.network;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonUrlRequestsTest {

    private HttpServer server;
    private String base;
    private final CountDownLatch secondLine = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the method, the cookies and the body it got.
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Cookie") + "|" + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // A long poll: the second line comes only once the client has read the first.
        server.createContext("/action.pull", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write("first\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            try {
                secondLine.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            out.write("second\n".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        CommonUrlRequests.shutdown();
        server.stop(0);
    }

    private static String await(String[] result) throws InterruptedException {
        for (int i = 0; i < 250 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result[0];
    }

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
    public void requestsCarryTheLoginCookies() throws Exception {
        CommonUrlRequests requests = CommonUrlRequests.getInstance();
        requests.setSessionIdCookie("ASP.NET_SessionId=abc; path=/; HttpOnly");
        String[] got = new String[1];
        requests.getAsync(base + "/echo", into(got));
        assertEquals("200:GET|ASP.NET_SessionId=abc|", await(got));

        requests.setArkaConfCookie("ARKA.Conf=k1; path=/");
        got[0] = null;
        requests.postAsync(base + "/echo", new JSONObject().put("a", 1), into(got));
        assertEquals("200:POST|ASP.NET_SessionId=abc; ARKA.Conf=k1|{\"a\":1}", await(got));

        requests.clearCookies();
        assertEquals("GET|null|", requests.get(base + "/echo"));
    }

    @Test
    public void errorsReachTheHandlerAndTheSyncCaller() throws Exception {
        String[] got = new String[1];
        CommonUrlRequests.getInstance().getAsync(base + "/missing", into(got));
        assertEquals("failure 404", await(got));
        assertNull(CommonUrlRequests.getInstance().get(base + "/missing"));
    }

    @Test
    public void longPollReadsLinesAsTheyCome() throws Exception {
        CommonUrlRequests requests = CommonUrlRequests.getInstance();
        HttpURLConnection connection = requests.longPollingRequest(base + "/action.pull");
        BufferedReader reader = requests.GetBufferedReader(connection);
        assertEquals("first", reader.readLine());
        secondLine.countDown();
        assertEquals("second", reader.readLine());
        assertNull(reader.readLine());
        assertNull(requests.GetBufferedReader(requests.longPollingRequest(base + "/missing")));
    }
}
