/*
 * Decodes the JSON object from the create-trade call into a CreateTradeResponseBean, and yields
 * null when the object is absent or does not match the bean.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

object CreateTradeDecoder : (JsonObject?) -> Any? {

    override fun invoke(jsonElement: JsonObject?): CreateTradeResponseBean? {
        if (jsonElement == null) return null

        // The serializer is looked up through TapJson.json's serializers module on each call, and
        // a failure is logged and turned into null.
        return try {
            val json = TapJson.json
            val serializer: KSerializer<CreateTradeResponseBean> = json.serializersModule.serializer()
            json.decodeFromJsonElement(serializer, jsonElement)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }
}
