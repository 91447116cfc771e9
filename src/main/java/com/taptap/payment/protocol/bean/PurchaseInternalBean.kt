/*
 * A server purchase order whose state arrives as an integer code and is decoded by
 * PurchaseStateSerializer.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An in-app purchase order on the server.
 */
@Serializable
data class PurchaseInternalBean(
    val id: String = "",
    @SerialName("product_id")
    val productId: String? = null,
    @SerialName("purchase_token")
    val purchaseToken: String? = null,
    val state: State = State.UNKNOWN,
) {
    @Serializable(with = PurchaseStateSerializer::class)
    enum class State(val code: Int) {
        UNKNOWN(0),
        PAYMENT_PENDING(1),
        PAID(2),
        COMPLETED(3),
        CLOSED(4),
    }
}

/**
 * A code outside 0 to 4 decodes as UNKNOWN. These codes differ from Purchase's constants:
 * PAYMENT_PENDING is 1 here, but toApiBean maps it to Purchase.PENDING, which is 2.
 */
internal object PurchaseStateSerializer : CodeSerializer<PurchaseInternalBean.State>(
    "PurchaseState",
    PurchaseInternalBean.State.entries,
    PurchaseInternalBean.State.UNKNOWN,
    { it.code },
)
