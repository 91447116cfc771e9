// Stand-in for the platform SDK's HTTP client (not served): real HTTP with OkHttp to the base URL
// in the setting taptap.http.baseUrl, read at each request.
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class TapHttp private constructor(
    internal val client: OkHttpClient,
    internal val logEnable: Boolean,
    internal val authorization: Boolean,
) {
    fun get(path: String) = AbsTapHttpParam.Param(this, "GET", path)

    fun postJson(path: String) = AbsTapHttpParam.Param(this, "POST", path)

    class Builder(private val module: String, private val version: String) {
        private var logEnable = false
        private var readTimeoutMillis = 10_000L
        private var authorization = false

        fun setLogEnable(enable: Boolean) = apply { logEnable = enable }

        fun readTimeout(millis: Long) = apply { readTimeoutMillis = millis }

        fun enableAuthorization() = apply { authorization = true }

        fun build(): TapHttp {
            val client = OkHttpClient.Builder()
                .readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("User-Agent", "$module/$version").build())
                }
                .build()
            return TapHttp(client, logEnable, authorization)
        }
    }

    companion object {
        const val BASE_URL_PROPERTY = "taptap.http.baseUrl"

        fun newBuilder(module: String, version: String) = Builder(module, version)
    }
}
