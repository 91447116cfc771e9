package com.taptap.payment.iap.api.bean

/**
 * A product for sale; [icon] is the app's icon.
 */
data class ProductDetails(
    val productId: String?,
    val name: String?,
    val description: String?,
    val icon: String?,
)
