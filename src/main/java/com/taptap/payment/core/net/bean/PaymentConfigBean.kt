package com.taptap.payment.core.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's map from payment method to provider.
 */
@Serializable
data class PaymentConfigBean(
    val methods: Map<String, ProviderInfo> = emptyMap(),
) {
    /**
     * A generic method is paid through the generic web-redirect provider.
     */
    @Serializable
    data class ProviderInfo(
        val provider: String,
        @SerialName("is_generic")
        val isGeneric: Boolean = false,
    )
}
