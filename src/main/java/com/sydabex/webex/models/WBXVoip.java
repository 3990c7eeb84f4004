/*
 * Runs one voice call over an FLV_Connection to the server's "/telephony" path. InitVoip stores
 * the call parameters, Connect opens the connection and registers the server callbacks, and
 * CallMeBack opens the local audio devices and asks the server to call back. Server callbacks
 * (onLeg, onLegUpdate, onLegMessage) move the call forward until createStreamsAndStartAudio opens
 * a play stream and a publish stream and starts two threads that copy audio between those streams
 * and the device. Three 10 s timers guard the call: a calling timer, an echo ping timer and a
 * health timeout. Most failure paths end in Dispose, which tears down on its own thread and drops
 * the shared instance.
 */
package com.sydabex.webex.models;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.lanrotor.flvframework.FLV_ChannelLayout;
import com.lanrotor.flvframework.FLV_Codec;
import com.lanrotor.flvframework.FLV_CodecContext;
import com.lanrotor.flvframework.FLV_Connection;
import com.lanrotor.flvframework.FLV_Exception;
import com.lanrotor.flvframework.FLV_Handler;
import com.lanrotor.flvframework.FLV_LogLevel;
import com.lanrotor.flvframework.FLV_Logger;
import com.lanrotor.flvframework.FLV_MediaType;
import com.lanrotor.flvframework.FLV_PlayStream;
import com.lanrotor.flvframework.FLV_Proxy;
import com.lanrotor.flvframework.FLV_PublishStream;
import com.lanrotor.flvframework.FLV_SampleFormat;
import com.sydabex.common.util.ANWDebug;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WBXVoip {
	private static final String TAG = "WBXVoip";
	/**
	 * Shared instance, created lazily by getInstance and set to null at the end of dispose, so the
	 * next getInstance after a teardown builds a fresh object.
	 */
	private static WBXVoip wbxVoip;
	/**
	 * Set and cleared under this object's monitor in dispose.run so that overlapping Dispose
	 * requests run the teardown one at a time; a run that finds it set returns at once.
	 */
	private boolean isDisposing = false;
	private static final String TAG_FLV = "WBXVoipActivity_FLV";

	public final voipCallState GetVoipCallState() {
		return myCallState;
	}

	/**
	 * Threshold for logger: FLV messages whose level ordinal is above this one are dropped.
	 */
	private static FLV_LogLevel LEVEL = FLV_LogLevel.VERBOSE;
	private FLV_Connection netConnection;
	private FLV_PublishStream publishStream;
	private FLV_PlayStream playStream;

	private String protocol;
	private String serverAddr;
	private String token;
	private String proxy;
	private String attendeeID;
	private boolean isModerator;
	private String os;
	private String version;
	/**
	 * Last value passed to setOutputMode; initAudioComponent sets it to true for each call.
	 */
	private Boolean onEarSpeaker = false;
	/**
	 * Stream name taken from the onLeg JSON and later passed to netConnection.Play.
	 */
	private String incomingStream;
	/**
	 * Reply to getPhoneID with its quotes removed; used as the pushNewStream argument and as the
	 * publish stream name, so onSetPhoneID must have run before onLeg and
	 * createStreamsAndStartAudio.
	 */
	private String phoneID;

	/**
	 * Makes createStreamsAndStartAudio act once per call, because both onLegUpdate (sendrecv) and
	 * onLegMessage (remoteAnswer) trigger it; Dispose resets it.
	 */
	private boolean isCreateStreamsAndStartAudio = false;
	/**
	 * Bit set: 1 when the play stream reports NetStream.Play.Start, 2 when the publish stream
	 * reports NetStream.Publish.Start, so 3 means both have started.
	 */
	private int publishStreamAndPlayStreamConnected = 0;

	/**
	 * Minimum AudioRecord buffer in bytes for 44100 Hz mono 16-bit, set in initAudioComponent;
	 * RecordMic reads blocks of this size.
	 */
	private int micBufferSize = 0;

	private AudioTrack myAudioTrack = null;
	private AudioTrack myAudioTrackForPhoneMode = null;
	private AudioRecord myMicRecorder = null;
	/**
	 * Loop flag for both audio threads: set true in initAudioComponent, cleared by dispose.
	 */
	private boolean playAgain = false;

	private Timer echoTimer;
	private Timer healthTimer;
	private Timer callingTimer;
	/**
	 * Round trip of the last echo in milliseconds, sent as the payload of the next echo; 0 until
	 * the first reply arrives.
	 */
	private int echoLastTimerValue;
	private Date echoLastSentDate;
	private boolean isTablet = false;
	private Thread myPlayThread = null;
	private Thread myPublishThread = null;

	private WBXVoipConnectStateEvent connectStateEvent;

	private enum streamType {
		PLAY, PUBLISH
	}

	public enum voipCallState {
		DISCONNECTED, // 断开连接
		CONNECTING, // 正在打通
		CONNECTED, // 已打通
		TIMEOUT// 超时
	}

	private voipCallState myCallState = voipCallState.DISCONNECTED;

	// ///////////////////////////////////////////////////////////////////////////////
	/**
	 * APP是否切换手机模式或者耳机模式
	 * 
	 * @param isEar
	 */
	public final void setVoipCallOnEarSpeaker(Boolean isEar) {
		// In any state other than CONNECTED the request is dropped and onEarSpeaker keeps its old
		// value.
		if (GetVoipCallState() == voipCallState.CONNECTED) {
			setOutputMode(isEar);
		}
	}

	/**
	 * 返回当前是否是切换到耳机还是手机播放
	 */
	public final Boolean GetEarSpeakerState() {
		return onEarSpeaker;
	}

	/**
	 * Play thread body: reads a block from playStream and writes it to whichever track is playing;
	 * if neither is playing, the block is discarded.
	 */
	Runnable PlaySound = new Runnable() {

		@Override
		public void run() {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			while (playAgain) // 不断从playstream读数据,进行播放操作.
			{
				try {
					byte[] sound = playStream.Read();
					if (myAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						myAudioTrack.write(sound, 0, sound.length);
					} else if (myAudioTrackForPhoneMode.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						myAudioTrackForPhoneMode.write(sound, 0, sound.length);
					}
				} catch (Exception e) {
					ANWDebug.log(TAG, "Exception in thread PlaySound", e);
					Dispose();
				}
			}
		}
	};

	/**
	 * Publish thread body: each pass allocates a new micBufferSize array, fills it from the
	 * microphone and writes it to publishStream, until playAgain is cleared.
	 */
	Runnable RecordMic = new Runnable() {
		@Override
		public void run() {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			while (playAgain) {
				try {
					byte[] sound_mic = new byte[micBufferSize];
					myMicRecorder.read(sound_mic, 0, sound_mic.length);
					publishStream.Write(sound_mic);
				} catch (Exception e) {
					ANWDebug.log(TAG, "Exception in thread RecordMic", e);
					Dispose();
				}
			}
		}// run;
	};

	// /////////////////////////////////////////////////////////////////////////
	protected void audioConnectStateChanged(voipCallState newVoipCallState) {
		// The new state is stored before the listener runs, so GetVoipCallState already returns it
		// inside the callback, which receives (new, old).
		voipCallState oldVoipCallState = myCallState;
		myCallState = newVoipCallState;

		if (connectStateEvent != null) {
			connectStateEvent.VoipConnectStateChanged(myCallState,
					oldVoipCallState);
		}
	}

	public static WBXVoip getInstance() {
		// Also true after dispose has cleared the field, so each teardown is followed by a new
		// object with no parameters, connection or listener.
		if (wbxVoip == null) {
			ANWDebug.log(TAG, "new WBXVoip");
			wbxVoip = new WBXVoip();
		}

		return wbxVoip;
	}

	private void logger(FLV_LogLevel level, String message) {
		// Example: a message whose level ordinal is one above LEVEL's is dropped; equal or lower
		// ordinals are logged under TAG_FLV with the level name in brackets.
		if (level.ordinal() > LEVEL.ordinal()) {
			return;
		}

		ANWDebug.log(TAG_FLV, "[" + level.name() + "] " + message);
	}

	// 打电话参数对象，对象内部属性配置成在创建语音链接时使用的数据，包括（协议、连接服务地址、准入牌、代理名字、连接用户编号、主持人标志，操作系统名称和版本号）
	public void InitVoip(String _protocol, String _serverAddr, String _token,
			String _proxy, String _attendeeID, boolean _isModerator,
			String _os, String _version, boolean _isTablet) {
		// Must run before Connect and CallMeBack, which build the URL and the callback request
		// from these fields.
		protocol = _protocol;
		serverAddr = _serverAddr;
		token = _token;
		proxy = _proxy;
		attendeeID = _attendeeID;
		isModerator = _isModerator;
		os = _os;
		version = _version;
		this.isTablet = _isTablet;
	}

	public void SetConnectStateEvent(WBXVoipConnectStateEvent event) {
		// Only one listener is kept; dispose clears it, so it has to be set again after each
		// teardown.
		this.connectStateEvent = event;
	}

	// 创建音频连接
	public boolean Connect() {
		try {
			netConnection = new FLV_Connection(new FLV_Logger() {
				public void handler(FLV_LogLevel level, String message) {
					logger(level, message);
				}
			}, protocol + "://" + serverAddr + "/telephony", FLV_Proxy.Zero,
					new FLV_Handler() {
						public void handler(String data) {
							onStatus(data);
						}
					});

			// Callbacks are registered before any Call so that server messages triggered by
			// requestService or getPhoneID are routed.
			netConnection.AddCallbackHandler("onLeg", new FLV_Handler() {
				public void handler(String data) {
					onLeg(data);
				}
			});
			netConnection.AddCallbackHandler("onLegUpdate", new FLV_Handler() {
				public void handler(String data) {
					onLegUpdate(data);
				}
			});
			netConnection.AddCallbackHandler("onLegMessage",
					new FLV_Handler() {
						public void handler(String data) {
							onLegMessage(data);
						}
					});
			netConnection.AddCallbackHandler("onEcho", new FLV_Handler() {
				public void handler(String data) {
					onEcho(data);
				}
			});

			// The argument is a JSON string literal; the getPhoneID reply arrives asynchronously
			// in onSetPhoneID.
			netConnection
					.Call("requestService", "\"telephony\"", null);
			netConnection.Call("getPhoneID", null, new FLV_Handler() {
				public void handler(String data) {
					onSetPhoneID(data);
				}
			});
			// True only means the requests were sent; the phone ID and the leg events come later.
			return true;
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to open the audio connection.", e);
			Dispose();
			return false;
		}
	}

	public void Dispose() {
		try {
			// Teardown runs on a new thread, so callers, including the audio threads that dispose
			// interrupts and joins, are not blocked by it.
			Thread thread = new Thread(new dispose());
			thread.start();
		} catch (Exception e) {
			// When the thread cannot start, state, listener and instance are cleared here without
			// releasing the audio devices or closing the connection.
			ANWDebug.log(TAG,
					"Failed to launch the disposing thread about the audio connection.",
					e);
			audioConnectStateChanged(voipCallState.DISCONNECTED);
			// clean Events
			connectStateEvent = null;
			wbxVoip = null;
		} finally {
			// Runs on both paths and immediately, before the disposing thread has finished.
			isCreateStreamsAndStartAudio = false;
		}
	}

	// APP在音频/手机之间进行切换。

	public void setOutputMode(Boolean _onEarSpeaker) {
		try {
			ANWDebug.log(TAG, "setOutputMode:" + _onEarSpeaker,
					ANWDebug.eSeverityType.INFO);
			this.onEarSpeaker = _onEarSpeaker;
			// Tablet or ear mode plays through the STREAM_VOICE_CALL track; otherwise through the
			// STREAM_MUSIC track, stopping the other one so that at most one receives PlaySound
			// data.
			if (isTablet || _onEarSpeaker) {
				if (myAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					myAudioTrack.flush();
					myAudioTrack.stop();
				}
				if (myAudioTrackForPhoneMode.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
					myAudioTrackForPhoneMode.play();
				}
			} else {
				if (myAudioTrackForPhoneMode.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					myAudioTrackForPhoneMode.flush();
					myAudioTrackForPhoneMode.stop();
				}
				if (myAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
					myAudioTrack.play();
				}

			}
		} catch (Exception ex) {
			// Errors such as tracks not yet created by initAudioComponent are only logged; the
			// call continues.
			ANWDebug.log(TAG, "General Exception in setOutputMode()", ex);
		}
	}

	//CallMeBack，初始化音频，发送服务(getPhoneIDAndCallMeBack)
	public void CallMeBack() {
		ANWDebug.log(TAG, "Start the CallMeBack process.",
				ANWDebug.eSeverityType.INFO);
		// Runs first, so the state becomes CONNECTING and the microphone is recording before the
		// request is sent.
		initAudioComponent();
		String isModerator_ = (this.isModerator ? "true" : "false");
		// Seven quoted strings, inserted as they are; e.g. token t, proxy p, attendee 5, not
		// moderator, version 2, os 10 give ["t","p","5","false","2","Android 10", "true"].
		String jsonFormat = "[\"" + token + "\",\"" + proxy + "\",\""
				+ attendeeID + "\",\"" + isModerator_ + "\",\"" + version
				+ "\",\"Android " + os + "\", \"true\"]";
        //创建启动定时器
		if (callingTimer != null) {
			callingTimer.cancel();
			callingTimer = null;
		}
		// If no onLeg cancels this within 10 s, callingTimerTask disposes the call.
		callingTimer = new Timer();
		callingTimer.schedule(new callingTimerTask(), 10000L);

		// Start up our heath timer...
		ANWDebug.log(TAG, "Starting the health timer...",
				ANWDebug.eSeverityType.DEBUG);
		healthTimer = new Timer();

		try {
			// Needs the connection created by Connect; the reply is delivered through the
			// onLeg/onLegUpdate callbacks, not here.
			netConnection.Call("getPhoneIDAndCallMeBack", jsonFormat, null);
		} catch (FLV_Exception e) {
			ANWDebug.log(TAG, "Failed to call getPhoneIDAndCallMeBack function",
					e);
			Dispose();
		}
	}

	// APP 发送DTMF 信息
	public void sendDTMF(String dtmf) {
		try {
			ANWDebug.log(TAG, "sendDTMF:" + dtmf,
					ANWDebug.eSeverityType.INFO);
			// Example: dtmf "5" gives {"type":"leg.message.type.dtmf","data":"5"}; a failure is
			// only logged and the call stays up.
			String dtmfInfo = "{\"type\":\"leg.message.type.dtmf\",\"data\":\""
					+ dtmf + "\"}";
			netConnection.Call("sendLegMessage", dtmfInfo, null);
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to send dtmf", e);
		}
	}

	// ////////////////////////////////////////////////////////////	
	//相应方法的实例
	private void onSetPhoneID(String data) {
		ANWDebug.log(TAG, "onSetPhoneID:" + data,
				ANWDebug.eSeverityType.INFO);
		try {
			// Remove the quotes.
			phoneID = data.substring(1, data.length() - 1);

			// Both the bare and the still-quoted ERROR forms count as a failed lookup.
			if (phoneID.equalsIgnoreCase("ERROR")
					|| phoneID.equalsIgnoreCase("\"ERROR\"")) {
				ANWDebug.log(
						TAG,
						"onSetPhoneID(ERROR). Maybe proxy name is valid or proxy web service is unreachable.",
						ANWDebug.eSeverityType.ERROR);
				Dispose();
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to getAsync phone id", e);
			Dispose();
		}
	}

	private void onStatus(String data) {
		ANWDebug.log(TAG, "onStatus:" + data,
				ANWDebug.eSeverityType.INFO);
		try {
			JSONObject json = new JSONObject(data);
			// Only a closed connection ends the call; other status values and parse errors are
			// just logged.
			if (json.getString("value").equalsIgnoreCase(
					"NetConnection.Connect.Closed")) {
				Dispose();
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to process onStatus", e);
		}
	}

	/**
	 * 收到此呼叫通知后，记录来流名称，请求服务器推送数据流（发送phoneID）。
	 * 关闭呼叫定时器，启动10s的echo定时器，检查连接是否还在。
	 */
	private void onLeg(String data) {
		ANWDebug.log(TAG, "onLeg:" + data, ANWDebug.eSeverityType.INFO);
		try {
			// A leg from the server answers the callback request, so the calling timeout is no
			// longer needed.
			if (callingTimer != null) {
				callingTimer.cancel();
				callingTimer = null;
			}

			JSONObject json = new JSONObject(data);

			incomingStream = json.getString("incomingStream");

			// Requires phoneID from onSetPhoneID; a null phoneID is passed as is.
			netConnection.Call("pushNewStream", phoneID, null);

			if (echoTimer != null) {
				echoTimer.cancel();
				echoTimer = null;
			}

			// Starts the echo cycle: 10 s later echoTimerTask sends the first echo and arms the
			// health timeout.
			echoTimer = new Timer();
			echoTimer.schedule(new echoTimerTask(), 10000L);
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to process onLeg", e);
			Dispose();
		}
	}

	/**
	 * 对方应答后创建音频数据流
	 */
	private void onLegMessage(String data) {
		ANWDebug.log(TAG, "onLegMessage:" + data,
				ANWDebug.eSeverityType.INFO);
		try {
			JSONObject json = new JSONObject(data);
			String txt = json.getString("data");

			// One of the two triggers for audio; if onLegUpdate already started it, this call
			// returns at the flag check.
			if (txt.equalsIgnoreCase("message.indication.remoteAnswer")) {
				createStreamsAndStartAudio();
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to process onLegMessage", e);
			Dispose();
		}
	}

	/**
	 * 根据呼叫状态调用相应的服务器方法
	 */
	private void onLegUpdate(String data) {
		ANWDebug.log(TAG, "onLegUpdate:" + data,
				ANWDebug.eSeverityType.INFO);
		try {
			JSONObject json = new JSONObject(data);
			String status = json.getString("status");
			// Drives the leg forward: init asks for ring, ring asks for send/receive, sendrecv
			// starts audio, hangup disposes; other statuses are ignored.
			if (status.equalsIgnoreCase("leg.state.init")) {
				netConnection.Call("setLegStateRing", null, null);
			} else if (status.equalsIgnoreCase("leg.state.ring")) {
				netConnection.Call("setLegStateSendRecv", null, null);
			} else if (status.equalsIgnoreCase("leg.state.sendrecv")) {
				createStreamsAndStartAudio();
			} else if (status.equalsIgnoreCase("leg.state.hangup")) {
				Dispose();
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to process onLegUpdate", e);
			Dispose();
		}

	}

	/**
	 * onEcho 收到返回的echo。 关闭timer计时器
	 */
	private void onEcho(String data) {
		try {
			// A reply cancels both the pending echo and the health timeout armed when the echo was
			// sent.
			if (echoTimer != null) {
				echoTimer.cancel();
				echoTimer = null;
			}

			if (healthTimer != null) {
				healthTimer.cancel();
				healthTimer.purge();
				healthTimer = null;
			}

			// Example: echo sent at t, reply at t + 120 ms gives 120, which becomes the next
			// echo's payload; without a prior echo echoLastSentDate is null, which throws and
			// disposes.
			echoLastTimerValue = (int) (new Date().getTime() - echoLastSentDate
					.getTime());

			ANWDebug.log(TAG, "Echo received. (" + echoLastTimerValue + ")");

			// The next echo goes out 10 s after this reply, so pings are spaced by the round trip
			// plus 10 s.
			echoTimer = new Timer();
			echoTimer.schedule(new echoTimerTask(), 10000L);
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to process onEcho", e);
			Dispose();
		}
	}

	private void onPlayStatusChanged(String data) {
		ANWDebug.log(TAG, "onPlayStatusChanged:" + data);
		onStreamStatusChanged(data, streamType.PLAY);
	}

	private void onPublishStatusChanged(String data) {
		ANWDebug.log(TAG, "onPublisdhStatusChanged:" + data);
		onStreamStatusChanged(data, streamType.PUBLISH);
	}

	/**
	 * Shared handler for both streams; type only changes log text.
	 */
	private void onStreamStatusChanged(String data, streamType type) {
		JSONObject json = null;
		try {
			json = new JSONObject(data);
		} catch (JSONException e1) {
			ANWDebug.log(TAG, "Failed to parse the " + type
					+ " status json", e1);
			return;
		}

		String level = "";
		try {
			level = json.getString("level");
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to parse the " + type
					+ " status level", e);
			return;
		}

		// Any error level ends the call; the severity only reflects whether both streams had
		// already started.
		if (level.equalsIgnoreCase("error")) {
			try {
				String code = json.getString("code");
				String description = json.getString("description");

				// Both streams already started: log as an error.
				if (publishStreamAndPlayStreamConnected == 3) {
					ANWDebug.log(TAG, "Exception in the "
							+ type
							+ " status:" + code + "-" + description,
							ANWDebug.eSeverityType.ERROR);
				}
				// Otherwise log as a warning.
				else {
					ANWDebug.log(TAG, "Exception in the "
							+ type
							+ " status:" + code + "-" + description,
							ANWDebug.eSeverityType.WARN);
				}

				Dispose();
			} catch (Exception e) {
				ANWDebug.log(TAG, "Failed to parse the " + type
						+ " status error", e);
			}
		} else if (level.equalsIgnoreCase("status")) {
			try {
				String value = json.getString("value");
				if (value.equalsIgnoreCase("NetStream.Play.Start")) {
					// Bits are ORed in either order, e.g. publish start gives 2, then play start
					// gives 3 and reports CONNECTED; a start with the other bit unset only records
					// its own bit.
					publishStreamAndPlayStreamConnected |= 1;
					if (publishStreamAndPlayStreamConnected == 3) {
						audioConnectStateChanged(voipCallState.CONNECTED);
					}
				} else if (value.equalsIgnoreCase("NetStream.Publish.Start")) {
					publishStreamAndPlayStreamConnected |= 2;
					if (publishStreamAndPlayStreamConnected == 3) {
						audioConnectStateChanged(voipCallState.CONNECTED);
					}
				} else if (value
						.equalsIgnoreCase("NetStream.Play.UnpublishNotify")) {
					Dispose();
				}
			} catch (Exception e) {
				ANWDebug.log(TAG, "Failed to parse the " + type
						+ " status", e);
			}
		}
	}

	/**
	 * 初始化语音
	 */
	private void initAudioComponent() {
		// Sets playAgain before any thread exists, so the loops run once they are started.
		audioConnectStateChanged(voipCallState.CONNECTING);
		playAgain = true;
		// One minimum buffer size for 44100 Hz mono PCM 16-bit is used for both tracks, matching
		// the format declared to the streams in publishAndPlay.
		int myBufferSize = AudioTrack.getMinBufferSize(44100,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		myAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				myBufferSize,// 所需的bufferSize为最小值
				AudioTrack.MODE_STREAM);

		myAudioTrackForPhoneMode = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
				44100, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, myBufferSize,// 所需的bufferSize为最小值
				AudioTrack.MODE_STREAM);

		// Both tracks are new and stopped, so this starts the voice-call track only and records
		// ear mode.
		setOutputMode(true);
		// Voip数据流初始化完毕

		micBufferSize = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		myMicRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, micBufferSize);
		// Recording starts at CallMeBack, before any stream exists; data is consumed only once
		// RecordMic runs.
		myMicRecorder.startRecording();
	}

	/**
	 * 发布并播放DEVICEVOIP数据
	 */
	private boolean publishAndPlay() {
		try {
			// Cleared before the new streams can report, so stale bits from an earlier call cannot
			// count toward 3.
			publishStreamAndPlayStreamConnected = 0;
			// Raw 44100 Hz mono signed 16-bit audio with no codec, the same format the AudioTrack
			// and AudioRecord use, so PlaySound and RecordMic copy bytes unchanged.
			FLV_CodecContext scc = new FLV_CodecContext();
			scc.mediaType = FLV_MediaType.AUDIO;
			scc.codec = FLV_Codec.CODEC_NONE;
			scc.sampleRate = 44100;
			scc.channelLayout = FLV_ChannelLayout.LAYOUT_MONO;
			scc.sampleFormat = FLV_SampleFormat.SAMPLE_FMT_S16;

			// Left at its defaults and passed as Publish's second context.
			FLV_CodecContext scc2 = new FLV_CodecContext();
			playStream = netConnection.Play(incomingStream,
					new FLV_Handler() {
						public void handler(String data) {
							onPlayStatusChanged(data);
						}
					}, scc);

			publishStream = netConnection.Publish(phoneID,
					new FLV_Handler() {
						public void handler(String data) {
							onPublishStatusChanged(data);
						}
					}, scc, scc2);

			// True means both streams were requested; CONNECTED comes later from their status
			// callbacks.
			return true;
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to start the play and publish", e);
			return false;
		}
	}

	private boolean startPlayingThread() {
		try {
			// Started only after publishAndPlay, because PlaySound reads playStream directly.
			myPlayThread = new Thread(PlaySound);
			myPlayThread.start();
			return true;
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to start the playing thread", e);
			return false;
		}
	}

	private boolean startPublishingThread() {
		try {
			// Started after the play thread and after publishStream exists, because RecordMic
			// writes to it directly.
			myPublishThread = new Thread(RecordMic);
			myPublishThread.start();
			return true;
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to start the publishing thread", e);
			return false;
		}
	}

	private void createStreamsAndStartAudio() {
		try {
			// The flag is set before the work, so a second trigger returns even if the first
			// attempt failed and disposed.
			if (isCreateStreamsAndStartAudio) {
				return;
			}

			isCreateStreamsAndStartAudio = true;
			if (publishAndPlay()) {
				if (startPlayingThread()) {
					if (startPublishingThread()) {
						ANWDebug.log(TAG,
								"createStreamsAndStartAudio done.",
								ANWDebug.eSeverityType.DEBUG);
					} else {
						Dispose();
					}
				} else {
					Dispose();
				}
			} else {
				Dispose();
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to start the publishing thread", e);
			Dispose();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private class healthTimerTask extends TimerTask {

		@Override
		public void run() {

			// Runs when 10 s pass after an echo with no onEcho to cancel it; listeners see TIMEOUT
			// here and later DISCONNECTED from dispose.
			ANWDebug.log(TAG,
					"No echo received in time, stopping call...",
					ANWDebug.eSeverityType.ERROR);

			if (healthTimer != null) {
				healthTimer.cancel();
				healthTimer = null;
			}

			audioConnectStateChanged(voipCallState.TIMEOUT);
			Dispose();

		}
	}

	private class callingTimerTask extends TimerTask {

		@Override
		public void run() {
			// No TIMEOUT is reported on this path, only DISCONNECTED from dispose.
			ANWDebug.log(TAG,
					"Timer raised when trying to connect to media server",
					ANWDebug.eSeverityType.WARN);

			if (callingTimer != null) {
				callingTimer.cancel();
				callingTimer = null;
			}

			Dispose();
		}

	}

	private class echoTimerTask extends TimerTask {

		@Override
		public void run() {
			try {
				if (echoTimer != null) {
					echoTimer.cancel();
					echoTimer = null;
				}

				// With no connection nothing is sent and no further echo or timeout is scheduled.
				if (netConnection != null) {
					if (healthTimer != null) {
						healthTimer.cancel();
						healthTimer.purge();
					}

					// The timeout is armed before the echo is sent, so a reply always finds a
					// health timer to cancel.
					healthTimer = new Timer();
					healthTimer.schedule(new healthTimerTask(), 10000L);

					echoLastSentDate = new Date();
					String echoMsg = String.valueOf(echoLastTimerValue);

					ANWDebug.log(TAG, "echoLastTimerValue:"
							+ String.valueOf(echoLastTimerValue));
					netConnection.Call("echo", echoMsg, null);
				}
			} catch (Exception e) {
				ANWDebug.log(TAG, "Failed to process echoTimer_Elapsed", e);
				Dispose();
			}

		}

	}

	private class dispose implements Runnable {

		@Override
		public void run() {
			ANWDebug.log(TAG, "WBXVoip Dispose called",
					ANWDebug.eSeverityType.INFO);

			// Check and set happen under one lock, so a concurrent second run returns at once;
			// after the finally block clears the flag a later Dispose runs the whole teardown
			// again.
			synchronized (WBXVoip.this) {
				if (isDisposing) {
					return;
				}
				isDisposing = true;
			}

			try {

				// Stopping the Health Timer
				ANWDebug.log(TAG, "Stopping the health timer...",
						ANWDebug.eSeverityType.DEBUG);
				// Timers are cancelled first so their tasks do not start new echoes or Dispose
				// requests during teardown.
				if (healthTimer != null) {
					healthTimer.cancel();
					healthTimer = null;
				}

				// Stopping the calling timer
				ANWDebug.log(TAG, "Stopping the calling timer...",
						ANWDebug.eSeverityType.DEBUG);
				if (callingTimer != null) {
					callingTimer.cancel();
					callingTimer = null;
				}

				// Stopping the echo timer
				ANWDebug.log(TAG, "Stopping the echo timer...",
						ANWDebug.eSeverityType.DEBUG);
				if (echoTimer != null) {
					echoTimer.cancel();
					echoTimer = null;
				}

				// Stopping any audio threads.
				try {
					ANWDebug.log(TAG,
							"Stopping the playing and publish threads...",
							ANWDebug.eSeverityType.DEBUG);

					// Ends both loops after their current pass; the interrupts and joins below
					// wait for that.
					playAgain = false;

					if (myAudioTrack != null) {
						if (myAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							myAudioTrack.flush();
							myAudioTrack.stop();
						}
					}

					if (myAudioTrackForPhoneMode != null) {
						if (myAudioTrackForPhoneMode.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							myAudioTrackForPhoneMode.flush();
							myAudioTrackForPhoneMode.stop();
						}
					}

					if (myAudioTrack != null)
						myAudioTrack.release();

					if (myAudioTrackForPhoneMode != null)
						myAudioTrackForPhoneMode.release();

					if (myMicRecorder != null) {
						myMicRecorder.stop();
					}

					if (myPlayThread != null) {
						myPlayThread.interrupt();
					}
					if (myPublishThread != null) {
						myPublishThread.interrupt();
					}

					// Each join waits at most 1 s, so this step waits at most about 2 s in total.
					if (myPlayThread != null) {
						myPlayThread.join(1000);
					}

					if (myPublishThread != null) {
						myPublishThread.join(1000);
					}

					// Released only after the joins, so the publish thread has had time to leave
					// its loop before the recorder goes away.
					if (myMicRecorder != null) {
						myMicRecorder.release();
						myMicRecorder = null;
					}

					myPlayThread = null;
					myPublishThread = null;
				} catch (Exception e2) {
					ANWDebug.log(TAG,
							"Failed to stop the audio threads.", e2);
				}

				try {
					ANWDebug.log(TAG, "Closing the audio connection...",
							ANWDebug.eSeverityType.DEBUG);
					// A failure here, including a connection never created by Connect, is only
					// logged and the finally block still runs.
					netConnection.Close();
				} catch (Exception e2) {
					ANWDebug.log(TAG,
							"Failed to close the audio connection.", e2);
				}
			} catch (Exception e) {
				ANWDebug.log(TAG,
						"Failed to dispose properly the audio connection.",
						e);
			} finally {
				synchronized (WBXVoip.this) {
					isDisposing = false;
				}
				// Reported after the flag is cleared; then the listener and the shared instance
				// are dropped, so getInstance creates a new object next time.
				audioConnectStateChanged(voipCallState.DISCONNECTED);

				// clean Events
				connectStateEvent = null;
				wbxVoip = null;
			}
		}

	}
}
