package com.taptap.payment.iap.entity

import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A product as the server lists it.
 */
@Serializable
data class ProductEntity(
    @SerialName("product_id")
    val productId: String? = null,
    val name: String? = null,
    val description: String? = null,
)

/**
 * A created order: its id, the transaction that pays it and the price to pay.
 */
@Serializable
internal data class CreateOrderEntity(
    val id: String = "",
    @SerialName("transaction_id")
    val transactionId: String = "",
    val price: TapTapPriceBean = TapTapPriceBean(),
)

/**
 * The user's orders that are not finished yet.
 */
@Serializable
internal data class UnfinishedOrdersEntity(
    @SerialName("list")
    val unfinishedPurchaseList: List<PurchaseInternalBean>? = null,
)

internal fun ProductEntity.toApiBean(icon: String?) = ProductDetails(productId, name, description, icon)

internal fun PurchaseInternalBean.toApiBean() = Purchase(
    orderId = id,
    productId = productId,
    purchaseToken = purchaseToken,
    purchaseState = when (state) {
        PurchaseInternalBean.State.PAID, PurchaseInternalBean.State.COMPLETED -> Purchase.PURCHASED
        PurchaseInternalBean.State.PAYMENT_PENDING -> Purchase.PENDING
        else -> 0
    },
)
