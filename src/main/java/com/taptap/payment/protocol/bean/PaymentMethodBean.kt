package com.taptap.payment.protocol.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A payment method and the provider that pays it.
 */
@Parcelize
@Serializable
data class PaymentMethodBean(
    val method: String,
    val provider: String = "",
    val type: Type? = null,
    @SerialName("method_hash")
    val methodHash: String? = null,
    val text: String? = null,
    val icon: String? = null,
    val price: TapTapPriceBean = TapTapPriceBean(),
    /**
     * Set on the device from the card form; never sent by the server.
     */
    @Transient
    var stripeNewCardParams: String? = null,
) : Parcelable {
    enum class Type {
        CHECKOUT_PAYMENT,
        AUTO_DEBIT_ADD,
    }
}
