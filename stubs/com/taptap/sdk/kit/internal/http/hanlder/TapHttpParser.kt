// Stand-in for the platform SDK's HTTP parsers (not served): the handler's non-null Result wins,
// else a successful response's data goes through the mapper.
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject

abstract class TapHttpParser<T> {
    abstract fun parse(response: TapHttpResponse<JsonObject>?): Result<T>

    class SdkDefaultParser<T>(
        private val handler: ITapHttpResponseHandler<T>,
        private val mapper: (JsonObject) -> T?,
    ) : TapHttpParser<T>() {
        override fun parse(response: TapHttpResponse<JsonObject>?): Result<T> {
            val handled: Result<T>? = handler.handleResponse(response)
            if (handled != null) return handled
            val data = response?.data
            if (response?.success != true) {
                val error = data?.let {
                    try {
                        TapJson.json.decodeFromJsonElement(TapHttpResponseError.serializer(), it)
                    } catch (e: Exception) {
                        TapLogger.loge("TapHttp", throwable = e)
                        null
                    }
                }
                return Result.failure(TapHttpException.ServerError(error))
            }
            val mapped = try {
                data?.let(mapper)
            } catch (e: Exception) {
                TapLogger.loge("TapHttp", throwable = e)
                null
            } ?: return Result.failure(TapHttpException.ServerError(null))
            return Result.success(mapped)
        }
    }
}
