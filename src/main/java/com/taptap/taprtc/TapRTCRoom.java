package com.taptap.taprtc;

import com.taptap.taprtc.net.TapNetException;
import com.taptap.taprtc.net.TapRTCSyncRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A voice room. Its events reach every registered Callback. The voice engine names users by open
 * id; the backend turns an open id into the user's UserID, and both directions are remembered.
 */
public abstract class TapRTCRoom {
    public interface Callback {
        void onEnterSuccess();

        void onEnterFailure(String error);

        void onExit();

        void onDisconnect();

        void onReConnected();

        void onUserEnter(UserID userId);

        void onUserExit(UserID userId);

        void onUserSpeakStart(UserID userId, int volume);

        void onUserSpeakEnd(UserID userId);
    }

    protected final RoomID roomId;
    protected final TapRTCSyncRequest rtcSyncRequest;
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<String, UserID> userIds = new ConcurrentHashMap<>();
    private final Map<UserID, String> openIds = new ConcurrentHashMap<>();

    protected TapRTCRoom(RoomID roomId, TapRTCSyncRequest rtcSyncRequest) {
        this.roomId = roomId;
        this.rtcSyncRequest = rtcSyncRequest;
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    protected void foreachCallback(Consumer<Callback> action) {
        for (Callback callback : callbacks) {
            action.accept(callback);
        }
    }

    /**
     * Returns null when the backend can't name the user.
     */
    protected UserID queryOpenId(String openId) {
        UserID userId = userIds.get(openId);
        if (userId == null) {
            try {
                userId = rtcSyncRequest.transformOpenID(openId);
            } catch (TapNetException e) {
                return null;
            }
            userIds.put(openId, userId);
            openIds.put(userId, openId);
        }
        return userId;
    }

    /**
     * Returns null for a user not yet seen in this room.
     */
    protected String queryOpenId(UserID userId) {
        return openIds.get(userId);
    }

    public abstract void join(Authority auth) throws TapRTCException;

    public abstract void exit();

    public abstract List<UserID> getUsers();

    public abstract boolean disableUserAudio(UserID userID);

    public abstract boolean enableUserAudio(UserID userID);

    public abstract boolean enableAudioReceiver(boolean enable);

    public abstract boolean isAudioReceiverEnabled();

    public abstract TapRTCRangeAudioCtrl rangeAudioCtrl();
}
