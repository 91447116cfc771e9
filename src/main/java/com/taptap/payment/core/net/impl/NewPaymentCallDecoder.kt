/*
 * Re-decodes a JSON response body as a JsonObject. It returns null when there is no body or when
 * decoding throws, after logging the exception.
 */
package com.taptap.payment.core.net.impl

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

internal object NewPaymentCallDecoder : (JsonObject?) -> Any? {
    override fun invoke(jsonElement: JsonObject?): Any? {
        return jsonElement?.let {
            try {
                TapJson.json.decodeFromJsonElement<JsonObject>(it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                // Callers get the same null for a decoding failure as for a missing body.
                null
            }
        }
    }
}
