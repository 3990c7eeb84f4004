/*
 * Stand-in for the WebRTC media engine, which can't run here (no WebRTC build served by a registry
 * runs outside Android): a peer connection that moves no media. It makes a local SDP offer (an
 * audio section, and a video section unless the call is audio only), whose candidates follow its
 * configuration: a host candidate unless it is relay only, a relay candidate on the TURN server's
 * host when it has one and credentials for it (no allocation is made). It reports ICE gathering
 * complete a moment later, and once it has the far end's answer reports the connection up, or down
 * when the answer has no audio section. While up, it checks every second that the far end's
 * candidate (the answer's first) still takes a TCP connection, as ICE checks a call's path; once it
 * can't be reached, it reports the connection down and stays down. close() reports it down. Its statistics are what the
 * exchange settled: each section's codec, whether its media is sent, the candidates' types. The
 * audio, video and speaker switches only keep their state. Observer calls come on the connection's
 * own thread. com.sydabex.vision.controllers.WebRTCController drives it.
 */
package com.sydabex.stubs.webrtc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {

    public interface Observer {
        void onIceGatheringComplete(PeerConnection connection);

        void onConnectionChange(PeerConnection connection, boolean connected);
    }

    /** How long the candidates take to gather. */
    private static final long GATHERING_MS = 50;
    /** How often the far end is checked while connected. */
    private static final long CHECK_MS = 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final boolean mWithVideo;
    private final String mTurnHost;
    private final int mTurnPort;
    private final boolean mRelayOnly;
    private final Observer mObserver;
    private final ScheduledThreadPoolExecutor mThread = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "PeerConnectionStandIn");
        t.setDaemon(true);
        return t;
    });
    private volatile String mLocalDescription;
    private volatile String mRemoteDescription;
    private volatile boolean mConnected;
    private volatile boolean mAudioEnabled = true;
    private volatile boolean mVideoEnabled = true;
    private volatile boolean mRemoteAudioEnabled = true;

    /**
     * turnServerUrl: "turn:host[:port][?transport=...]" (or turns:), empty for none; relayOnly: no
     * candidate but the TURN server's.
     */
    public PeerConnection(boolean withVideo, String turnServerUrl, String turnUsername, String turnPassword, boolean relayOnly, Observer observer) {
        mWithVideo = withVideo;
        Matcher turn = Pattern.compile("^turns?:([^:?]+)(?::(\\d+))?").matcher(turnServerUrl == null ? "" : turnServerUrl);
        // A TURN server allocates only to a user with credentials
        boolean withTurn = turn.find() && turnUsername != null && !turnUsername.isEmpty() && turnPassword != null && !turnPassword.isEmpty();
        mTurnHost = withTurn ? turn.group(1) : null;
        mTurnPort = withTurn && turn.group(2) != null ? Integer.parseInt(turn.group(2)) : 3478;
        mRelayOnly = relayOnly;
        mObserver = observer;
    }

    /** The local description, with its candidates once gathering is complete; null before. */
    public String getLocalDescription() {
        return mLocalDescription;
    }

    public void createOffer() {
        mThread.execute(() -> {
            String fingerprint = hex(32).replaceAll("(..)(?!$)", "$1:");
            StringBuilder sdp = new StringBuilder("v=0\r\no=- " + (1 + RANDOM.nextInt(Integer.MAX_VALUE))
                    + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0" + (mWithVideo ? " 1" : "") + "\r\n");
            section(sdp, "audio", 0, "111 opus/48000/2", fingerprint);
            if (mWithVideo) section(sdp, "video", 1, "96 VP8/90000", fingerprint);
            try {
                TimeUnit.MILLISECONDS.sleep(GATHERING_MS);
            } catch (InterruptedException e) {
                return;
            }
            mLocalDescription = sdp.toString();
            mObserver.onIceGatheringComplete(this);
        });
    }

    private void section(StringBuilder sdp, String media, int mid, String codec, String fingerprint) {
        String payload = codec.substring(0, codec.indexOf(' '));
        sdp.append("m=").append(media).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\na=sendrecv\r\n")
                .append("a=rtpmap:").append(codec).append("\r\n")
                .append("a=ice-ufrag:").append(hex(4)).append("\r\na=ice-pwd:").append(hex(12)).append("\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\na=setup:actpass\r\n");
        int port = 40000 + RANDOM.nextInt(20000);
        if (!mRelayOnly) sdp.append("a=candidate:1 1 udp 2122260223 127.0.0.1 ").append(port).append(" typ host\r\n");
        if (mTurnHost != null) sdp.append("a=candidate:2 1 udp 41885439 ").append(mTurnHost).append(' ').append(mTurnPort)
                .append(" typ relay raddr 127.0.0.1 rport ").append(port).append("\r\n");
        sdp.append("a=end-of-candidates\r\n");
    }

    /**
     * One line a media section of the answer: its codec and whether the media is sent (the far end
     * receives it and it is on here); then the types of my candidates. Null before the answer.
     */
    public String getStats() {
        String answer = mRemoteDescription, offer = mLocalDescription;
        if (answer == null || offer == null) return null;
        StringBuilder stats = new StringBuilder();
        String[] sections = answer.split("\r\nm=");
        for (int i = 1; i < sections.length; i++) {
            String media = sections[i].substring(0, sections[i].indexOf(' '));
            Matcher codec = Pattern.compile("\r\na=rtpmap:\\d+ (\\S+)").matcher(sections[i]);
            boolean received = !sections[i].contains("\r\na=sendonly") && !sections[i].contains("\r\na=inactive");
            boolean sent = received && (media.equals("video") ? mVideoEnabled : mAudioEnabled);
            stats.append(media).append(": ").append(codec.find() ? codec.group(1) : "none").append(sent ? ", sent\n" : ", not sent\n");
        }
        Set<String> types = new TreeSet<>();
        for (Matcher type = Pattern.compile(" typ (\\w+)").matcher(offer); type.find(); ) types.add(type.group(1));
        return stats.append("candidates: ").append(String.join(", ", types)).toString();
    }

    private static String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02X", RANDOM.nextInt(256)));
        return b.toString();
    }

    /** The far end's answer: the connection comes up when it answers the audio section. */
    public void setRemoteDescription(String sdp) {
        mThread.execute(() -> {
            mRemoteDescription = sdp;
            mConnected = sdp != null && sdp.startsWith("v=0") && sdp.contains("\nm=audio ");
            mObserver.onConnectionChange(this, mConnected);
            Matcher far = Pattern.compile("\r\na=candidate:\\S+ \\d+ \\w+ \\d+ (\\S+) (\\d+) ").matcher(sdp == null ? "" : sdp);
            if (mConnected && far.find()) check(new InetSocketAddress(far.group(1), Integer.parseInt(far.group(2))));
        });
    }

    /** The far end checked in a second; the connection goes down once it can't be reached. */
    private void check(InetSocketAddress far) {
        mThread.schedule(() -> {
            if (!mConnected) return;
            try (Socket socket = new Socket()) {
                socket.connect(far, (int) CHECK_MS);
                check(far);
            } catch (IOException e) {
                mConnected = false;
                mObserver.onConnectionChange(this, false);
            }
        }, CHECK_MS, TimeUnit.MILLISECONDS);
    }

    public void setAudioEnabled(boolean enabled) {
        mAudioEnabled = enabled;
    }

    public void setVideoEnabled(boolean enabled) {
        mVideoEnabled = enabled;
    }

    public void setRemoteAudioEnabled(boolean enabled) {
        mRemoteAudioEnabled = enabled;
    }

    public void close() {
        mThread.execute(() -> {
            if (mConnected) {
                mConnected = false;
                mObserver.onConnectionChange(this, false);
            }
        });
        mThread.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        mThread.shutdown();
    }
}
