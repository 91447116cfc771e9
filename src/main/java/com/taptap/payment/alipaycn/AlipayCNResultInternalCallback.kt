package com.taptap.payment.alipaycn

/**
 * How the Alipay activities hand the payment result to AlipayCNPayment: null on success, else the failure.
 */
interface AlipayCNResultInternalCallback {
    fun onResult(e: Throwable?)
}

@Volatile
private var alipayCNResultCallback: AlipayCNResultInternalCallback? = null

fun setAlipayCNResultCallback(callback: AlipayCNResultInternalCallback?) {
    alipayCNResultCallback = callback
}

fun getAlipayCNResultCallback(): AlipayCNResultInternalCallback? = alipayCNResultCallback
