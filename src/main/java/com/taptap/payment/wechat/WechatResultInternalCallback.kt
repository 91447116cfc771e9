package com.taptap.payment.wechat

/**
 * How the WeChat activities hand the payment result to WechatPayment: null on success, else the failure.
 */
interface WechatResultInternalCallback {
    fun onResult(error: Throwable?)
}

@Volatile
private var wechatResultCallback: WechatResultInternalCallback? = null

fun setWechatResultCallback(callback: WechatResultInternalCallback?) {
    wechatResultCallback = callback
}

fun getWechatResultCallback(): WechatResultInternalCallback? = wechatResultCallback
