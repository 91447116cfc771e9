/*
 * Tests GMERTCRoom under Robolectric against the RTC backend server: joining with the backend
 * token, disconnect handling, user update events, the audio blacklist, range audio rules and
 * copying of the spatializer model. The server is started once for the class through
 * RtcBackend.start and stopped after all tests. Before each test the engine is initialized for
 * ALICE on device d1 and cast to GMERTCEngine. room creates a room with the recorder callback
 * attached, and joined also sets team 7 for range audio rooms, joins, runs the main looper and
 * clears events, so each test sees only the events it causes.
 */
package com.taptap.taprtc.gme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.taptap.taprtc.Authority;
import com.taptap.taprtc.Config;
import com.taptap.taprtc.DeviceID;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.RtcBackend;
import com.taptap.taprtc.TapRTCEngine;
import com.taptap.taprtc.TapRTCException;
import com.taptap.taprtc.TapRTCRangeAudioCtrl;
import com.taptap.taprtc.TapRTCRangeAudioCtrl.Forward;
import com.taptap.taprtc.TapRTCRangeAudioCtrl.Position;
import com.taptap.taprtc.TapRTCRangeAudioCtrl.RangeAudioMode;
import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.TeamID;
import com.taptap.taprtc.UserID;
import com.taptap.taprtc.net.TapNetException;
import com.taptap.taprtc.net.TapRTCSyncRequestImpl;
import com.tencent.TMG.ITMGContext.ITMG_MAIN_EVENT_TYPE;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rtcbackend.RtcBackendServer;

@RunWith(RobolectricTestRunner.class)
public class GMERTCRoomTest {
    private static final Authority AUTH = new Authority("auth");
    private static final UserID ALICE = new UserID("alice");
    /**
     * Shared by every test in the class; started in startBackend and stopped in stopBackend.
     */
    private static RtcBackendServer server;

    /**
     * Recorded callback events as strings; each test instance gets its own list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Turns each callback into a short string naming the event and, where given, the user; the
     * speaking volume is not recorded.
     */
    private final TapRTCRoom.Callback recorder = new TapRTCRoom.Callback() {
        public void onEnterSuccess() { events.add("enter"); }
        public void onEnterFailure(String error) { events.add("enterFailure"); }
        public void onExit() { events.add("exit"); }
        public void onDisconnect() { events.add("disconnect"); }
        public void onReConnected() { events.add("reconnected"); }
        public void onUserEnter(UserID userId) { events.add("userEnter " + userId.value()); }
        public void onUserExit(UserID userId) { events.add("userExit " + userId.value()); }
        public void onUserSpeakStart(UserID userId, int volume) { events.add("speakStart " + userId.value()); }
        public void onUserSpeakEnd(UserID userId) { events.add("speakEnd " + userId.value()); }
    };
    private GMERTCEngine engine;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = RtcBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void startEngine() throws TapRTCException {
        // The engine is initialized again before every test, always as ALICE with the HIGH
        // profile.
        TapRTCEngine.init(RuntimeEnvironment.getApplication(), new Config(RtcBackend.APP_ID,
                RtcBackend.APP_KEY, RtcBackend.host(), ALICE, new DeviceID("d1"), Config.Profile.HIGH));
        // The tests use GME-specific members, so they depend on the engine being a GMERTCEngine.
        engine = (GMERTCEngine) TapRTCEngine.get();
    }

    private GMERTCRoom room(String id, boolean rangeAudio) {
        GMERTCRoom room = (GMERTCRoom) engine.createRoom(new RoomID(id), rangeAudio);
        room.registerCallback(recorder);
        return room;
    }

    private GMERTCRoom joined(String id, boolean rangeAudio) throws TapRTCException {
        GMERTCRoom room = room(id, rangeAudio);
        // A range audio room must have a team before it joins; the range audio test shows join
        // failing without one.
        if (rangeAudio) room.setRangeAudioTeam(new TeamID(7));
        room.join(AUTH);
        // Enter callbacks are posted to the main looper and only arrive once it runs.
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();
        return room;
    }

    /** Another user known to the backend, by open id. */
    private static String openIdOf(String userId) throws TapNetException {
        // Initializing a sync request for another user on device d2 returns that user's open id,
        // which user update events carry in place of the user id.
        return new TapRTCSyncRequestImpl(RtcBackend.host()).initialize(RtcBackend.APP_ID,
                RtcBackend.APP_KEY, new UserID(userId), new DeviceID("d2")).userId;
    }

    /**
     * A user update event carries its event id and a list holding one open id.
     */
    private static Intent users(int eventId, String openId) {
        return new Intent().putExtra("event_id", eventId).putExtra("user_list", new String[]{openId});
    }

    @Test
    public void joinEntersWithTheBackendTokenOneRoomAtATime() throws Exception {
        // An empty authority yields no backend token: join throws with a TapNetException as cause
        // and leaves no current room.
        TapRTCException noToken = assertThrows(TapRTCException.class,
                () -> room("r1", false).join(new Authority("")));
        assertTrue(noToken.getCause() instanceof TapNetException);
        assertNull(engine.getCurrentRoom());

        GMERTCRoom room = room("r1", false);
        room.join(AUTH);
        // The room becomes current as soon as join returns, but its callbacks only arrive after
        // the looper runs.
        assertSame(room, engine.getCurrentRoom());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("enter", "userEnter alice"), events);
        assertEquals(List.of(ALICE), room.getUsers());

