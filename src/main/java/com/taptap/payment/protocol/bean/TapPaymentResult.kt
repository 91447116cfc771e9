/*
 * A response code plus optional text; PaymentException.to builds one from an error.
 */
package com.taptap.payment.protocol.bean

data class TapPaymentResult(
    val responseCode: TapPaymentResponseCode,
    val debugMessage: String? = null,
)
