package com.taptap.taprtc;

/**
 * What the engine needs: the app's id and key and the backend's host, the user and the device,
 * and the audio quality rooms enter with.
 */
public class Config {
    public enum Profile {
        LOW, MID, HIGH
    }

    public final String appId;
    public final String appKey;
    public final String host;
    public final UserID userId;
    public final DeviceID deviceId;
    public final Profile profile;

    public Config(String appId, String appKey, String host, UserID userId, DeviceID deviceId, Profile profile) {
        this.appId = appId;
        this.appKey = appKey;
        this.host = host;
        this.userId = userId;
        this.deviceId = deviceId;
        this.profile = profile;
    }
}
