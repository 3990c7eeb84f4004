/*
 * Part of the stand-in for the conference web server (stubs/server): the media side of a vision
 * conference, which the real server hands to Pexip. POST webmethods.aspx/SendConnection with
 * {"Sdp": offer, "LowConsumption": bool} (vision's WebRTCController.sendConnection) starts the
 * caller's stream: the caller's video user joins the conference (iUV to everyone, merged into the
 * caller with mU), and the caller's event stream gets sPS('call id', 'TURN URI', 'video|audio',
 * 'answer') (rPS for a restarted call), whose answer has the offer's sections, CRLFs written as \r\n,
 * and this server's own address as its candidate. No media flows.
 */
package com.sydabex.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class VisionMedia {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> OFFERS = new ConcurrentHashMap<>(); // web user id -> its last offer

    private VisionMedia() {
    }

    static void sendConnection(HttpExchange ex, Conference.User u) throws IOException {
        Map<String, Object> b = Json.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String offer = b.get("Sdp") == null ? "" : b.get("Sdp").toString();
        boolean ok = u != null && !u.closed && u.conf.vision && offer.startsWith("v=0") && offer.contains("\nm=audio ");
        if (ok) {
            OFFERS.put(u.id, offer);
            String stream = offer.contains("\nm=video ") ? "video" : "audio";
            String answer = answer(offer, ex.getLocalAddress()).replace("\\", "\\\\").replace("'", "\\'").replace("\r\n", "\\r\\n");
            u.conf.callStarted(u, "', '', '" + stream + "', '" + answer + "');", Long.toHexString(RANDOM.nextLong()));
        }
        byte[] body = ("{\"d\":" + ok + "}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(u == null ? 403 : ok ? 200 : 400, body.length);
        ex.getResponseBody().write(body);
    }

    static String offer(Conference.User u) {
        return OFFERS.get(u.id);
    }

    /**
     * The answer: each section of the offer accepted, with the server's own ICE and DTLS lines; its
     * candidate, whatever the offer's, is this server's address, where the caller's peer connection
     * reaches it.
     */
    static String answer(String offer, InetSocketAddress server) {
        StringBuilder a = new StringBuilder();
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("o=")) line = "o=- " + (1 + RANDOM.nextInt(Integer.MAX_VALUE)) + " 2 IN IP4 127.0.0.1";
            else if (line.startsWith("a=ice-ufrag:")) line = "a=ice-ufrag:" + hex(4);
            else if (line.startsWith("a=ice-pwd:")) line = "a=ice-pwd:" + hex(12);
            else if (line.startsWith("a=setup:")) line = "a=setup:active";
            else if (line.startsWith("a=candidate:")) continue;
            else if (line.equals("a=end-of-candidates")) a.append("a=candidate:1 1 tcp 2122260223 ").append(server.getAddress().getHostAddress())
                    .append(' ').append(server.getPort()).append(" typ host\r\n");
            a.append(line).append("\r\n");
        }
        return a.toString();
    }

    private static String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02X", RANDOM.nextInt(256)));
        return b.toString();
    }
}
