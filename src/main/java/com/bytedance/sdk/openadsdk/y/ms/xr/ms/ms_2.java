/*
 * Sends events over a Bridge. It uses code 244101 or 244103 with an empty value set, or code
 * 244102 with position, reason and flag under keys 0 to 2. These are the same codes and keys that
 * the other ms_2 dispatches on.
 */
package com.bytedance.sdk.openadsdk.y.ms.xr.ms;

import com.bykv.vk.openvk.api.proto.Bridge;

import valueset.ValueSetBuilder;

public class ms_2 {
    private final Bridge bridge;

    public ms_2(Bridge bridge) {
        // A null bridge is replaced by DEFAULT_BRIDGE, so the methods call it without null checks.
        this.bridge = bridge != null
                ? bridge
                : ValueSetBuilder.DEFAULT_BRIDGE;
    }

    public void ms() {
        bridge.call(244101, ValueSetBuilder.create(0).build(), Void.class);
    }

    public void xr() {
        bridge.call(244103, ValueSetBuilder.create(0).build(), Void.class);
    }

    public void ms(int position, String reason, boolean hasSub) {
        ValueSetBuilder builder = ValueSetBuilder.create(3);
        builder.putInt(0, position);
        builder.putString(1, reason);
        builder.putBoolean(2, hasSub);

        bridge.call(244102, builder.build(), Void.class);
    }
}
