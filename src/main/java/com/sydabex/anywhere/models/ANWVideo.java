package com.sydabex.anywhere.models;

import android.hardware.Camera;

import com.lanrotor.flvframework.FLV_Codec;
import com.lanrotor.flvframework.FLV_CodecContext;
import com.lanrotor.flvframework.FLV_Connection;
import com.lanrotor.flvframework.FLV_Handler;
import com.lanrotor.flvframework.FLV_LogLevel;
import com.lanrotor.flvframework.FLV_Logger;
import com.lanrotor.flvframework.FLV_MediaType;
import com.lanrotor.flvframework.FLV_PixelFormat;
import com.lanrotor.flvframework.FLV_Proxy;
import com.lanrotor.flvframework.FLV_PublishStream;
import com.sydabex.anywhere.controllers.ANWCamera2;
import com.sydabex.common.util.ANWDebug;

/**
 * My camera in the conference: the preview frames of ANWCamera2 (NV21) are published over the FLV
 * framework to the video stream that the server gave with startV, while the video runs.
 */
public class ANWVideo implements Camera.PreviewCallback {
    private static final String TAG = "ANWVideo";

    private static class LazyHolder {
        static final ANWVideo INSTANCE = new ANWVideo();
    }

    public static ANWVideo getInstance() {
        return LazyHolder.INSTANCE;
    }

    private FLV_Connection connection;
    private FLV_PublishStream publishStream;
    private volatile boolean publishing;

    /**
     * Opens the stream of the message; frames flow from then on.
     */
    public synchronized boolean start(ANWVideoStartMessage message) {
        stop();
        try {
            connection = new FLV_Connection(new FLV_Logger() {
                public void handler(FLV_LogLevel level, String text) {
                    ANWDebug.log(TAG, "[" + level.name() + "] " + text, ANWDebug.eSeverityType.VERBOSE);
                }
            }, message.getUri(), FLV_Proxy.Zero, new FLV_Handler() {
                public void handler(String data) {
                    ANWDebug.log(TAG, "Status: " + data);
                }
            });
            FLV_CodecContext video = new FLV_CodecContext();
            video.mediaType = FLV_MediaType.VIDEO;
            video.codec = "H264".equalsIgnoreCase(message.getCodec()) ? FLV_Codec.CODEC_H264 : FLV_Codec.CODEC_FLV1;
            // My camera's preview takes the size that startV asks (the nearest it has), which the stream declares
            ANWCamera2.SetCameraSize(Integer.parseInt(message.getWidth()), Integer.parseInt(message.getHeight()));
            video.width = ANWCamera2.getCameraWidth();
            video.height = ANWCamera2.getCameraHeight();
            video.frameRate = Integer.parseInt(message.getFrameRate());
            video.pixelFormat = FLV_PixelFormat.PIX_FMT_NV21;
            publishStream = connection.Publish(message.getToken(), new FLV_Handler() {
                public void handler(String data) {
                    ANWDebug.log(TAG, "Publish status: " + data);
                }
            }, null, video);
            publishing = true;
            return true;
        } catch (Throwable e) {
            // Also an UnsatisfiedLinkError when the framework's natives are missing
            ANWDebug.log(TAG, "Video start failed", e);
            stop();
            return false;
        }
    }

    /**
     * Frames are dropped until resume.
     */
    public void pause() {
        publishing = false;
    }

    public synchronized void stop() {
        publishing = false;
        try {
            if (publishStream != null) publishStream.Close();
            if (connection != null) connection.Close();
        } catch (Throwable e) {
            ANWDebug.log(TAG, e);
        }
        publishStream = null;
        connection = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        FLV_PublishStream stream = publishStream;
        if (publishing && stream != null) {
            try {
                stream.Write(data);
            } catch (Exception e) {
                ANWDebug.log(TAG, "Frame not sent", e);
            }
        }
    }
}
