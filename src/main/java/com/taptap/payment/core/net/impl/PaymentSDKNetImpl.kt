/*
 * Implements the payment network contract by turning each operation into an HTTP request against
 * checkout endpoints and returning a Result instead of throwing. Every request goes through
 * newPaymentCall, which pairs the request with a decoder for the requested response type and a
 * handler that turns unsuccessful responses into PaymentException through handleFailedResult.
 * Request bodies are built as org.json objects, and most optional fields are left out when they
 * are empty or blank. confirmPaid and authorize hand their requests to retry keyed on
 * ORDER_NOT_APPROVED, and confirmPaid also bounds the whole attempt with a timeout. All calls
 * share the one lazily created httpClient.
 */
package com.taptap.payment.core.net.impl

import android.text.TextUtils
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject

class PaymentSDKNetImpl : IPaymentNetExternal {

    /**
     * Built on first request rather than at construction, by the module's client factory.
     */
    internal val httpClient: TapHttp by lazy(HttpClientFactory)

    override suspend fun getPaymentConfig(): Result<PaymentConfigBean> =
        httpClient.get("/checkout/v1/payments-config").newPaymentCall<PaymentConfigBean>().enqueueResult()

    override suspend fun getProviderParams(): Result<ProviderParamsListBean> =
        httpClient.get("/checkout/v1/params").newPaymentCall<ProviderParamsListBean>().enqueueResult()

    /**
     * A null merchantId, description or extra is sent as an empty string, so those keys are always
     * present. methodHash, deviceData and paramsReturnUrl are added only when TextUtils.isEmpty is
     * false, which covers both null and empty values.
     */
    override suspend fun createTrade(bean: CreateTradeRequestBean): Result<CreateTradeResponseBean> =
        httpClient.postJson("/checkout/v1/create").addBody(JSONObject().apply {
            put("merchant_id", bean.merchantId ?: "")
            put("reference_order_id", bean.referenceOrderId)
            put("type", bean.type.name)
            put("method", bean.method)
            put("method_type", bean.methodType)
            // A price that cannot be serialized is sent as null
            val price = try {
                // The price is encoded with kotlinx serialization to a JSON string and then parsed
                // back into an org.json object, so it nests as an object in the body rather than
                // as a quoted string.
                JSONObject(TapJson.json.encodeToString(bean.price))
            } catch (e: Exception) {
                TapLogger.loge("TapJson", null, e)
                null
            }
            put("price", price)
            put("description", bean.description ?: "")
            put("extra", bean.extra ?: "")
            if (!TextUtils.isEmpty(bean.methodHash)) {
                put("method_hash", bean.methodHash)
            }
            if (!TextUtils.isEmpty(bean.deviceData)) {
                put("device_data", bean.deviceData)
            }
            if (!TextUtils.isEmpty(bean.paramsReturnUrl)) {
                put("params_return_url", bean.paramsReturnUrl)
            }
        }).newPaymentCall<CreateTradeResponseBean>().enqueueResult()

