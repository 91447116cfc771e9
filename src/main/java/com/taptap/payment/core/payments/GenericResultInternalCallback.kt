package com.taptap.payment.core.payments

/**
 * How GenericActivity hands its result to GenericPayment: null on success, else the failure.
 */
interface GenericResultInternalCallback {
    fun onResult(throwable: Throwable?)
}

@Volatile
private var genericResultCallback: GenericResultInternalCallback? = null

fun setGenericResultCallback(callback: GenericResultInternalCallback?) {
    genericResultCallback = callback
}

fun getGenericResultCallback(): GenericResultInternalCallback? = genericResultCallback
