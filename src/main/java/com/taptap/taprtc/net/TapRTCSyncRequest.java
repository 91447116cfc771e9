package com.taptap.taprtc.net;

import com.taptap.taprtc.DeviceID;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.UserID;

/**
 * The RTC backend, called blocking.
 */
public interface TapRTCSyncRequest {
    class InitResult {
        /**
         * The voice provider's app id and the user's open id there.
         */
        public final String providerId;
        public final String userId;

        public InitResult(String providerId, String userId) {
            this.providerId = providerId;
            this.userId = userId;
        }
    }

    class JoinRoomResult {
        /**
         * Base64 of the token the voice engine enters the room with.
         */
        public final String token;
        public final String roomId;

        public JoinRoomResult(String token, String roomId) {
            this.token = token;
            this.roomId = roomId;
        }
    }

    InitResult initialize(String appId, String appKey, UserID userId, DeviceID deviceId) throws TapNetException;

    JoinRoomResult acquireRoomToken(UserID userId, RoomID roomId, String auth) throws TapNetException;

    UserID transformOpenID(String openId) throws TapNetException;
}
