package com.taptap.taprtc.net;

public class TapNetException extends Exception {
    /**
     * The HTTP status, or -1 when the call failed without one.
     */
    public final int code;

    public TapNetException(int code, String message) {
        super("HTTP " + code + " " + message);
        this.code = code;
    }

    public TapNetException(Exception cause) {
        super(cause);
        this.code = -1;
    }
}
