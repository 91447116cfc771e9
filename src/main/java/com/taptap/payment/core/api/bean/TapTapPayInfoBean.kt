package com.taptap.payment.core.api.bean

import android.app.Activity
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapPriceBean

/**
 * What a new trade is created from.
 */
class TapTapPayInfoBean(
    val activity: Activity,
    val merchantId: String?,
    val referenceOrderId: String,
    val businessType: PaymentBusinessType = PaymentBusinessType.DEFAULT,
    val method: String,
    val methodType: PaymentMethodBean.Type = PaymentMethodBean.Type.CHECKOUT_PAYMENT,
    val methodHash: String? = null,
    val methodParams: String? = null,
    val price: TapTapPriceBean,
    val description: String? = null,
    val extra: String? = null,
)
