/*
 * Runs one VoIP call as a process-wide singleton. call opens the connection and registers the
 * server callbacks. Leg updates then step the call through init, ring and sendrecv, and at
 * sendrecv startAudio plays the incoming stream to an AudioTrack and publishes microphone PCM on
 * two threads. hangUp can be reached from a closed connection, a hangup leg state, a stream error
 * or a failing audio thread; it tears everything down and returns to DISCONNECTED. The state
 * changes under the object's lock, and the reply to getPhoneID must arrive before onLeg and
 * startAudio use phoneId.
 */
package com.sydabex.anywhere.models;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.lanrotor.flvframework.FLV_ChannelLayout;
import com.lanrotor.flvframework.FLV_Codec;
import com.lanrotor.flvframework.FLV_CodecContext;
import com.lanrotor.flvframework.FLV_Connection;
import com.lanrotor.flvframework.FLV_Handler;
import com.lanrotor.flvframework.FLV_LogLevel;
import com.lanrotor.flvframework.FLV_Logger;
import com.lanrotor.flvframework.FLV_MediaType;
import com.lanrotor.flvframework.FLV_PlayStream;
import com.lanrotor.flvframework.FLV_Proxy;
import com.lanrotor.flvframework.FLV_PublishStream;
import com.lanrotor.flvframework.FLV_SampleFormat;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.common.util.ANWDebug;

import org.json.JSONObject;

/**
 * The VoIP call of this client into the conference, over the FLV framework: a connection to the
 * telephony service of the media server, a leg that the server rings and answers, then the
 * microphone published and the conference played, as 44.1 kHz mono 16-bit PCM.
 */
public class ANWIPCall {
    private static final String TAG = "ANWIPCall";
    /**
     * Shared by the codec context, the AudioTrack and the AudioRecord, so stream and device
     * formats agree; change them together.
     */
    private static final int SAMPLE_RATE = 44100;

