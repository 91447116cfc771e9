package com.taptap.payment.wechat

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * Carries WeChat's pay responses, from whichever activity WeChat opens, to the registered callback.
 */
object WechatHandler {
    internal const val PAYMENT_EXT_DATA = "taptap_payment_wechat_pay_ext_data"

    @Volatile
    private var callback: WechatPayResultCallback? = null

    fun register(callback: WechatPayResultCallback) {
        this.callback = callback
    }

    fun unRegister() {
        callback = null
    }

    fun sendPayResult(resp: BaseResp?) {
        callback?.onResponse(resp)
    }

    /**
     * True when the extData marks a pay request sent by this payment library.
     */
    fun isPaymentWechatPay(extData: String): Boolean = extData == PAYMENT_EXT_DATA
}
