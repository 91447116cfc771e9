// Stand-in for the platform SDK's HTTP call (not served): sends the request with OkHttp, reads
// the JSON envelope into a TapHttpResponse and hands it to the parser.
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.json.TapJson
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class TapHttpCall<T>(
    private val param: AbsTapHttpParam<*>,
    private val parser: TapHttpParser<T>,
    private val retry: TapHttpRetry,
) {
    suspend fun enqueueResult(): Result<T> {
        var attempt = 0
        while (true) {
            val body = try {
                send()
            } catch (e: IOException) {
                if (attempt++ < retry.retries) continue
                return Result.failure(e)
            } catch (e: IllegalStateException) {
                return Result.failure(e)
            } catch (e: IllegalArgumentException) {
                return Result.failure(e)
            }
            return parser.parse(envelope(body))
        }
    }

    private suspend fun send(): String {
        val request = param.newRequest()
        val body = suspendCancellableCoroutine { continuation ->
            val call = param.http.client.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val text = try {
                        response.use { it.body?.string().orEmpty() }
                    } catch (e: IOException) {
                        continuation.resumeWithException(e)
                        return
                    }
                    continuation.resume(text)
                }
            })
        }
        if (param.http.logEnable) {
            TapLogger.logd("TapHttp", "${request.method} ${request.url} -> $body")
        }
        return body
    }

    private fun envelope(body: String): TapHttpResponse<JsonObject>? = try {
        val root = TapJson.json.parseToJsonElement(body) as JsonObject
        TapHttpResponse(root["success"]?.jsonPrimitive?.booleanOrNull, root["data"] as? JsonObject)
    } catch (e: Exception) {
        TapLogger.loge("TapHttp", "Unreadable response: $body", e)
        null
    }
}
