/*
 * Decodes a JSON object into a TapTapTransaction with TapJson.json, returning null both for a null
 * input and for any exception raised during decoding.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

object TapTapTransactionDecoder : (JsonObject?) -> Any? {

    /**
     * The override narrows the declared Any? result to TapTapTransaction?, so direct callers get
     * the typed value, while uses through the function type still see Any?.
     */
    override fun invoke(jsonElement: JsonObject?): TapTapTransaction? {
        if (jsonElement == null) return null

        return try {
            val json = TapJson.json
            val serializer: KSerializer<TapTapTransaction> = json.serializersModule.serializer()
            json.decodeFromJsonElement(serializer, jsonElement)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }
}
