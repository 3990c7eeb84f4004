/*
 * Part of the stand-in for the conference web server that can't be had here (stubs/server): the
 * telephony service that the app's VoIP audio (com.sydabex.webex WBXVoip over the FLV framework)
 * reaches as protocol://HOST:PORT/telephony, over the framed TCP protocol of the FlvFramework
 * stand-in (stubs/flvframework/FlvFramework.c describes the frames). The token of a call is the
 * SecurityKey of a web user logged in to a conference: while the call lasts that user is in the
 * conference's audio ("VoIP"); a call with any other token is hung up at once. The leg sends back
 * what the caller publishes, and a 440 Hz tone while nothing comes; DTMF digits are kept per token
 * and printed. It also takes the camera of an anywhere web user (startV of ANWVideo): the stream
 * "video-<user id>" is published here with its declared WIDTHxHEIGHT, and its frames of that size
 * (NV21, width x height x 3/2 bytes) are counted; others are refused, and their number printed.
 */
package com.sydabex.stubs.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Telephony {
    /** The leg sends its audio in frames of this length, in real time. */
    private static final int FRAME_MS = 20;

    private final ServerSocket listener;
    private final Map<String, Conference.User> byKey;
    private final Map<String, StringBuilder> dtmf = new ConcurrentHashMap<>(); // token -> digits
    private final Map<String, AtomicInteger> videoFrames = new ConcurrentHashMap<>(); // video stream -> frames
    private final AtomicInteger phoneIds = new AtomicInteger(4700);
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-telephony");
        t.setDaemon(true);
        return t;
    });

    /** Listens on 127.0.0.1, a free port; byKey: the web users by SecurityKey (ConferenceServer). */
    Telephony(Map<String, Conference.User> byKey) throws IOException {
        this.byKey = byKey;
        listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool.execute(() -> {
            try {
                while (true) pool.execute(new Call(listener.accept()));
            } catch (IOException e) {
                // stopped
            }
        });
    }

    /** The serverAddr of a webexVOIP link. */
    public String hostPort() {
        return "127.0.0.1:" + listener.getLocalPort();
    }

    /** The DTMF digits received so far in the calls made with this token. */
    public String dtmf(String token) {
        StringBuilder b = dtmf.get(token);
        if (b == null) return "";
        synchronized (b) {
            return b.toString();
        }
    }

    /** The stream that the camera of this web user publishes to (startV's token). */
    String videoStream(String userId) {
        String name = "video-" + userId;
        videoFrames.putIfAbsent(name, new AtomicInteger());
        return name;
    }

    /** The frames of this web user's camera received so far. */
    public int videoFrames(String userId) {
        AtomicInteger n = videoFrames.get("video-" + userId);
        return n == null ? 0 : n.get();
    }

    void stop() {
        try {
            listener.close();
        } catch (IOException ignored) {
            // already closed
        }
        pool.shutdownNow();
    }

    /** One client connection: its calls, its leg in a conference and its two audio streams. */
    private final class Call implements Runnable {
        private final Socket socket;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream(); // published, not sent back yet
        private DataOutputStream out;
        private String service, phoneId, token, incoming;
        private Conference.User caller;
        private volatile int playId, publishId, videoId;
        private String video; // the video stream this connection publishes
        private int videoFrameBytes, videoRefused; // NV21: width x height x 3/2 bytes a frame, as it declared

        Call(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                s.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                while (true) {
                    int length = in.readInt();
                    char type = (char) in.readUnsignedByte();
                    int id = in.readInt();
                    byte[] name = new byte[in.readUnsignedShort()];
                    in.readFully(name);
                    byte[] payload = new byte[length - 7 - name.length];
                    in.readFully(payload);
                    frame(type, id, new String(name, StandardCharsets.UTF_8), payload);
                }
            } catch (IOException e) {
                // the client closed the connection, which ends its call
            } finally {
                playId = 0;
                if (video != null) System.out.println("telephony: " + video + " ended after " + videoFrames.get(video) + " frames, " + videoRefused + " refused");
                hangUp();
            }
        }

        private void frame(char type, int id, String name, byte[] payload) throws IOException {
            String text = new String(payload, StandardCharsets.UTF_8);
            switch (type) {
                case 'H': // hello: the application of the URI
                    if (name.equals("telephony")) {
                        status(0, "status", "NetConnection.Connect.Success", "");
                    } else {
                        status(0, "error", "NetConnection.Connect.Rejected", "no application " + name);
                        socket.close();
                    }
                    break;
                case 'C':
                    call(id, name, text.isEmpty() ? null : text);
                    break;
                case 'L':
                    play(id, name, text.matches("[1-9]\\d{0,5}") ? Integer.parseInt(text) : 44100);
                    break;
                case 'P':
                    boolean ok = caller != null && name.equals(phoneId);
                    if (ok) publishId = id;
                    if (!ok && videoFrames.containsKey(name)) {
                        ok = true;
                        videoId = id;
                        video = name;
                        String[] size = text.split("x");
                        videoFrameBytes = size.length == 2 ? Integer.parseInt(size[0]) * Integer.parseInt(size[1]) * 3 / 2 : 0;
                        System.out.println("telephony: " + name + " publishes");
                    }
                    status(id, ok ? "status" : "error", ok ? "NetStream.Publish.Start" : "NetStream.Publish.BadName", name);
                    break;
                case 'D': // the caller's audio, sent back by the play stream; at most 1 s waits
                    synchronized (received) {
                        if (id == publishId && received.size() < 88200) received.write(payload);
                    }
                    if (id == videoId && video != null && payload.length == videoFrameBytes) videoFrames.get(video).incrementAndGet();
                    else if (id == videoId && video != null) videoRefused++;
                    break;
                case 'X':
                    if (id == playId) playId = 0;
                    if (id == publishId) publishId = 0;
                    if (id == videoId) videoId = 0;
                    break;
                default:
                    break;
            }
        }

        private void call(int id, String method, String param) throws IOException {
            Object p;
            try {
                p = Json.parse(param);
            } catch (RuntimeException e) {
                p = null;
            }
            switch (method) {
                case "requestService":
                    service = String.valueOf(p);
                    break;
                case "getPhoneID":
                    if ("telephony".equals(service) && phoneId == null) phoneId = String.valueOf(phoneIds.incrementAndGet());
                    reply(id, Json.write(phoneId == null ? "ERROR" : phoneId));
                    return;
                case "getPhoneIDAndCallMeBack": // [token, proxy, attendeeID, isModerator, version, os, "true"]
                    callMeBack(p instanceof List && !((List<?>) p).isEmpty() ? String.valueOf(((List<?>) p).get(0)) : null);
                    break;
                case "setLegStateRing":
                    if (caller != null) leg("leg.state.ring");
                    break;
                case "setLegStateSendRecv":
                    if (caller != null) {
                        leg("leg.state.sendrecv");
                        invoke("onLegMessage", Json.write(Json.obj("data", "message.indication.remoteAnswer")));
                    }
                    break;
                case "sendLegMessage":
                    if (caller != null && p instanceof Map && "leg.message.type.dtmf".equals(((Map<?, ?>) p).get("type"))) {
                        String digits = String.valueOf(((Map<?, ?>) p).get("data"));
                        StringBuilder b = dtmf.computeIfAbsent(token, k -> new StringBuilder());
                        synchronized (b) {
                            b.append(digits);
                        }
                        System.out.println("telephony: DTMF " + digits + " from " + caller.name);
                    }
                    break;
                case "echo":
                    invoke("onEcho", param == null ? "null" : param);
                    break;
                default: // pushNewStream (the leg takes the caller's published stream) and others: nothing to answer
                    break;
            }
            if (id != 0) reply(id, "null");
        }

        /** The token must be the SecurityKey of a web user still in a conference; else the leg hangs up. */
        private void callMeBack(String key) throws IOException {
            Conference.User u = key == null ? null : byKey.get(key);
            if (phoneId == null || caller != null || u == null || u.closed) {
                System.out.println("telephony: call-me-back refused (" + (u == null ? "unknown token" : "no phone ID") + ")");
                leg("leg.state.hangup");
                return;
            }
            token = key;
            caller = u;
            incoming = "leg-" + phoneId;
            u.conf.callMe(u, "VoIP");
            System.out.println("telephony: " + u.name + " joins the audio of conference " + u.conf.ref + " by VoIP");
            invoke("onLeg", Json.write(Json.obj("incomingStream", incoming)));
            leg("leg.state.init");
        }

        private void play(int id, String name, int rate) throws IOException {
            if (caller == null || !name.equals(incoming)) {
                status(id, "error", "NetStream.Play.StreamNotFound", name);
                return;
            }
            playId = id;
            status(id, "status", "NetStream.Play.Start", name);
            pool.execute(() -> sendAudio(id, rate));
        }

        /** 20 ms frames of mono S16 at the play rate: the caller's audio when there is enough, else a tone. */
        private void sendAudio(int id, int rate) {
            int bytes = rate * 2 * FRAME_MS / 1000;
            double phase = 0;
            long next = System.nanoTime();
            try {
                while (playId == id) {
                    byte[] frame = null;
                    synchronized (received) {
                        if (received.size() >= bytes) {
                            byte[] all = received.toByteArray();
                            frame = Arrays.copyOf(all, bytes);
                            received.reset();
                            received.write(all, bytes, all.length - bytes);
                        }
                    }
                    if (frame == null) {
                        frame = new byte[bytes];
                        for (int i = 0; i < bytes / 2; i++, phase += 2 * Math.PI * 440 / rate) {
                            short v = (short) (6000 * Math.sin(phase));
                            frame[2 * i] = (byte) v;
                            frame[2 * i + 1] = (byte) (v >> 8);
                        }
                    }
                    send('D', id, "", frame);
                    next += FRAME_MS * 1_000_000L;
                    long wait = next - System.nanoTime();
                    if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            } catch (IOException | InterruptedException e) {
                // the connection or the server ended
            }
        }

        private void hangUp() {
            if (caller == null) return;
            Conference c = caller.conf;
            synchronized (c) { // its audio user leaves, also after the web user left
                String id = caller.audioId;
                if (id != null) c.act(caller, 7, new String[] {id, null, null, null, null});
            }
            System.out.println("telephony: the VoIP call of " + caller.name + " ended (DTMF: " + dtmf(token) + ")");
            caller = null;
        }

        private void leg(String state) throws IOException {
            invoke("onLegUpdate", Json.write(Json.obj("status", state)));
        }

        private void invoke(String method, String json) throws IOException {
            send('I', 0, method, json.getBytes(StandardCharsets.UTF_8));
        }

        private void reply(int id, String json) throws IOException {
            if (id != 0) send('R', id, "", json.getBytes(StandardCharsets.UTF_8));
        }

        private void status(int id, String level, String code, String description) throws IOException {
            send('S', id, "", Json.write(Json.obj("level", level, "code", code, "value", code,
                    "description", description)).getBytes(StandardCharsets.UTF_8));
        }

        private void send(char type, int id, String name, byte[] payload) throws IOException {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            synchronized (out) {
                out.writeInt(7 + n.length + payload.length);
                out.writeByte(type);
                out.writeInt(id);
                out.writeShort(n.length);
                out.write(n);
                out.write(payload);
                out.flush();
            }
        }
    }
}
