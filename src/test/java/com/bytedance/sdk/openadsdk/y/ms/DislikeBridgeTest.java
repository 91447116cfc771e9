/*
 * Tests the dislike wrapper classes against a TTAdDislike callback that records each invocation as
 * a string in events. Each test drives the wrapper objects and then compares that list with the
 * expected sequence, or with an empty list when nothing should reach the callback. Robolectric
 * runs the tests so Android types such as SparseArray work on the JVM.
 */
package com.bytedance.sdk.openadsdk.y.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.SparseArray;

import com.bytedance.sdk.openadsdk.TTAdDislike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import valueset.ValueSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class DislikeBridgeTest {
    /**
     * JUnit 4 makes a new test instance per test method, so this list starts empty in each test.
     */
    private final List<String> events = new ArrayList<>();

    private final TTAdDislike.DislikeInteractionCallback callback =
            new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onShow() {
                    events.add("show");
                }

                @Override
                public void onSelected(int position, String reason, boolean hasSub) {
                    // Joins the arguments with spaces: position 3, reason "not interested" and
                    // hasSub true give "selected 3 not interested true".
                    events.add("selected " + position + " " + reason + " " + hasSub);
                }

                @Override
                public void onCancel() {
                    events.add("cancel");
                }
            };

    @Test
    public void senderReachesTheCallbackThroughTheReceiver() {
        com.bytedance.sdk.openadsdk.y.ms.xr.ms.ms_2 sender =
                new com.bytedance.sdk.openadsdk.y.ms.xr.ms.ms_2(
                        new com.bytedance.sdk.openadsdk.y.ms.ms.ms.ms_2(callback));

        sender.ms();
        sender.ms(3, "not interested", true);
        sender.xr();

        assertEquals(List.of("show", "selected 3 not interested true", "cancel"), events);
    }

    @Test
    public void unknownIdsAndANullCallbackDoNothing() {
        com.bytedance.sdk.openadsdk.y.ms.ms.ms.ms_2 receiver =
                new com.bytedance.sdk.openadsdk.y.ms.ms.ms.ms_2(callback);
        // Id 1 with an empty value set and an empty SparseArray are both expected to return null
        // without touching the callback.
        assertNull(receiver.call(1, ValueSetBuilder.create(0).build(), Void.class));
        assertNull(receiver.apply(new SparseArray<>()));
        assertEquals(List.of(), events);

        com.bytedance.sdk.openadsdk.y.ms.ms.ms.ms_2 silent =
                new com.bytedance.sdk.openadsdk.y.ms.ms.ms.ms_2(null);
        // With a null callback and null arguments, the call is expected to return null rather than
        // throw.
        assertNull(silent.call(244101, null, Void.class));
    }

    @Test
    public void aNullBridgeFallsBackToTheDefaultBridge() {
        com.bytedance.sdk.openadsdk.y.ms.xr.ms.ms_2 sender =
                new com.bytedance.sdk.openadsdk.y.ms.xr.ms.ms_2(null);
        sender.ms();
        sender.ms(1, "reason", false);
        sender.xr();
        assertEquals(List.of(), events);
    }
}
