package com.taptap.payment.iap.api.bean

/**
 * An order. [purchaseState]: [PURCHASED] or [PENDING]; 0 for an order in any other state.
 */
data class Purchase(
    val orderId: String,
    val productId: String?,
    val purchaseToken: String?,
    val purchaseState: Int,
) {
    companion object {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
