/*
 * Connects a voice room to the TMG context. join fetches a room token through the sync request,
 * decodes it and enters the room. The outcome arrives later through OnEvent, which updates the
 * engine's current room, the joined flag and the user set, then forwards each event to the
 * registered callbacks. The engine-wide current room is set just before EnterRoom and cleared on a
 * failed enter, on exit or on disconnect code 10003, and join refuses to run while one is set.
 * Every range-audio setter and control throws when the room was built without range audio, and a
 * range-audio room needs a team set before join.
 */
package com.taptap.taprtc.gme;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.taptap.taprtc.Authority;
import com.taptap.taprtc.Config;
import com.taptap.taprtc.RTCUtils;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.TapRTCEngine;
import com.taptap.taprtc.TapRTCException;
import com.taptap.taprtc.TapRTCRangeAudioCtrl;
import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.TeamID;
import com.taptap.taprtc.UserID;
import com.taptap.taprtc.net.TapNetException;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.tencent.TMG.ITMGContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class GMERTCRoom extends TapRTCRoom implements TMGDispatcherBase, TapRTCRangeAudioCtrl {
    private final ITMGContext tmgContext;
    private final Config config;
    private final boolean rangeAudio;
    /**
     * Copy-on-write set, so getUsers can snapshot it while OnEvent adds and removes members; a
     * repeated enter for the same user collapses into one entry.
     */
    private final Set<UserID> allUsers = new CopyOnWriteArraySet<>();
    private boolean joined;
    /**
     * Starts as TEAM and only changes when the context accepts a new mode; join and a successful
     * enter both re-send it.
     */
    private RangeAudioMode rangeAudioMode = RangeAudioMode.TEAM;
    /**
     * Stays null until setRangeAudioTeam succeeds; join rejects a range-audio room while it is
     * null.
     */
    private TeamID teamId;
    /**
     * Becomes true only after InitSpatializer returns 0; it gates the model copy in
     * enableSpatializer and the result of isEnableSpatializer.
     */
    private boolean initedSpatializer = false;

    protected GMERTCRoom(
            ITMGContext tmgContext,
            TapRTCSyncRequest request, Config config,
            RoomID roomId,
            boolean rangeAudio
    ) {
        super(roomId, request);
        this.config = config;
        this.tmgContext = tmgContext;
        this.rangeAudio = rangeAudio;
    }

    @Override
    public void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE type, Intent data) {
        switch (type) {
            case ITMG_MAIN_EVENT_TYPE_ENTER_ROOM: {
                // A missing result extra defaults to 0, which is treated as success.
                int retCode = data.getIntExtra("result", 0);
                if (retCode == 0) {
                    joined = true;
                    ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(this);
                    // Re-sends the stored mode once inside the room; the boolean it returns is not
                    // checked here.
                    if (rangeAudio) {
                        setRangeAudioMode(this.rangeAudioMode);
                    }
                } else {
                    ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
                }
                // Callbacks run after the engine's current room has been updated, so a callback
                // already sees the new state.
                foreachCallback(callback -> {
                    if (retCode == 0) {
                        joined = true;
                        callback.onEnterSuccess();
                    } else {
                        callback.onEnterFailure(data.getStringExtra("error_info"));
                    }
                });
            }
            break;
            case ITMG_MAIN_EVENT_TYPE_EXIT_ROOM: {
                joined = false;
                ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
                foreachCallback(Callback::onExit);
            }
            break;
            case ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT: {
                int retCode = data.getIntExtra("result", 0);
                // Code 10003 is handled like leaving: the current room is cleared and onExit
                // fires. Any other code only reports onDisconnect and leaves the current room set.
                if (retCode == 10003) {
                    ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
                    foreachCallback(Callback::onExit);
                } else {
                    foreachCallback(Callback::onDisconnect);
                }
            }
            break;
            case ITMG_MAIN_EVENT_TYPE_RECONNECT_SUCCESS: {
                foreachCallback(Callback::onReConnected);
            }
            break;
            case ITMG_MAIN_EVNET_TYPE_USER_UPDATE: {
                int eventId = data.getIntExtra("event_id", 0);
                // The list holds open ids, and each one is mapped to a UserID through queryOpenId;
                // event ids other than 1, 2, 5 and 6 are ignored.
                String[] users = data.getStringArrayExtra("user_list");
                if (users != null) {
                    for (String openId : users) {
                        UserID userID = queryOpenId(openId);
                        switch (eventId) {
                            // user entered the room
                            case 1: {
                                allUsers.add(userID);
                                foreachCallback(callback -> callback.onUserEnter(userID));
                            }
                            break;
                            // user left the room
                            case 2: {
                                allUsers.remove(userID);
                                foreachCallback(callback -> callback.onUserExit(userID));
                            }
                            break;
                            // user started speaking
                            case 5: {
                                foreachCallback(callback -> {
                                    // The level is read inside the lambda, so the context is
                                    // queried once per registered callback.
                                    int loudness = tmgContext.GetAudioCtrl().GetRecvStreamLevel(openId);
                                    callback.onUserSpeakStart(userID, loudness);
                                });
                            }
                            break;
                            // user stopped speaking
                            case 6: {
                                foreachCallback(callback -> callback.onUserSpeakEnd(userID));
                            }
                            break;
                        }
                    }
                }
            }
            break;
        }
    }

    @Override
    public void join(Authority auth) throws TapRTCException {
        // Only one room per engine: any room still registered as current, including one whose
        // enter is pending, blocks a new join.
        if (((GMERTCEngine) TapRTCEngine.get()).getCurrentRoom() != null) {
            throw new TapRTCException(-5, "You have joined room!");
        }

        TapRTCSyncRequest.JoinRoomResult result;
        try {
            // Network failures are rewrapped as TapRTCException, so callers handle a single
            // exception type.
            result = this.rtcSyncRequest.acquireRoomToken(this.config.userId, this.roomId, auth.value());
        } catch (TapNetException e) {
            throw new TapRTCException("Get AccessToken failure!", e);
        }

        int gmeQuality;
        // LOW maps to 1, HIGH to 3, and MID or any other profile to 2, because default falls
        // through into MID.
        switch (this.config.profile) {
            case LOW:
                gmeQuality = 1;
                break;
            default:
            case MID:
                gmeQuality = 2;
                break;
            case HIGH:
                gmeQuality = 3;
                break;
        }

        // The mode is sent before the team check, so a range-audio join without a team sends the
        // mode and then throws without entering.
        if (rangeAudio) {
            setRangeAudioMode(this.rangeAudioMode);
            if (teamId == null) {
                throw new TapRTCException("You must set team_id before enter team room!");
            }
        }

        // The server returns the token as Base64 text; EnterRoom takes the decoded bytes.
        byte[] token = Base64.decode(result.token, Base64.DEFAULT);

        ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(this);
        // The current room is registered before EnterRoom so the enter event can find it. It is
        // cleared again if the call returns non-zero, and that code is then handed to
        // checkGMEError.
        int ret = this.tmgContext.EnterRoom(result.roomId, gmeQuality, token);
        if (ret != 0) {
            ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
            GMEErrorHelper.checkGMEError(ret);
        }
    }

    @Override
    public boolean disableUserAudio(UserID userID) {
        String openId = queryOpenId(userID);
        // An unknown user returns false without touching the audio blacklist.
        if (openId == null) return false;
        return this.tmgContext.GetAudioCtrl().AddAudioBlackList(openId) == 0;
    }

    @Override
    public boolean enableAudioReceiver(boolean enable) {
        return this.tmgContext.GetAudioCtrl().EnableAudioRecv(enable) == 0;
    }

    @Override
    public boolean enableUserAudio(UserID userID) {
        String openId = queryOpenId(userID);
        if (openId == null) return false;
        return this.tmgContext.GetAudioCtrl().RemoveAudioBlackList(openId) == 0;
    }

    @Override
    public void exit() {
        // Only asks the context to leave; joined, the current room and onExit are handled when the
        // EXIT_ROOM event arrives.
        this.tmgContext.ExitRoom();
    }

    @Override
    public List<UserID> getUsers() {
        return new ArrayList<>(allUsers);
    }

    @Override
    public boolean isAudioReceiverEnabled() {
        return this.tmgContext.GetAudioCtrl().IsAudioRecvEnabled();
    }

    @Override
    public TapRTCRangeAudioCtrl rangeAudioCtrl() {
        if (!rangeAudio) throw new RuntimeException("This room did not enable range audio!");
        return this;
    }

    @Override
    public synchronized boolean setRangeAudioMode(RangeAudioMode mode) {
        if (!rangeAudio) throw new RuntimeException("This room did not enable range audio!");
        boolean success;
        if (mode == RangeAudioMode.TEAM) {
            success = this.tmgContext.SetRangeAudioMode(ITMGContext.ITMG_RANGE_AUDIO_MODE.ITMG_RANGE_AUDIO_MODE_TEAM) == 0;
        } else {
            success = this.tmgContext.SetRangeAudioMode(ITMGContext.ITMG_RANGE_AUDIO_MODE.ITMG_RANGE_AUDIO_MODE_WORLD) == 0;
        }
        if (success) {
            this.rangeAudioMode = mode;
        }
        return success;
    }

    @Override
    public synchronized boolean setRangeAudioTeam(TeamID teamID) {
        if (!rangeAudio) throw new RuntimeException("This room did not enable range audio!");
        if (this.tmgContext.SetRangeAudioTeamID(teamID.value()) == 0) {
            this.teamId = teamID;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public RangeAudioMode getRangeAudioMode() {
        return rangeAudioMode;
    }

    @Override
    public boolean updateAudioReceiverRange(int range) {
        if (!rangeAudio) throw new RuntimeException("This room did not enable range audio!");
        return this.tmgContext.GetRoom().UpdateAudioRecvRange(range) == 0;
    }

    @Override
    public boolean updateSelfPosition(Position position, Forward forward) {
        if (!rangeAudio) throw new RuntimeException("This room did not enable range audio!");
        // Once the spatializer is on, an orientation is required.
        if (isEnableSpatializer() && forward == null) {
            throw new RuntimeException("This room enabled spatializer, but forward is null!");
        }
        // Without a forward, the forward, right and up axes are sent as zero vectors.
        if (forward == null) {
            return this.tmgContext.GetRoom().UpdateSelfPosition(
                    position.toArray(),
                    new float[3],
                    new float[3],
                    new float[3]
            ) == 0;
        }
        return this.tmgContext.GetRoom().UpdateSelfPosition(
                position.toArray(),
                forward.axisForward.toArray(),
                forward.axisRight.toArray(),
                forward.axisUp.toArray()
        ) == 0;
    }

    @Override
    public TeamID getRangeAudioTeam() {
        return teamId;
    }

    @Override
    public synchronized boolean enableSpatializer(boolean enable, boolean isMatchSpatalizerMic) {
        // Only the first enabling call prepares the model; a disabling call before that goes
        // straight to EnableSpatializer.
        if (!initedSpatializer && enable) {
            Context context = TapRTCEngine.get().getAndroidContext();
            File model = new File(context.getFilesDir(), "taprtc_gme_spatializer_v1.model");
            if (!model.exists()) {
                // The asset is copied under a .tmp name and then renamed, so an interrupted copy
                // never leaves a partial file under the name checked by exists().
                File modelTmp = new File(model.getAbsolutePath() + ".tmp");
                try {
                    RTCUtils.copyFileFromAssets(context, "GME_2.8_3d_model.dat", modelTmp);
                } catch (IOException e) {
                    return false;
                }
                if (!modelTmp.renameTo(model)) {
                    return false;
                }
            }

            int initResult = this.tmgContext.GetAudioCtrl().InitSpatializer(model.getAbsolutePath());
            // A failed init leaves the flag false, so the next enabling call tries to initialize
            // again.
            this.initedSpatializer = initResult == 0;
            if (!this.initedSpatializer) return false;
        }
        return this.tmgContext.GetAudioCtrl().EnableSpatializer(enable, isMatchSpatalizerMic) == 0;
    }

    @Override
    public boolean isEnableSpatializer() {
        return this.initedSpatializer && this.tmgContext.GetAudioCtrl().IsEnableSpatializer();
    }
}