    /**
     * Only transaction_id is always sent. methodType is checked for null rather than emptiness, so
     * any non-null value is included. Device data and the return URL come from the nested
     * tradePaymentParams, and both are skipped when that object is null.
     */
    override suspend fun queryPayInfo(bean: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean> =
        httpClient.postJson("/checkout/v1/pay").addBody(JSONObject().apply {
            put("transaction_id", bean.transactionId)
            if (!TextUtils.isEmpty(bean.method)) {
                put("method", bean.method)
            }
            if (bean.methodType != null) {
                put(
                    "method_type",
                    bean.methodType
                )
            }
            if (!TextUtils.isEmpty(bean.methodHash)) {
                put("method_hash", bean.methodHash)
            }
            if (!TextUtils.isEmpty(bean.tradePaymentParams?.deviceData)) {
                put("device_data", bean.tradePaymentParams?.deviceData)
            }
            if (!TextUtils.isEmpty(bean.tradePaymentParams?.returnUrl)) {
                put("params_return_url", bean.tradePaymentParams?.returnUrl)
            }
        }).newPaymentCall<QueryPayInfoResponseBean>().enqueueResult()

    override suspend fun confirmPaid(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
        timeoutMillis: Long,
    ): Result<TapTapTransaction> {
        // At least one identifier is required, and the call fails before any network traffic if
        // both are null. Blank strings pass this check.
        if (transactionId == null && referenceOrderId == null) {
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "Confirm Purchase transactionId and referenceOrderId is null",
                )
            )
        }
        // withTimeoutOrNull cancels the retry loop once timeoutMillis elapses and yields null, and
        // the elvis operator turns that null into ORDER_VERIFY_ERROR. A timeoutMillis of 0 or less
        // yields null at once, so no request is sent. A Result that arrives in time, successful or
        // failed, is returned unchanged.
        return withTimeoutOrNull(timeoutMillis) {
            retry(ErrorCode.ORDER_NOT_APPROVED) {
                confirmPaidRequest(merchantId, transactionId, referenceOrderId)
            }
        } ?: Result.failure(PaymentException(ErrorCode.ORDER_VERIFY_ERROR, "Confirm Purchase timeout"))
    }

    override suspend fun authorize(
        transactionId: String,
        paymentNonce: String,
    ): Result<TapTapTransaction> {
        // The request body is rebuilt each time the block runs. Unlike confirmPaid, this call has
        // no overall time limit.
        return retry(ErrorCode.ORDER_NOT_APPROVED) {
            httpClient
                .postJson("/checkout/v1/authorize")
                .addBody(JSONObject().apply {
                    put("transaction_id", transactionId)
                    put("params_nonce", paymentNonce)
                }).newPaymentCall<TapTapTransaction>().enqueueResult()
        }
    }

    override suspend fun cancel(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
    ): Result<TapTapTransaction> {
        // Each identifier is included only if it is non-blank. A call with all three null or blank
        // therefore posts an empty JSON object, and nothing here rejects it locally.
        return httpClient.postJson("/checkout/v1/cancel").addBody(JSONObject().apply {
            if (!merchantId.isNullOrBlank()) {
                put("merchant_id", merchantId)
            }
            if (!transactionId.isNullOrBlank()) {
                put("transaction_id", transactionId)
            }
            if (!referenceOrderId.isNullOrBlank()) {
                put("reference_order_id", referenceOrderId)
            }
        }).newPaymentCall<TapTapTransaction>().enqueueResult()
    }

    override suspend fun refund(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
    ): Result<TapTapTransaction> {
        // Uses the same body shape and inclusion rules as cancel; only the endpoint differs.
        return httpClient.postJson("/checkout/v1/refund").addBody(JSONObject().apply {
            if (!merchantId.isNullOrBlank()) {
                put("merchant_id", merchantId)
            }
            if (!transactionId.isNullOrBlank()) {
                put("transaction_id", transactionId)
            }
            if (!referenceOrderId.isNullOrBlank()) {
                put("reference_order_id", referenceOrderId)
            }
        }).newPaymentCall<TapTapTransaction>().enqueueResult()
    }

    /**
     * The function is inline with a reified T so the decoding lambda can target the concrete
     * response type at each call site. The handler returns null for a successful response and a
     * failure Result otherwise. NoneRetry is passed, so this call layer adds no retry of its own.
     */
    inline fun <reified T> AbsTapHttpParam<*>.newPaymentCall(): TapHttpCall<T> {
        val handler = object : ITapHttpResponseHandler<T> {
            override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>? {
                // success is a nullable Boolean, which gives three branches. A null response or a
                // null flag falls to else and produces the generic "Unknown error".
                return when (response?.success) {
                    true -> null
                    false -> {
                        val data = response?.data
                        // If the error payload is missing or fails to decode, the failure is
                        // logged and the call ends with INTERNAL_SERVER_ERROR "Unknown error", the
                        // same as a null flag.
                        val error: TapHttpResponseError? = if (data != null) {
                            try {
                                TapJson.json.decodeFromJsonElement<TapHttpResponseError>(data)
                            } catch (e: Exception) {
                                TapLogger.loge("TapJson", null, e)
                                null
                            }
                        } else {
                            null
                        }
                        if (error != null) {
                            Result.failure(error.handleFailedResult())
                        } else {
                            Result.failure(PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, "Unknown error"))
                        }
                    }

                    else -> Result.failure(PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, "Unknown error"))
                }
            }
        }
        return TapHttpCall<T>(
            this,
            TapHttpParser.SdkDefaultParser(handler) { TapJson.json.decodeFromJsonElement<T>(it) },
            TapHttpRetry.NoneRetry(),
        )
    }

    /**
     * Maps the server's error string to an ErrorCode. For business_code_error, a missing code
     * becomes -1 before the fromInt lookup, and NETWORK_ERROR is used when no ErrorCode matches.
     * For example, a code of 99999 with no matching entry gives NETWORK_ERROR. Any other error
     * string, including null, maps to INTERNAL_SERVER_ERROR.
     */
    fun TapHttpResponseError?.handleFailedResult(): Throwable {
        this ?: return PaymentException(
            ErrorCode.INTERNAL_SERVER_ERROR,
            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK.",
        )
        val errorCode = when (this.error) {
            "access_denied" -> ErrorCode.NOT_LOGIN
            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
            "business_code_error" -> {
                ErrorCode.fromInt(this.code ?: -1) ?: ErrorCode.NETWORK_ERROR
            }

            else -> ErrorCode.INTERNAL_SERVER_ERROR
        }
        // A null msg becomes an empty message, so the exception always carries a non-null string.
        return PaymentException(
            errorCode,
            this.msg.orEmpty(),
        )
    }
}
