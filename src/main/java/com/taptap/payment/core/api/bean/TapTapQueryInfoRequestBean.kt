package com.taptap.payment.core.api.bean

import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TradeCreationParams

/**
 * Asks the server for a trade it already holds, to be paid with [method].
 */
class TapTapQueryInfoRequestBean(
    val transactionId: String,
    val method: String?,
    val methodType: PaymentMethodBean.Type?,
    val methodHash: String?,
    val methodParams: String?,
) {
    /**
     * The provider's device data and return url, filled in by PaymentManager.
     */
    var tradePaymentParams: TradeCreationParams? = null
}
