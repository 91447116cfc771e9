package com.taptap.taprtc.gme;

import com.taptap.taprtc.TapRTCException;

public class GMEErrorHelper {
    /**
     * A non-zero voice engine return is thrown with its code.
     */
    public static void checkGMEError(int code) throws TapRTCException {
        if (code != 0) {
            throw new TapRTCException(code, "GME error: " + code);
        }
    }
}
