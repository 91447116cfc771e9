package com.taptap.payment.core.api

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException

/**
 * Hears one payment, on the main thread.
 */
interface TapTapPaymentListener {
    fun onCreated(transaction: TapTapTransaction)

    fun onProcess(transaction: TapTapTransaction)

    fun onSuccess(transaction: TapTapTransaction)

    /**
     * [transaction] is null when the failure came before a trade was known.
     */
    fun onFailure(transaction: TapTapTransaction?, e: PaymentException)
}
