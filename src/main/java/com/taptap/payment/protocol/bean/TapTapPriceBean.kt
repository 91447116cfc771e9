package com.taptap.payment.protocol.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * [amount] is in ten-thousandths of the currency unit: 129900 is 12.99.
 */
@Parcelize
@Serializable
data class TapTapPriceBean(
    @SerialName("format_price")
    val formatPrice: String? = null,
    val currency: String? = null,
    val amount: Long = 0L,
    @SerialName("original_price")
    val originalPrice: String? = null,
    @SerialName("discount_rate")
    val discountRate: Int = 0,
) : Parcelable
