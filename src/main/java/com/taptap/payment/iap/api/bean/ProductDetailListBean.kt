package com.taptap.payment.iap.api.bean

import com.taptap.payment.iap.entity.ProductEntity
import com.taptap.payment.protocol.bean.AppInfoBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The products found for a query, the ids it asked for that are not on sale, and the app's info.
 */
@Serializable
data class ProductDetailListBean(
    val list: List<ProductEntity>? = null,
    @SerialName("unavailable_product_ids")
    val unavailableProductIds: List<String>? = null,
    @SerialName("app_info")
    val appInfo: AppInfoBean? = null,
)
