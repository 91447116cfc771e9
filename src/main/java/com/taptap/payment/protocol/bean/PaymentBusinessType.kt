/*
 * The business category of a trade, serialized by constant name: DEFAULT or IAP.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable

@Serializable
enum class PaymentBusinessType {
    DEFAULT,
    IAP,
}
