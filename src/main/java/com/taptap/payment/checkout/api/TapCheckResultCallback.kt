/*
 * A fun interface, so Kotlin callers can pass a lambda.
 */
package com.taptap.payment.checkout.api

import com.taptap.payment.protocol.bean.TapPaymentResult

fun interface TapCheckResultCallback {
    fun onResult(result: TapPaymentResult)
}
