/*
 * Builds the in-app purchase HTTP calls for products and orders on one shared client, and returns
 * each outcome as a Result. Each call pairs a request with a response handler and a mapper or JSON
 * decoder, and turns off retries at the HTTP layer. handleFailedResult turns server error payloads
 * into PaymentException codes. retry wraps any such call and repeats it up to four times, pausing
 * before the next attempt after network or chosen-code failures.
 */
package com.taptap.payment.iap.net

import android.text.TextUtils
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.payment.iap.entity.CreateOrderEntity
import com.taptap.payment.iap.entity.UnfinishedOrdersEntity
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.json.TapJson
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject

internal object IAPNet {

    /**
     * Created on first access by HttpClientFactory, then reused by every request in this object.
     */
    val httpClient: TapHttp by lazy(HttpClientFactory)

    /**
     * 处理异常
     */
    fun handleFailedResult(e: TapHttpResponseError?): Throwable {
        // A null error payload yields INTERNAL_SERVER_ERROR with a fixed message that points to a
        // serialization problem.
        e ?: return PaymentException(
            ErrorCode.INTERNAL_SERVER_ERROR,
            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
        )
        // Maps the server's error string to a code. For business_code_error the numeric code is
        // used, with -1 when it is absent, and NETWORK_ERROR when fromInt finds no match. Any
        // unknown string gives INTERNAL_SERVER_ERROR.
        val code = when (e.error) {
            null -> ErrorCode.INTERNAL_SERVER_ERROR
            "access_denied" -> ErrorCode.NOT_LOGIN
            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
            "business_code_error" -> ErrorCode.fromInt(e.code ?: -1) ?: ErrorCode.NETWORK_ERROR
            else -> ErrorCode.INTERNAL_SERVER_ERROR
        }
        // A missing message becomes an empty string, so the exception always carries a non-null
        // message.
        return PaymentException(code, e.msg ?: "")
    }

    /**
     * Reified so the decoding lambda can deserialize the JSON element into T at runtime. NoneRetry
     * leaves any repeating to the caller, for example through retry.
     */
    inline fun <reified T> AbsTapHttpParam<*>.newPaymentCall(): TapHttpCall<T> {
        return TapHttpCall(
            this,
            TapHttpParser.SdkDefaultParser(PaymentResponseHandler<T>()) { TapJson.json.decodeFromJsonElement<T>(it) },
            TapHttpRetry.NoneRetry()
        )
    }
    

    /**
     * 查询SKU信息
     * **/
    object Products {

        /**
         * Product ids are sent comma-joined, so ["a","b"] becomes "a,b". A null clientId is sent
         * as an empty query value, and the open id comes from the current login.
         */
        internal suspend fun queryBatch(
            productIds: Array<String>,
            clientId: String?,
        ): Result<ProductDetailListBean> {
            return TapHttpCall(httpClient.get("/iap/v1/products")
                .addQuery(
                    "product_ids",
                    productIds.joinToString(",")
                ).addQuery(
                    "client_id",
                    clientId ?: ""
                ).addQuery(
                    "open_id",
                    TapPaymentLoginUtils.getOpenId()
                ), TapHttpParser.SdkDefaultParser(ProductsResponseHandler(), IAPNetProductMapper), TapHttpRetry.NoneRetry()).enqueueResult()
        }

        /**
         * 查询商品
         * */
        suspend fun query(
            productIds: Array<String>,
            clientId: String?,
        ): Result<ProductDetailListBean> {
            // Runs queryProducts inside a child coroutineScope, so work launched there finishes or
            // is cancelled before query returns. A null clientId is passed as "".
            return coroutineScope { queryProducts(productIds, clientId ?: "") }
        }
    }

    /**
     * 订单
     * **/
    object Orders {

        /**
         * 下单
         * */
        suspend fun create(bean: CreateOrderRequestBean): Result<CreateOrderEntity> {
            val json = JSONObject()
            json.put("goods_open_id", bean.item)
            // The extra field is sent only when it is non-empty, so a null or "" value leaves it
            // out of the body.
            if (!TextUtils.isEmpty(bean.extra)) {
                json.put("extra", bean.extra ?: "")
            }
            return httpClient.postJson("/order/v2/create")
                .addBody(json).newPaymentCall<CreateOrderEntity>().enqueueResult()
        }

