/*
 * The app's icon url as the server sends it; either level may be absent.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable

@Serializable
data class AppInfoBean(
    val icon: Icon? = null,
) {
    @Serializable
    data class Icon(val url: String? = null)
}
