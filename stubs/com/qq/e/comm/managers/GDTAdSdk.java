// Stand-in for the rewarded-video ad SDK's GDTAdSdk (not served): remembers that it was initialised.
package com.qq.e.comm.managers;

import android.content.Context;

public final class GDTAdSdk {
    static String appId;

    private GDTAdSdk() {
    }

    public static void init(Context context, String appId) {
        GDTAdSdk.appId = appId;
    }

    public static boolean isInitialized() {
        return appId != null;
    }
}
