/*
 * Sets up the GME voice context for the RTC engine and builds rooms that share it. The constructor
 * takes the process-wide context and installs one event delegate that forwards each event to
 * whatever room is stored as current. It then initialises the context with the provider and user
 * ids from the backend's init result, throwing on a non-zero return. setCurrentRoom decides which
 * room receives events; while none is set, events are dropped.
 */
package com.taptap.taprtc.gme;

import android.content.Context;

import com.taptap.taprtc.Config;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.TapRTCEngine;
import com.taptap.taprtc.TapRTCException;
import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.tencent.TMG.ITMGContext;

/**
 * Engine over the GME context. The context's events go to the current room, the one that is
 * entering or in a room.
 */
public class GMERTCEngine extends TapRTCEngine {
    private final ITMGContext tmgContext;
    private volatile GMERTCRoom currentRoom;

    public GMERTCEngine(Context context, Config config, TapRTCSyncRequest request,
                        TapRTCSyncRequest.InitResult initResult) throws TapRTCException {
        super(context, config, request);
        this.tmgContext = ITMGContext.GetInstance(context);
        this.tmgContext.SetTMGDelegate((type, data) -> {
            // Read once into a local so that a concurrent setCurrentRoom(null) between the null
            // check and the call cannot cause a null dereference.
            GMERTCRoom room = currentRoom;
            if (room != null) {
                room.OnEvent(type, data);
            }
        });
        GMEErrorHelper.checkGMEError(this.tmgContext.Init(initResult.providerId, initResult.userId));
    }

    public GMERTCRoom getCurrentRoom() {
        return currentRoom;
    }

    public void setCurrentRoom(GMERTCRoom room) {
        this.currentRoom = room;
    }

    @Override
    public TapRTCRoom createRoom(RoomID roomId, boolean rangeAudio) {
        return new GMERTCRoom(tmgContext, rtcSyncRequest, config, roomId, rangeAudio);
    }
}