    public enum VoIPCallState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        TIMEOUT
    }

    private static ANWIPCall instance;

    /**
     * Created lazily under the class lock, so every caller shares one call state.
     */
    public static synchronized ANWIPCall getInstance() {
        if (instance == null) {
            instance = new ANWIPCall();
        }
        return instance;
    }

    /**
     * Volatile so GetVoipCallState can read it without taking the lock.
     */
    private volatile VoIPCallState callState = VoIPCallState.DISCONNECTED;
    /**
     * Set to true when audio starts and reset to false by hangUp.
     */
    private Boolean onEarSpeaker = false;

    private FLV_Connection connection;
    private FLV_PublishStream publishStream;
    private FLV_PlayStream playStream;
    private AudioTrack track;
    private AudioRecord microphone;
    /**
     * Loop condition of both audio threads; hangUp clears it to stop them.
     */
    private volatile boolean audioRunning;
    private Thread playThread, recordThread;
    /**
     * Filled asynchronously by the getPhoneID reply, then used as the pushed stream and the
     * published stream name.
     */
    private String phoneId;
    private String incomingStream;

    public final VoIPCallState GetVoipCallState() {
        return callState;
    }

    /**
     * True while the call plays through the ear speaker rather than the loudspeaker.
     */
    public final boolean GetEarSpeakerState() {
        return onEarSpeaker;
    }

    /**
     * Taken only while the call is up; ANWDialController routes the sound accordingly.
     */
    public final void setVoipCallOnEarSpeaker(Boolean isEar) {
        // Ignored unless connected, so the value cannot be set before audio starts or after hangUp
        // resets it.
        if (callState == VoIPCallState.CONNECTED) {
            onEarSpeaker = isEar;
        }
    }

    /**
     * Joins the conference described by startVoIp: the server named by the message, for its
     * participant, with the signature token of the conference's PBX.
     */
    public synchronized void call(ANWMessageVoIP message) {
        // A second call while connecting or connected is dropped, keeping one connection at a
        // time.
        if (callState != VoIPCallState.DISCONNECTED) {
            return;
        }
        setState(VoIPCallState.CONNECTING);
        try {
            connection = new FLV_Connection(new FLV_Logger() {
                public void handler(FLV_LogLevel level, String text) {
                    ANWDebug.log(TAG, "[" + level.name() + "] " + text, ANWDebug.eSeverityType.VERBOSE);
                }
            }, message.getProtocol() + "://" + message.getServer() + "/telephony", FLV_Proxy.Zero, new FLV_Handler() {
                public void handler(String data) {
                    // A closed connection ends the call from the server's side as well.
                    if (data.contains("NetConnection.Connect.Closed")) {
                        hangUp();
                    }
                }
            });
            // Callbacks are registered before the service is requested, so they exist when the
            // server starts sending leg events.
            connection.AddCallbackHandler("onLeg", new FLV_Handler() {
                public void handler(String data) {
                    onLeg(new RSPAudio(data));
                }
            });
            connection.AddCallbackHandler("onLegUpdate", new FLV_Handler() {
                public void handler(String data) {
                    onLegUpdate(new RSPAudio(data));
                }
            });
            // The argument is a JSON string literal, hence the embedded quotes.
            connection.Call("requestService", "\"telephony\"", null);
            connection.Call("getPhoneID", null, new FLV_Handler() {
                public void handler(String data) {
                    // The id comes quoted
                    phoneId = data.replace("\"", "");
                }
            });
            // A JSON array in the order token, server id, user id.
            String join = new org.json.JSONArray().put(message.getTokenID()).put(message.getServerID()).put(message.getUserID()).toString();
            connection.Call("getPhoneIDAndCallMeBack", join, null);
        } catch (Throwable e) {
            // Also an UnsatisfiedLinkError when the framework's natives are missing
            ANWDebug.log(TAG, "VoIP call failed", e);
            // Resets CONNECTING back to DISCONNECTED, so a later call can try again.
            hangUp();
        }
    }

    /**
     * The leg of this call: the server pushes the conference to its incoming stream.
     */
    private void onLeg(RSPAudio leg) {
        try {
            // Kept for startAudio, which plays this stream.
            incomingStream = leg.incomingStream;
            connection.Call("pushNewStream", phoneId, null);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            hangUp();
        }
    }

    private void onLegUpdate(RSPAudio leg) {
        try {
            // init asks to ring, ring asks for sendrecv, sendrecv starts audio, and hangup ends
            // the call; other statuses are ignored, and case does not matter.
            if ("leg.state.init".equalsIgnoreCase(leg.status)) {
                connection.Call("setLegStateRing", null, null);
            } else if ("leg.state.ring".equalsIgnoreCase(leg.status)) {
                connection.Call("setLegStateSendRecv", null, null);
            } else if ("leg.state.sendrecv".equalsIgnoreCase(leg.status)) {
                startAudio();
            } else if ("leg.state.hangup".equalsIgnoreCase(leg.status)) {
                hangUp();
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            hangUp();
        }
    }

    private synchronized void startAudio() throws Exception {
        // A repeated sendrecv update opens no second streams or threads.
        if (audioRunning) {
            return;
        }
        // One context describes both directions: 44100 Hz mono 16-bit samples, the same format the
        // AudioTrack and AudioRecord below use.
        FLV_CodecContext pcm = new FLV_CodecContext();
        pcm.mediaType = FLV_MediaType.AUDIO;
        pcm.codec = FLV_Codec.CODEC_NONE;
        pcm.sampleRate = SAMPLE_RATE;
        pcm.channelLayout = FLV_ChannelLayout.LAYOUT_MONO;
        pcm.sampleFormat = FLV_SampleFormat.SAMPLE_FMT_S16;
        playStream = connection.Play(incomingStream, new FLV_Handler() {
            public void handler(String data) {
                onStreamStatus(data);
            }
        }, pcm);
        publishStream = connection.Publish(phoneId, new FLV_Handler() {
            public void handler(String data) {
                onStreamStatus(data);
            }
        }, pcm, new FLV_CodecContext());

        int trackBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, trackBuffer, AudioTrack.MODE_STREAM);
        // micBuffer is also the chunk size the record thread reads.
        final int micBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, micBuffer);
        // Devices start and audioRunning is set before the threads start; otherwise both loops
        // would exit at once.
        track.play();
        microphone.startRecording();
        audioRunning = true;
        onEarSpeaker = true;

        // Writes each chunk from the play stream to the track in full.
        playThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (audioRunning) {
                        byte[] sound = playStream.Read();
                        track.write(sound, 0, sound.length);
                    }
                } catch (Exception e) {
                    ANWDebug.log(TAG, "Playing stopped", e);
                    // Safe to call from both threads: hangUp is synchronized and returns at once
                    // if already disconnected.
                    hangUp();
                }
            }
        }, "ANWIPCallPlay");
        recordThread = new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] sound = new byte[micBuffer];
                    while (audioRunning) {
                        int read = microphone.read(sound, 0, sound.length);
                        // Zero or negative results (error codes) are skipped, and a short read is
                        // trimmed; for example, 1000 bytes read into a 3528-byte buffer publishes
                        // a 1000-byte copy.
                        if (read > 0) {
                            publishStream.Write(read == sound.length ? sound : java.util.Arrays.copyOf(sound, read));
                        }
                    }
                } catch (Exception e) {
                    ANWDebug.log(TAG, "Publishing stopped", e);
                    hangUp();
                }
            }
        }, "ANWIPCallRecord");
        playThread.start();
        recordThread.start();
        // CONNECTED is set only after both threads are running.
        setState(VoIPCallState.CONNECTED);
    }

    /**
     * A stream error or the end of the conference's stream ends the call.
     */
    private void onStreamStatus(String data) {
        try {
            JSONObject status = new JSONObject(data);
            // Ends the call when the level is "error" or the value is
            // "NetStream.Play.UnpublishNotify"; an unparsable status is only logged and the call
            // goes on.
            if ("error".equalsIgnoreCase(status.optString("level"))
                    || "NetStream.Play.UnpublishNotify".equalsIgnoreCase(status.optString("value"))) {
                hangUp();
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Ends the call and frees the sound and the connection; the listeners hear of it.
     */
    public void hangUp() {
        synchronized (this) {
            if (callState == VoIPCallState.DISCONNECTED) {
                return;
            }
            // Cleared first so the loops stop before the devices they use are stopped and
            // released.
            audioRunning = false;
            try {
                if (microphone != null) {
                    microphone.stop();
                    microphone.release();
                }
                if (track != null) {
                    track.stop();
                    track.release();
                }
                if (playStream != null) playStream.Close();
                if (publishStream != null) publishStream.Close();
                if (connection != null) connection.Close();
            } catch (Throwable e) {
                ANWDebug.log(TAG, "Hang up", e);
            }
            microphone = null;
            track = null;
            playStream = null;
            publishStream = null;
            connection = null;
            onEarSpeaker = false;
            setState(VoIPCallState.DISCONNECTED);
        }
        // Called outside the lock, and only when a call was actually active, not when already
        // disconnected.
        ANWController.getInstance().voipDisconnected();
    }

    private void setState(VoIPCallState state) {
        // Logs each transition as old -> new before storing it.
        ANWDebug.log(TAG, "VoIP call " + callState + " -> " + state, ANWDebug.eSeverityType.INFO);
        callState = state;
    }
}
