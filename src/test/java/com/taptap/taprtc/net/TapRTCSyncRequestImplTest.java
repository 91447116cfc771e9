/*
 * Runs TapRTCSyncRequestImpl against a local RtcBackend server, which the class starts once before
 * its tests and stops after them. One test takes a request through initialize, acquireRoomToken
 * and transformOpenID and checks each answer. The other checks that answers the server refuses
 * come back as TapNetException, with the HTTP status as its code. Robolectric's runner supplies
 * android.util.Base64, which the token check needs.
 */
package com.taptap.taprtc.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import com.taptap.taprtc.DeviceID;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.RtcBackend;
import com.taptap.taprtc.UserID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import rtcbackend.RtcBackendServer;

@RunWith(RobolectricTestRunner.class)
public class TapRTCSyncRequestImplTest {
    private static RtcBackendServer server;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = RtcBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Test
    public void callsCarryTheCredentialsUserAndRoom() throws Exception {
        // Each test builds its own request against the one shared server.
        TapRTCSyncRequestImpl request = new TapRTCSyncRequestImpl(RtcBackend.host());
        TapRTCSyncRequest.InitResult init = request.initialize(
                RtcBackend.APP_ID, RtcBackend.APP_KEY, new UserID("dave"), new DeviceID("d1"));
        assertEquals(RtcBackend.PROVIDER_ID, init.providerId);

        TapRTCSyncRequest.JoinRoomResult join =
                request.acquireRoomToken(new UserID("dave"), new RoomID("r9"), "auth");
        assertEquals("r9", join.roomId);
        // The token decodes to the room id and the user id that initialize returned, joined by a
        // colon. For example, room r9 and user id u give "r9:u".
        assertEquals("r9:" + init.userId,
                new String(Base64.decode(join.token, Base64.DEFAULT), StandardCharsets.UTF_8));

        // The body is the user id as it is, and off the main thread the call runs in place.
        UserID user = Executors.newSingleThreadExecutor()
                .submit(() -> request.transformOpenID(init.userId)).get();
        // transformOpenID maps the id that initialize handed out back to the user it was
        // initialized with.
        assertEquals("dave", user.value());
    }

    @Test
    public void anAnswerOtherThan200Throws() throws Exception {
        TapRTCSyncRequestImpl request = new TapRTCSyncRequestImpl(RtcBackend.host());
        TapNetException e = assertThrows(TapNetException.class, () -> request.initialize(
                RtcBackend.APP_ID, "wrong", new UserID("dave"), new DeviceID("d1")));
        assertEquals(401, e.code);

        // Initializing with the right key first means the two calls below run on an initialized
        // request.
        request.initialize(RtcBackend.APP_ID, RtcBackend.APP_KEY, new UserID("dave"), new DeviceID("d1"));
        e = assertThrows(TapNetException.class,
                () -> request.acquireRoomToken(new UserID("dave"), new RoomID("r9"), ""));
        // The same call passed with "auth" above, so an empty auth string is what gives 403.
        assertEquals(403, e.code);
        e = assertThrows(TapNetException.class, () -> request.transformOpenID("unknown"));
        assertEquals(404, e.code);
    }
}
