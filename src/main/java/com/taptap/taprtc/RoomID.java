/*
 * Wraps the room identifier string passed to TapRTCEngine.createRoom.
 */
package com.taptap.taprtc;

public class RoomID {
    private final String value;

    public RoomID(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
