// Stand-in for the GME voice engine's context (device SDK, not served): holds what the calls set
// and delivers the room's events to the delegate on the main thread; no audio flows.
package com.tencent.TMG;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class ITMGContext {
    public enum ITMG_MAIN_EVENT_TYPE {
        ITMG_MAIN_EVENT_TYPE_ENTER_ROOM,
        ITMG_MAIN_EVENT_TYPE_EXIT_ROOM,
        ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT,
        ITMG_MAIN_EVENT_TYPE_RECONNECT_SUCCESS,
        ITMG_MAIN_EVNET_TYPE_USER_UPDATE
    }

    public enum ITMG_RANGE_AUDIO_MODE {
        ITMG_RANGE_AUDIO_MODE_WORLD,
        ITMG_RANGE_AUDIO_MODE_TEAM
    }

    public interface ITMGDelegate {
        void OnEvent(ITMG_MAIN_EVENT_TYPE type, Intent data);
    }

    private static final int FAILED = 1;
    private static ITMGContext instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ITMGDelegate delegate;
    private String openId;
    private String roomId;
    private int teamId;
    private ITMGAudioCtrl audioCtrl;
    private ITMGRoom room;

    public static synchronized ITMGContext GetInstance(Context context) {
        if (instance == null) {
            instance = new ITMGContext();
        }
        return instance;
    }

    public void SetTMGDelegate(ITMGDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Starts afresh for the app's user: in no room, no team, audio controls as new.
     */
    public int Init(String sdkAppId, String openId) {
        if (sdkAppId == null || sdkAppId.isEmpty() || openId == null || openId.isEmpty()) {
            return FAILED;
        }
        this.openId = openId;
        this.roomId = null;
        this.teamId = 0;
        this.audioCtrl = new ITMGAudioCtrl();
        this.room = new ITMGRoom();
        return 0;
    }

    /**
     * Takes only a token made for this room and this user. On success the room is entered and
     * the user is seen entering it.
     */
    public int EnterRoom(String roomId, int roomType, byte[] authBuffer) {
        if (openId == null || this.roomId != null) {
            return FAILED;
        }
        // This stub accepts only the plain text roomId:openId as the token, unlike GME, where the
        // auth buffer is generated by its AuthBuffer class from the app id, room id, open id and
        // the app's key.
        if (!new String(authBuffer, StandardCharsets.UTF_8).equals(roomId + ":" + openId)) {
            return FAILED;
        }
        this.roomId = roomId;
        post(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM, new Intent().putExtra("result", 0));
        post(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, new Intent()
                .putExtra("event_id", 1)
                .putExtra("user_list", new String[]{openId}));
        return 0;
    }

    public int ExitRoom() {
        if (roomId == null) {
            return FAILED;
        }
        roomId = null;
        post(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_EXIT_ROOM, new Intent().putExtra("result", 0));
        return 0;
    }

    /**
     * Team mode needs a team.
     */
    public int SetRangeAudioMode(ITMG_RANGE_AUDIO_MODE mode) {
        return mode == ITMG_RANGE_AUDIO_MODE.ITMG_RANGE_AUDIO_MODE_TEAM && teamId == 0 ? FAILED : 0;
    }

    public int SetRangeAudioTeamID(int teamId) {
        this.teamId = teamId;
        return 0;
    }

    public ITMGAudioCtrl GetAudioCtrl() {
        return audioCtrl;
    }

    public ITMGRoom GetRoom() {
        return room;
    }

    /**
     * Events reach the delegate on the main thread as soon as its looper runs them, unlike GME,
     * which delivers event callbacks only when the app calls Poll.
     */
    private void post(ITMG_MAIN_EVENT_TYPE type, Intent data) {
        handler.post(() -> {
            if (delegate != null) {
                delegate.OnEvent(type, data);
            }
        });
    }

    public static class ITMGAudioCtrl {
        private final Set<String> blackList = new HashSet<>();
        private boolean audioRecvEnabled = true;
        private boolean spatializerInited;
        private boolean spatializerEnabled;

        /**
         * No audio flows here, so every stream is silent.
         */
        public int GetRecvStreamLevel(String openId) {
            return 0;
        }

        public int AddAudioBlackList(String openId) {
            return blackList.add(openId) ? 0 : FAILED;
        }

        public int RemoveAudioBlackList(String openId) {
            return blackList.remove(openId) ? 0 : FAILED;
        }

        public int EnableAudioRecv(boolean enable) {
            audioRecvEnabled = enable;
            return 0;
        }

        public boolean IsAudioRecvEnabled() {
            return audioRecvEnabled;
        }

        /**
         * Loads the model file: it must exist and hold data.
         */
        public int InitSpatializer(String modelPath) {
            spatializerInited = new File(modelPath).length() > 0;
            return spatializerInited ? 0 : FAILED;
        }

        public int EnableSpatializer(boolean enable, boolean applyToTeam) {
            if (!spatializerInited) {
                return FAILED;
            }
            spatializerEnabled = enable;
            return 0;
        }

        public boolean IsEnableSpatializer() {
            return spatializerEnabled;
        }
    }

    public class ITMGRoom {
        public int UpdateAudioRecvRange(int range) {
            return roomId != null && range >= 0 ? 0 : FAILED;
        }

        /**
         * The position and axes are ignored and only being in a room is checked, unlike GME, which
         * uses the position for range voice.
         */
        public int UpdateSelfPosition(float[] position, float[] axisForward, float[] axisRight, float[] axisUp) {
            return roomId != null ? 0 : FAILED;
        }
    }
}
