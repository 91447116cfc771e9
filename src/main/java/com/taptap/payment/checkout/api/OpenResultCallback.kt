/*
 * Adapts the CheckoutResult a checkout page ends with into the TapPaymentResult its opener
 * receives, keeping a failure's own code and message.
 */
package com.taptap.payment.checkout.api

import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult

/**
 * Hands a page's result to the caller of open as a TapPaymentResult.
 */
class OpenResultCallback(private val listener: TapCheckResultCallback) {
    fun onResult(result: CheckoutResult) {
        // The when is an expression over a sealed class, so a new CheckoutResult subtype fails to
        // compile until it is mapped here.
        listener.onResult(
            when (result) {
                is CheckoutResult.Succeed -> TapPaymentResult(TapPaymentResponseCode.OK)
                is CheckoutResult.Failed -> TapPaymentResult(result.code, result.message)
                is CheckoutResult.Cancel -> TapPaymentResult(TapPaymentResponseCode.USER_CANCELED, "User canceled")
            }
        )
    }
}
