/*
 * Checks the WeChat pay entry activity: intents that carry no usable response, mapping a PayResp
 * error code to the payment library's result callback, and finishing after each. Responses are
 * delivered by calling onResp directly on an activity that is built but not set up. The result
 * callback is set globally, so it is cleared after every test to keep it from leaking into the
 * next.
 */
package com.jalsavel.dora.town.cn.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.taptap.payment.protocol.error.ErrorCode;
import com.taptap.payment.protocol.error.PaymentException;
import com.taptap.payment.wechat.WechatResultInternalCallbackKt;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    /**
     * Collects what the callback receives; respond returns this same list, so indexes count across
     * calls within one test.
     */
    private final List<Throwable> results = new ArrayList<>();

    @After
    public void clearCallback() {
        WechatResultInternalCallbackKt.setWechatResultCallback(null);
    }

    @Test
    public void aNullOrDeclinedIntentFinishes() {
        WXPayEntryActivity declined = Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent("not.from.wechat")).setup().get();
        assertTrue(declined.isFinishing());

        WXPayEntryActivity empty = Robolectric.buildActivity(WXPayEntryActivity.class).get();
        // The null is expected to replace the activity's intent, as the assertNull below checks,
        // and to finish the activity without throwing.
        empty.onNewIntent(null);
        assertTrue(empty.isFinishing());
        assertNull(empty.getIntent());
    }

    @Test
    public void theResultReachesTheFallbackCallbackAndTheActivityFinishes() {
        WechatResultInternalCallbackKt.setWechatResultCallback(results::add);

        // ERR_OK gives a null result, user cancel gives PAYMENT_CANCEL and ERR_COMM gives
        // PAYMENT_FAILED; indexes 0, 1 and 2 follow the order of the calls.
        assertNull(respond(BaseResp.ErrCode.ERR_OK).get(0));
        assertEquals(ErrorCode.PAYMENT_CANCEL, ((PaymentException) respond(BaseResp.ErrCode.ERR_USER_CANCEL).get(1)).getCode());
        assertEquals(ErrorCode.PAYMENT_FAILED, ((PaymentException) respond(BaseResp.ErrCode.ERR_COMM).get(2)).getCode());
    }

    @Test
    public void anEmptyExtDataIsMarkedAsThePaymentLibrarys() {
        // A response with no extData set is expected to come back carrying the payment library's
        // marker string.
        PayResp resp = new PayResp();
        Robolectric.buildActivity(WXPayEntryActivity.class).get().onResp(resp);
        assertEquals("taptap_payment_wechat_pay_ext_data", resp.extData);
    }

    private List<Throwable> respond(int errCode) {
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class).get();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // The same marker the previous test expects onResp to fill in when extData is empty.
        resp.extData = "taptap_payment_wechat_pay_ext_data";
        activity.onResp(resp);
        assertTrue(activity.isFinishing());
        return results;
    }
}
