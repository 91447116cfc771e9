package com.taptap.payment.checkout.impl

import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapTransaction

/**
 * How a checkout ended; [extra] is the caller's extra from the checkout params.
 */
sealed class CheckoutResult {
    var extra: String = ""
        private set

    fun setExtra(extra: String) {
        this.extra = extra
    }

    class Succeed(val transaction: TapTapTransaction) : CheckoutResult()

    class Failed(val code: TapPaymentResponseCode, val message: String) : CheckoutResult()

    class Cancel : CheckoutResult()
}
