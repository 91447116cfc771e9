/*
 * Carries the device identifier string that Config hands to the backend at engine init.
 */
package com.taptap.taprtc;

public class DeviceID {
    private final String value;

    public DeviceID(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
