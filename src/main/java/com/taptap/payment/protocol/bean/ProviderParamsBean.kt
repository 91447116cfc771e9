package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What a provider needs from the server to pay one trade.
 */
sealed interface ProviderParamsBean {
    /**
     * A web page to open; with auto-debit the page returns the auth code in the query parameter
     * [authCodeField].
     */
    @Serializable
    data class Generic(
        val url: String? = null,
        val error: String? = null,
        @SerialName("auth_code_field")
        val authCodeField: String? = null,
    ) : ProviderParamsBean

    /**
     * [orderStr] for app pay, [orderUrl] for wap pay.
     */
    @Serializable
    data class AlipayCN(
        @SerialName("order_str")
        val orderStr: String? = null,
        @SerialName("order_url")
        val orderUrl: String? = null,
    ) : ProviderParamsBean

    @Serializable
    data class WechatApp(
        @SerialName("app_id")
        val appId: String? = null,
        @SerialName("partner_id")
        val partnerId: String? = null,
        @SerialName("prepay_id")
        val prepayId: String? = null,
        @SerialName("nonce_str")
        val nonceStr: String? = null,
        val timestamp: String? = null,
        @SerialName("package")
        val packageValue: String? = null,
        val sign: String? = null,
        val error: String? = null,
    ) : ProviderParamsBean {
        /**
         * True when every field of the pay request is present.
         */
        fun dataAvailable(): Boolean =
            listOf(appId, partnerId, prepayId, nonceStr, timestamp, packageValue, sign)
                .none { it.isNullOrEmpty() }
    }
}
