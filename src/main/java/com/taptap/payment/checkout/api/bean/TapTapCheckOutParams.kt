package com.taptap.payment.checkout.api.bean

import android.os.Parcelable
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import kotlinx.parcelize.Parcelize

/**
 * What the checkout pages pay: [orderId] is the merchant's order, [uniqKey] the id of the trade
 * the server holds for it, [ext] the caller's extra, handed back with the result.
 */
@Parcelize
data class TapTapCheckOutParams(
    val orderId: String,
    val businessType: PaymentBusinessType = PaymentBusinessType.DEFAULT,
    val productId: String = "",
    val goodsDetail: TapTapGoodsDetail? = null,
    val accountExtInfo: String = "",
    val ext: String = "",
    val amountInfo: TapTapPriceBean? = null,
    val uniqKey: String,
    val merchantId: String? = null,
) : Parcelable
