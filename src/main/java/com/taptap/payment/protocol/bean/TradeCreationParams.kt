package com.taptap.payment.protocol.bean

/**
 * A provider's device data and return url, sent when a trade is created or queried.
 */
data class TradeCreationParams(
    val deviceData: String?,
    val returnUrl: String?,
)
