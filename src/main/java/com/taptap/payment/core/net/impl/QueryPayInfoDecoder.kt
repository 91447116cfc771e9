/*
 * Decodes the JSON object of a pay-info query into a QueryPayInfoResponseBean, and yields null
 * when the object is absent or decoding throws.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

object QueryPayInfoDecoder : (JsonObject?) -> Any? {

    override fun invoke(jsonElement: JsonObject?): QueryPayInfoResponseBean? {
        if (jsonElement == null) return null

        // Exceptions are caught and logged rather than rethrown, so decoding problems never leave
        // this method and show up only as a null result.
        return try {
            val json = TapJson.json
            val serializer: KSerializer<QueryPayInfoResponseBean> = json.serializersModule.serializer()
            json.decodeFromJsonElement(serializer, jsonElement)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }
}
