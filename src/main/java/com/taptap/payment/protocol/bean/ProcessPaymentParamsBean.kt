package com.taptap.payment.protocol.bean

import kotlinx.serialization.json.JsonElement

data class ProcessPaymentParamsBean(
    val paymentMethod: String,
    val paymentMethodType: PaymentMethodBean.Type,
    val methodParams: String?,
    /**
     * The provider's part of the trade answer, decoded by the provider.
     */
    val providerParams: JsonElement?,
)
