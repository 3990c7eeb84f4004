package com.sydabex.anywhere.models;

/**
 * The eleven fields of a startV command: whose video it is and the stream that carries it. Set
 * once in the constructor.
 */
public class ANWVideoStartMessage {
    private final String userId;
    private final String uri;
    private final String host;
    private final String port;
    private final String user;
    private final String password;
    private final String token;
    private final String codec;
    private final String width;
    private final String height;
    private final String frameRate;

    public ANWVideoStartMessage(String userId, String uri, String host, String port, String user, String password, String token,
                                String codec, String width, String height, String frameRate) {
        this.userId = userId;
        this.uri = uri;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.token = token;
        this.codec = codec;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The address of the video server.
     */
    public String getUri() {
        return uri;
    }

    /**
     * The name of the stream on the video server.
     */
    public String getToken() {
        return token;
    }

    public String getCodec() {
        return codec;
    }

    /**
     * Pixels, as text.
     */
    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getFrameRate() {
        return frameRate;
    }
}
