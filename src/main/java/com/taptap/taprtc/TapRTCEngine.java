package com.taptap.taprtc;

import android.content.Context;

import com.taptap.taprtc.gme.GMERTCEngine;
import com.taptap.taprtc.net.TapNetException;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.taptap.taprtc.net.TapRTCSyncRequestImpl;

/**
 * The one engine of the process: init registers the user with the backend, which names the voice
 * provider's app and the user's open id there, and starts the voice engine with them.
 */
public abstract class TapRTCEngine {
    private static TapRTCEngine engine;
    private final Context context;
    protected final Config config;
    protected final TapRTCSyncRequest rtcSyncRequest;

    protected TapRTCEngine(Context context, Config config, TapRTCSyncRequest rtcSyncRequest) {
        this.context = context;
        this.config = config;
        this.rtcSyncRequest = rtcSyncRequest;
    }

    public static void init(Context context, Config config) throws TapRTCException {
        TapRTCSyncRequest request = new TapRTCSyncRequestImpl(config.host);
        TapRTCSyncRequest.InitResult result;
        try {
            result = request.initialize(config.appId, config.appKey, config.userId, config.deviceId);
        } catch (TapNetException e) {
            throw new TapRTCException("Initialize failure!", e);
        }
        engine = new GMERTCEngine(context.getApplicationContext(), config, request, result);
    }

    public static TapRTCEngine get() {
        return engine;
    }

    public Context getAndroidContext() {
        return context;
    }

    public abstract TapRTCRoom createRoom(RoomID roomId, boolean rangeAudio);
}
