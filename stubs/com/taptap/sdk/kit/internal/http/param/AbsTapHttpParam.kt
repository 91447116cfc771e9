// Stand-in for the platform SDK's HTTP request parameters (not served): path, query and JSON body
// of one request.
package com.taptap.sdk.kit.internal.http.param

import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.login.TapTapLogin
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

abstract class AbsTapHttpParam<P : AbsTapHttpParam<P>>(
    internal val http: TapHttp,
    private val method: String,
    private val path: String,
) {
    private val query = linkedMapOf<String, String>()
    private var body: JSONObject? = null

    @Suppress("UNCHECKED_CAST")
    fun addQuery(key: String, value: String): P {
        query[key] = value
        return this as P
    }

    @Suppress("UNCHECKED_CAST")
    fun addBody(body: JSONObject): P {
        this.body = body
        return this as P
    }

    internal fun newRequest(): Request {
        val baseUrl = System.getProperty(TapHttp.BASE_URL_PROPERTY)
            ?: throw IllegalStateException("Setting ${TapHttp.BASE_URL_PROPERTY} is not set")
        val url = (baseUrl.trimEnd('/') + path).toHttpUrl().newBuilder().apply {
            query.forEach { (key, value) -> addQueryParameter(key, value) }
        }.build()
        val builder = Request.Builder().url(url)
        if (method == "POST") {
            builder.post((body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
        }
        if (http.authorization) {
            TapTapLogin.getCurrentOpenId()?.let { builder.header("Authorization", "Bearer $it") }
        }
        return builder.build()
    }

    class Param internal constructor(http: TapHttp, method: String, path: String) :
        AbsTapHttpParam<Param>(http, method, path)
}
