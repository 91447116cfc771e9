/*
 * Errors from the RTC engine with a numeric code. The constructors that take no code, including
 * the one with a cause, set it to -1.
 */
package com.taptap.taprtc;

public class TapRTCException extends Exception {
    public final int code;

    public TapRTCException(int code, String message) {
        super(message);
        this.code = code;
    }

    public TapRTCException(String message) {
        this(-1, message);
    }

    public TapRTCException(String message, Throwable cause) {
        super(message, cause);
        this.code = -1;
    }
}
