package com.taptap.payment.checkout.net.bean

import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The checkout of one trade: its product, the region it is paid in and the payment methods on
 * offer, each with its own price.
 */
@Serializable
data class CheckoutBean(
    val region: Region = Region(),
    val product: Product = Product(),
    @SerialName("payment_methods")
    val paymentMethods: List<Method> = emptyList(),
) {
    @Serializable
    data class Region(val id: String? = null)

    @Serializable
    data class Product(
        val name: String? = null,
        val summary: String? = null,
        @SerialName("app_icon")
        val appIcon: String? = null,
        val price: TapTapPriceBean = TapTapPriceBean(),
    )

    /**
     * [enabled] false: listed but not payable now.
     */
    @Serializable
    data class Method(
        @SerialName("payment_method")
        val paymentMethod: PaymentMethodBean,
        val enabled: Boolean = true,
    )
}
