/*
 * Goods name, description, price and thumbnail, each optional, under snake_case JSON names. The
 * class is Parcelable, so it can travel in an Intent or Bundle.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class TapTapGoodsDetail(
    @SerialName("goods_name")
    val goodsName: String? = null,
    @SerialName("goods_desc")
    val goodsDesc: String? = null,
    val price: TapTapPriceBean? = null,
    @SerialName("thumb_url")
    val thumbUrl: String? = null,
) : Parcelable
