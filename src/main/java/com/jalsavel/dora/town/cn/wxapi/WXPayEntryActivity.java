/*
 * Receives WeChat payment results that arrive by intent and passes them to the Tap payment code.
 * onCreate and onNewIntent both go to handleWxIntent, where the WeChat API parses the intent and
 * calls back onReq or onResp on this activity. onResp logs the result, then dispatchPayResult
 * gives it to the Tap WechatHandler and also to a fallback callback as a null or a
 * PaymentException. The single wxApi field is shared across intents, and each callback path ends
 * by calling finish.
 */
package com.jalsavel.dora.town.cn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cocos.game.Utils;
import com.taptap.payment.protocol.error.ErrorCode;
import com.taptap.payment.protocol.error.PaymentException;
import com.taptap.payment.wechat.WechatHandler;
import com.taptap.payment.wechat.WechatResultInternalCallback;
import com.taptap.payment.wechat.WechatResultInternalCallbackKt;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXPayEntryActivity";
    /**
     * Created on the first intent and reused for later intents that reach this same instance
     * through onNewIntent.
     */
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleWxIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this result intent, not
        // the one that first started the activity.
        setIntent(intent);
        handleWxIntent(intent);
    }

    private void handleWxIntent(Intent intent) {
        if (intent == null) {
            Log.w(TAG, "微信支付回调 intent 为空");
            sendLog("微信支付回调 intent 为空");
            finish();
            return;
        }
        try {
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
            }
            // handleIntent calls onReq or onResp on this activity. When it returns false, no
            // callback closes the activity, so it is finished here.
            boolean handleResult = wxApi.handleIntent(intent, this);
            Log.i(TAG, "微信支付回调 handleIntent result: " + handleResult);
            sendLog("微信支付回调 handleIntent result: " + handleResult);
            if (!handleResult) {
                finish();
            }
        } catch (Exception e) {
            Log.e(TAG, "微信支付回调处理异常", e);
            sendLog("微信支付回调处理异常: " + e.getMessage());
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Log.i(TAG, "收到微信请求回调: " + (req == null ? "null" : req.getType()));
        // Requests are only logged; nothing is forwarded.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        String extData = "";
        String prepayId = "";
        // Only a PayResp carries extData and prepayId. For any other response, or a null one, both
        // are logged as empty strings.
        if (resp instanceof PayResp) {
            PayResp payResp = (PayResp) resp;
            // Mark the response so the Tap payment handler recognises it as its own
            if (TextUtils.isEmpty(payResp.extData)) {
                // The field is filled in before dispatchPayResult runs, so the Tap handler
                // receives the marked value.
                payResp.extData = "taptap_payment_wechat_pay_ext_data";
                sendLog("微信支付回调 extData 为空，已补充 Tap 支付标记");
            }
            extData = payResp.extData;
            prepayId = payResp.prepayId;
        }
        String msg = "收到微信支付回调: errCode=" + (resp == null ? "null" : resp.errCode)
                + ", errStr=" + (resp == null ? "null" : resp.errStr)
                + ", extData=" + extData
                + ", prepayId=" + prepayId;
        Log.i(TAG, msg);
        sendLog(msg);
        dispatchPayResult(resp);
        finish();
    }

    private void dispatchPayResult(BaseResp resp) {
        try {
            WechatHandler.INSTANCE.sendPayResult(resp);
        } catch (Exception e) {
            Log.e(TAG, "转发微信支付结果到Tap Handler异常", e);
            sendLog("转发微信支付结果到Tap Handler异常: " + e.getMessage());
        }
        // This runs even when sendPayResult throws, because that exception is caught and only
        // logged above.
        notifyFallbackCallback(resp);
    }

    private void notifyFallbackCallback(BaseResp resp) {
        WechatResultInternalCallback callback = WechatResultInternalCallbackKt.getWechatResultCallback();
        if (callback == null) {
            sendLog("Tap微信支付兜底callback为空");
            return;
        }
        try {
            callback.onResult(buildPaymentException(resp));
            sendLog("已触发Tap微信支付结果兜底通知");
        } catch (Exception e) {
            Log.e(TAG, "Tap微信支付结果兜底通知异常", e);
            sendLog("Tap微信支付结果兜底通知异常: " + e.getMessage());
        }
    }

    // Returns null on success, otherwise the error to report
    private Throwable buildPaymentException(BaseResp resp) {
        // Worked cases: ERR_OK returns null, meaning success. ERR_USER_CANCEL with an empty errStr
        // gives PAYMENT_CANCEL with the default failure message. Any other code, or a null resp,
        // gives PAYMENT_FAILED.
        if (resp != null && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            return null;
        }
        String message = resp == null ? "微信支付回调为空" : resp.errStr;
        if (TextUtils.isEmpty(message)) {
            message = "微信支付失败";
        }
        ErrorCode errorCode = (resp != null && resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
                ? ErrorCode.PAYMENT_CANCEL
                : ErrorCode.PAYMENT_FAILED;
        return new PaymentException(errorCode, message);
    }

    private void sendLog(String msg) {
        try {
            // A failure to report is only written to the local log, so reporting can never
            // interrupt payment handling.
            Utils.sendLog(TAG + ": " + msg);
        } catch (Exception e) {
            Log.w(TAG, "微信支付日志上报失败", e);
        }
    }
}
