package com.taptap.payment.checkout.net.bean

/**
 * An order for the product [item].
 */
data class CreateOrderRequestBean(
    val item: String,
    val extra: String? = null,
)