        // Joining a second room while one is current fails with code -5.
        assertEquals(-5, assertThrows(TapRTCException.class, () -> room("r2", false).join(AUTH)).code);

        room.exit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("exit", events.get(events.size() - 1));
        assertNull(engine.getCurrentRoom());
    }

    @Test
    public void only10003DisconnectLeavesTheRoom() throws Exception {
        GMERTCRoom room = joined("r1", false);
        // A disconnect with result 1 produces no callback and keeps the room current.
        room.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT, new Intent().putExtra("result", 1));
        assertSame(room, engine.getCurrentRoom());
        // Result 10003 reports the disconnect, then exits and clears the current room.
        room.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT, new Intent().putExtra("result", 10003));
        assertNull(engine.getCurrentRoom());
        assertEquals(List.of("disconnect", "exit"), events);
    }

    @Test
    public void userEventsReachCallbacksAndTheMemberList() throws Exception {
        GMERTCRoom room = joined("r1", false);
        String bob = openIdOf("bob");
        // The same enter event twice reaches the callback twice, but the member list holds bob
        // once.
        room.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, users(1, bob));
        room.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, users(1, bob));
        assertEquals(Set.of(ALICE, new UserID("bob")), new HashSet<>(room.getUsers()));
        // Event ids 5 and 6 become speak start and speak end for bob, and id 2 removes him.
        room.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, users(5, bob));
        room.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, users(6, bob));
        room.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, users(2, bob));
        assertEquals(List.of(ALICE), room.getUsers());
        assertEquals(List.of("userEnter bob", "userEnter bob", "speakStart bob", "speakEnd bob",
                "userExit bob"), events);
    }

    @Test
    public void muteAndUnmuteGoThroughTheBlacklist() throws Exception {
        GMERTCRoom room = joined("r1", false);
        UserID carol = new UserID("carol");
        assertFalse(room.disableUserAudio(carol)); // no open id known yet
        // The update event makes bob's open id, here carol's, known to the room.
        room.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, users(1, openIdOf("carol")));
        // Each call reports true only when it changes the user's state; a repeat of the same call
        // gives false.
        assertTrue(room.disableUserAudio(carol));
        assertFalse(room.disableUserAudio(carol));
        assertTrue(room.enableUserAudio(carol));
        assertFalse(room.enableUserAudio(carol));
    }

    @Test
    public void rangeAudioNeedsATeamAndKeepsOnlyAcceptedModes() throws Exception {
        GMERTCRoom room = room("r1", true);
        // Joining without a team throws and leaves no current room.
        assertThrows(TapRTCException.class, () -> room.join(AUTH));
        assertNull(engine.getCurrentRoom());

        TapRTCRangeAudioCtrl ctrl = room.rangeAudioCtrl();
        assertTrue(ctrl.setRangeAudioMode(RangeAudioMode.WORLD));
        assertFalse(ctrl.setRangeAudioMode(RangeAudioMode.TEAM)); // refused without a team
        assertEquals(RangeAudioMode.WORLD, ctrl.getRangeAudioMode());

        // With a team set, the same room can join.
        assertTrue(ctrl.setRangeAudioTeam(new TeamID(7)));
        room.join(AUTH);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("enter", "userEnter alice"), events);
        // The WORLD mode chosen before joining is kept, and TEAM is now accepted because a team
        // exists.
        assertEquals(RangeAudioMode.WORLD, ctrl.getRangeAudioMode());
        assertTrue(ctrl.setRangeAudioMode(RangeAudioMode.TEAM));
        assertEquals(RangeAudioMode.TEAM, ctrl.getRangeAudioMode());
        // A room created without range audio throws when its range audio control is asked for.
        assertThrows(RuntimeException.class, () -> room("r2", false).rangeAudioCtrl());
    }

    @Test
    public void spatializerModelIsCopiedOnceAndThenNeedsAForward() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TapRTCRangeAudioCtrl ctrl = joined("r1", true).rangeAudioCtrl();
        Position here = new Position(1, 2, 3);
        // While the spatializer is off, a position update without a forward is accepted.
        assertTrue(ctrl.updateSelfPosition(here, null));
        assertFalse(ctrl.isEnableSpatializer());

        // Enabling the spatializer copies the asset byte for byte into the model file in the app's
        // files directory.
        assertTrue(ctrl.enableSpatializer(true, false));
        assertTrue(ctrl.isEnableSpatializer());
        File model = new File(context.getFilesDir(), "taprtc_gme_spatializer_v1.model");
        try (InputStream asset = context.getAssets().open("GME_2.8_3d_model.dat")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(model.toPath()));
        }
        // Once the spatializer is on, a position update needs a forward; a null one throws.
        assertThrows(RuntimeException.class, () -> ctrl.updateSelfPosition(here, null));
        assertTrue(ctrl.updateSelfPosition(here, new Forward(here, here, here)));

        // A later room loads the model already in place instead of copying it again.
        Files.write(model.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // The new room enables the spatializer directly on itself, and the file keeps the contents
        // written just before.
        assertTrue(room("r2", true).enableSpatializer(true, false));
        assertEquals("kept", new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8));
    }
}
