/*
 * Connects a Cocos game to the GDT reward-video SDK through one static instance. init stores the
 * activity and starts the SDK, and initAd records the user id. loadAd creates the ad once through
 * getRewardVideoAD, then resets the loaded flag and starts a load. onADLoad sets the flag, and
 * showAd shows the ad only when it is loaded, valid and unshown; otherwise it starts another load.
 * onReward tells the game script on the game thread, and onADClose starts the next load. init and
 * initAd must run before the first loadAd, because creation reads the activity and user id.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.listeners.NegativeFeedbackListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.Locale;
import java.util.Map;

public class QqAdvert implements RewardVideoADListener, AdapterView.OnItemSelectedListener {
    /**
     * Set true only by onADLoad and reset to false at the start of each loadAd, so it reflects the
     * most recent load.
     */
    private boolean mIsLoadSuccess = false;
    private static final String TAG = "QqAd";
    private static final String appId = "YOUR_GDT_APP_ID";
    private static final String mPosId = "YOUR_REWARD_VIDEO_POS_ID";
    /**
     * Created on the first loadAd and reused by every later load.
     */
    private RewardVideoAD mRewardVideoAD;

    private AppActivity activity;
    /**
     * Stays 0 until initAd runs, and 0 would then be the id sent for verification.
     */
    private int userId;

    /**
     * The static singleton keeps a reference to the activity, which is why the lint warning is
     * suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static final QqAdvert instance = new QqAdvert();


    protected static RewardVideoAD getRewardVideoAD() {
        Log.d(TAG, "getRewardVideoAD");
        // Once cached, the same ad object is returned, so the activity and verification user id
        // fixed at first creation apply to all later loads; calling initAd afterwards does not
        // change them.
        if (instance.mRewardVideoAD != null) {
            return instance.mRewardVideoAD;
        }

        RewardVideoAD rewardVideoAD = new RewardVideoAD(instance.activity, mPosId, instance);
        rewardVideoAD.setNegativeFeedbackListener(new NegativeFeedbackListener() {
            @Override
            public void onComplainSuccess() {
                Log.i(TAG, "onComplainSuccess");
            }
        });
        // The int id becomes a string for verification; for example, 42 becomes "42".
        ServerSideVerificationOptions serverSideVerificationOptions = new ServerSideVerificationOptions.Builder().setUserId(instance.userId + "").build();
        Log.d(TAG, String.format("%s is Set", instance.userId));
        rewardVideoAD.setServerSideVerificationOptions(serverSideVerificationOptions);
        return rewardVideoAD;
    }

    private static void sendReward() {
        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString("AndroidAdapter.onReward()"));
    }

    public static void init(final AppActivity activity) {
        instance.activity = activity;
        GDTAdSdk.init(activity, appId);
    }

    public static void initAd(int userId) {
        Log.d(TAG, String.format("Init ad for %d", userId));
        instance.userId = userId;
    }

    /**
     * Ready means loaded by the latest load, still valid and not yet shown.
     */
    public static boolean isAdReady() {
        if (instance.mIsLoadSuccess) {
            if (instance.mRewardVideoAD != null && instance.mRewardVideoAD.isValid()
                    && !instance.mRewardVideoAD.hasShown()) {
                return true;
            }
        }
        return false;
    }

    public static void loadAd() {
        RewardVideoAD rewardVideoAD = getRewardVideoAD();
        instance.mRewardVideoAD = rewardVideoAD;
        // Cleared before loadAD so that isAdReady and showAd wait for this load's onADLoad rather
        // than an earlier one.
        instance.mIsLoadSuccess = false;
        rewardVideoAD.loadAD();
    }

    public static void showAd() {
        // mIsLoadSuccess is checked first; it can only be true after loadAd has set
        // mRewardVideoAD, so the later dereferences have an object. In the else branch the ad is
        // loaded but not shown when ready, so the caller must call showAd again.
        if (instance.mIsLoadSuccess && !instance.mRewardVideoAD.hasShown() && instance.mRewardVideoAD.isValid()) {
            instance.mRewardVideoAD.showAD();
        } else {
            loadAd();
        }
    }

    @Override
    public void onADLoad() {
        Log.i(TAG, "onADLoad ");
        instance.mIsLoadSuccess = true;
        // Both branches log pricing and request data, and only type 0 also logs video duration;
        // any other type logs nothing.
        if (mRewardVideoAD.getRewardAdType() == 0) {
            Log.d(TAG, "eCPMLevel = " + mRewardVideoAD.getECPMLevel() + ", ECPM: " + mRewardVideoAD
                    .getECPM() + " ,video duration = " + mRewardVideoAD.getVideoDuration()
                    + ", testExtraInfo:" + mRewardVideoAD.getExtraInfo().get("mp")
                    + ", request_id:" + mRewardVideoAD.getExtraInfo().get("request_id"));
        } else if (mRewardVideoAD.getRewardAdType() == 1) {
            Log.d(TAG, "eCPMLevel = " + mRewardVideoAD.getECPMLevel() + ", ECPM: " + mRewardVideoAD
                    .getECPM() + ", testExtraInfo:" + mRewardVideoAD.getExtraInfo().get("mp")
                    + ", request_id:" + mRewardVideoAD.getExtraInfo().get("request_id"));
        }
    }

    @Override
    public void onVideoCached() {
        Log.i(TAG, "onVideoCached");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onADShow() {
        Log.i(TAG, "onADShow");
    }

    @Override
    public void onADExpose() {
        Log.i(TAG, "onADExpose");
    }

    @Override
    public void onReward(Map<String, Object> map) {
        Log.i(TAG, "onReward " + map.get("transId"));
        // The reward reaches the game script on the game thread through sendReward.
        sendReward();
    }

    @Override
    public void onADClick() {
        Log.i(TAG, "onADClick");
    }

    @Override
    public void onVideoComplete() {
        Log.i(TAG, "onVideoComplete");
    }

    @Override
    public void onADClose() {
        Log.i(TAG, "onADClose");
        // Closing starts the next load right away, so a new ad can be ready for the following
        // showAd.
        loadAd();
    }

    @Override
    public void onError(AdError adError) {
        // Errors are only logged, and mIsLoadSuccess stays false, so a later showAd falls through
        // to a reload.
        Log.i(TAG, "onError, adError=" + String.format(Locale.getDefault(), "onError, error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));
    }
}
