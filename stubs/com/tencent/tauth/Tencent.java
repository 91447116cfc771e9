// Stand-in for QQ's Tencent entry point (a sign-in/share service, not rebuilt): shareToQQ checks
// the request and reports to the listener on the main thread, with the shared fields as the answer.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static boolean permissionGranted;

    private Tencent() {
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static Tencent createInstance(String appId, Context context) {
        return permissionGranted ? new Tencent() : null;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (params.getString("title") == null || params.getString("targetUrl") == null) {
                listener.onError(new UiError(-6, "title and targetUrl are required"));
                return;
            }
            JSONObject answer = new JSONObject();
            try {
                for (String key : params.keySet()) {
                    answer.put(key, params.get(key));
                }
            } catch (JSONException e) {
                listener.onError(new UiError(-4, e.getMessage()));
                return;
            }
            listener.onComplete(answer);
        });
    }
}
