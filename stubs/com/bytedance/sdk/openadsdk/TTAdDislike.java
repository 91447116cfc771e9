// Stand-in for the ad SDK's TTAdDislike (not served): only the callback this app implements.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String reason, boolean hasSub);

        void onCancel();
    }
}
