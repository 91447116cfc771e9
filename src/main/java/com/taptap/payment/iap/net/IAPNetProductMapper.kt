/*
 * Decodes the data object of a product query response into a ProductDetailListBean. It returns
 * null when the data is absent, and also when decoding throws, after logging the exception under
 * the TapJson tag.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

internal object IAPNetProductMapper :
    (JsonObject?) -> ProductDetailListBean? {
    override fun invoke(data: JsonObject?): ProductDetailListBean? {
        if (data == null) {
            return null
        }
        return try {
            TapJson.json.decodeFromJsonElement<ProductDetailListBean>(
                data
            )
        } catch (e: Exception) {
            TapLogger.loge("TapJson", e = e)
            null
        }
    }
}
