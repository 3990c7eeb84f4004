/*
 * Part of the stand-in for the conference web server that can't be had here (stubs/server).
 * The recordings of the conferences: a moderator's recording (docShare_Action.aspx action 20,
 * "1" then "0") makes one, named "<conference ref>-<n>" (n = 1 for the conference's first); the
 * player link https://HOST:PORT/player/?q=<name> answers the recording itself, a WAV file (mono,
 * 8 kHz, 16 bits) as long as the recording was, of a 440 Hz tone (no media flows here).
 */
package com.sydabex.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Recordings {
    private static final int RATE = 8000;
    /** A recording plays at most this long. */
    private static final long MAX_MS = 10 * 60 * 1000;

    /** Name -> length in ms. */
    private static final Map<String, Long> RECORDINGS = new ConcurrentHashMap<>();
    /** Conference ref -> when its recording under way began. */
    private static final Map<String, Long> STARTED = new ConcurrentHashMap<>();
    private static final Map<String, Integer> COUNTS = new ConcurrentHashMap<>();

    private Recordings() {
    }

    /** Called with the conference's recording state each time a moderator sets it. */
    static void changed(Conference c, boolean recording) {
        long now = System.currentTimeMillis();
        if (recording) {
            STARTED.putIfAbsent(c.ref, now);
        } else {
            Long start = STARTED.remove(c.ref);
            if (start != null) {
                RECORDINGS.put(c.ref + "-" + COUNTS.merge(c.ref, 1, Integer::sum), Math.min(now - start, MAX_MS));
            }
        }
    }

    static boolean serves(String path) {
        return path.equals("/player/") || path.equals("/player");
    }

    static void handle(HttpExchange ex, Map<String, String> q) throws IOException {
        Long ms = q.get("q") == null ? null : RECORDINGS.get(q.get("q"));
        if (ms == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        int samples = (int) Math.max(RATE, ms * RATE / 1000);
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(2 * RATE).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, wav.capacity());
        ex.getResponseBody().write(wav.array());
    }
}