        /**
         * 查询订单
         * */
        suspend fun get(orderId: String, timeoutMillis: Long = 10000): Result<PurchaseInternalBean> {
            // withTimeoutOrNull gives null when the lookup runs past timeoutMillis (10 s by
            // default). That null becomes an ORDER_VERIFY_ERROR failure instead of a thrown
            // timeout.
            return withTimeoutOrNull(timeoutMillis) {
                getOrder(orderId)
            } ?: Result.failure(PaymentException(ErrorCode.ORDER_VERIFY_ERROR, "Confirm Purchase timeout"))
        }

        /**
         * 关闭订单
         * */
        suspend fun close(orderId: String): Result<PurchaseInternalBean> {
            // Close and finish both map the response through PurchaseDetailMapper into a
            // PurchaseInternalBean.
            return TapHttpCall(
                httpClient.postJson("/order/v1/close")
                    .addBody(
                        JSONObject().apply {
                            put("order_id", orderId)
                        }
                    ),
                TapHttpParser.SdkDefaultParser(
                    PaymentResponseHandler<PurchaseInternalBean>(),
                    PurchaseDetailMapper
                ),
                TapHttpRetry.NoneRetry()
            ).enqueueResult()
        }

        /**
         * 完成订单
         * */
        suspend fun finish(orderId: String, purchaseToken: String): Result<PurchaseInternalBean> {
            return TapHttpCall(
                httpClient.postJson("/order/v1/finish")
                    .addBody(
                        JSONObject().apply {
                            put("order_id", orderId)
                            put("purchase_token", purchaseToken)
                        }
                    ),
                TapHttpParser.SdkDefaultParser(
                    PaymentResponseHandler<PurchaseInternalBean>(),
                    PurchaseDetailMapper
                ),
                TapHttpRetry.NoneRetry()
            ).enqueueResult()
        }

        /**
         * 查询未完成订单
         *  */
        suspend fun queryUnfinished(
            clientId: String,
            openId: String,
        ): Result<UnfinishedOrdersEntity> {
            // The unfinished-order list is decoded straight from JSON, with no separate mapper.
            return TapHttpCall(
                httpClient.get("/order/v1/unfinished-list")
                    .addQuery("client_id", clientId)
                    .addQuery("open_id", openId),
                TapHttpParser.SdkDefaultParser(
                    PaymentResponseHandler<UnfinishedOrdersEntity>(),
                    { TapJson.json.decodeFromJsonElement<UnfinishedOrdersEntity>(it) }
                ),
                TapHttpRetry.NoneRetry()
            ).enqueueResult()
        }
    }

    /**
     * Calls block up to four times and returns on the first success. Failures that are neither an
     * IOException nor a PaymentException with the given code are retried at once, without waiting.
     */
    suspend fun <T> retry(
        code: ErrorCode? = null,
        block: suspend () -> Result<T>
    ): Result<T> {
        var initialDelay = 1000L
        val maxDelay = 2000L
        val retries = 4
        var lastResult: Result<T>? = null
        for (i in 0 until retries) {
            val result = block()
            lastResult = result

            // The wait happens only for an IOException or, when code is set, a PaymentException
            // with that exact code.
            if (result.exceptionOrNull() != null && ((code != null && result.exceptionOrNull() is PaymentException && (result.exceptionOrNull() as PaymentException).code == code) || result.exceptionOrNull() is IOException)) {
                delay(initialDelay)
                // The delay doubles and is capped at 2000 ms, giving waits of 1000, 2000, 2000 and
                // 2000 ms. The wait also runs after the fourth failed attempt, before returning.
                initialDelay = (initialDelay * 2.0).toLong().coerceAtMost(maxDelay)
            }

            if (lastResult.isSuccess) {
                return lastResult
            }
        }
        // After four failures the last result is returned. The fallback failure applies only if
        // the loop never ran.
        return lastResult ?: Result.failure(PaymentException(ErrorCode.NETWORK_ERROR, "Network error"))
    }
}
