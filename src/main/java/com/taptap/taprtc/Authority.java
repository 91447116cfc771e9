package com.taptap.taprtc;

/**
 * The authority buffer the game's server issues for joining a room. It is sent to the backend
 * when the room token is acquired.
 */
public class Authority {
    private final String value;

    public Authority(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
