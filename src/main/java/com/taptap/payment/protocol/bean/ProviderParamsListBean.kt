package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable

/**
 * The params of each provider, handed to the registered provider of that name.
 */
@Serializable
data class ProviderParamsListBean(
    val list: List<ProviderParamsBean>? = null,
) {
    @Serializable
    data class ProviderParamsBean(
        val provider: String,
        val params: Params? = null,
    ) {
        @Serializable
        class Params
    }
}
