// Stand-in for the platform SDK's purchase event (not served).
package com.taptap.sdk.core

data class TapTapPurchasedEvent(
    val orderId: String?,
    val productId: String?,
    val amount: Double,
    val currency: String?,
    val payment: String?,
    val properties: Map<String, Any>?,
)
