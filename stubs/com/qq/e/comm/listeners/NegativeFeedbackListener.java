// Stand-in for the rewarded-video ad SDK's NegativeFeedbackListener (not served).
package com.qq.e.comm.listeners;

public interface NegativeFeedbackListener {
    void onComplainSuccess();
}
