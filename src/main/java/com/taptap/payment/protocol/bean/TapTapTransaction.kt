/*
 * A trade decoded from JSON. transaction_id is the only field the JSON must contain; every other
 * field has a default. Status is read as an integer code through TransactionStateSerializer.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A trade on the payment server.
 */
@Serializable
data class TapTapTransaction(
    @SerialName("transaction_id")
    val transactionId: String,
    @SerialName("reference_order_id")
    val referenceOrderId: String = "",
    val status: TransactionState = TransactionState.UNKNOWN,
    val method: PaymentMethodBean? = null,
    val price: TapTapPriceBean? = null,
    @SerialName("business_type")
    val businessType: PaymentBusinessType? = null,
    val description: String? = null,
    val extra: String? = null,
) {
    @Serializable(with = TransactionStateSerializer::class)
    enum class TransactionState(val code: Int) {
        UNKNOWN(0),
        PROCESSING(1),
        SUCCESS(2),
        CANCELED(3),
        REFUNDED(4),
    }
}

/**
 * A status code outside 0 to 4, such as 5, decodes as UNKNOWN instead of failing. A trade with no
 * status field also gets UNKNOWN.
 */
internal object TransactionStateSerializer : CodeSerializer<TapTapTransaction.TransactionState>(
    "TransactionState",
    TapTapTransaction.TransactionState.entries,
    TapTapTransaction.TransactionState.UNKNOWN,
    { it.code },
)
