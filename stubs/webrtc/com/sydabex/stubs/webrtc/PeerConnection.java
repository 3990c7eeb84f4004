/*
 * Stand-in for the WebRTC media engine, which can't run here (no WebRTC build served by a registry
 * runs outside Android): a peer connection that moves no media. It makes a local SDP offer (an
 * audio section, and a video section unless the call is audio only, each with a host candidate),
 * reports ICE gathering complete a moment later, and once it has the far end's answer reports the
 * connection up, or down when the answer has no audio section; close() reports it down. The audio,
 * video and speaker switches only keep their state. Observer calls come on the connection's own
 * thread. com.sydabex.vision.controllers.WebRTCController drives it.
 */
package com.sydabex.stubs.webrtc;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PeerConnection {

    public interface Observer {
        void onIceGatheringComplete(PeerConnection connection);

        void onConnectionChange(PeerConnection connection, boolean connected);
    }

    /** How long the candidates take to gather. */
    private static final long GATHERING_MS = 50;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final boolean mWithVideo;
    private final Observer mObserver;
    private final ExecutorService mThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PeerConnectionStandIn");
        t.setDaemon(true);
        return t;
    });
    private volatile String mLocalDescription;
    private volatile boolean mConnected;
    private volatile boolean mAudioEnabled = true;
    private volatile boolean mVideoEnabled = true;
    private volatile boolean mRemoteAudioEnabled = true;

    public PeerConnection(boolean withVideo, Observer observer) {
        mWithVideo = withVideo;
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
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\na=setup:actpass\r\n")
                .append("a=candidate:1 1 udp 2122260223 127.0.0.1 ").append(40000 + RANDOM.nextInt(20000))
                .append(" typ host\r\na=end-of-candidates\r\n");
    }

    private static String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02X", RANDOM.nextInt(256)));
        return b.toString();
    }

    /** The far end's answer: the connection comes up when it answers the audio section. */
    public void setRemoteDescription(String sdp) {
        mThread.execute(() -> {
            mConnected = sdp != null && sdp.startsWith("v=0") && sdp.contains("\nm=audio ");
            mObserver.onConnectionChange(this, mConnected);
        });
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
        mThread.shutdown();
    }
}
