/*
 * Converts the HTTP response of the confirm-paid call into a Result in the same way as the
 * authorize handler. The success branch returns null, a response flagged as failed becomes a
 * failure built from its decoded error body, and every other case becomes a generic
 * INTERNAL_SERVER_ERROR. The PaymentSDKNetImpl passed in supplies the handleFailedResult extension
 * that turns a TapHttpResponseError into an exception.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

class ConfirmPaidResponseHandler(private val netImpl: PaymentSDKNetImpl) :
    ITapHttpResponseHandler<TapTapTransaction> {

    override fun handleResponse(response: TapHttpResponse<JsonObject?>?): Result<TapTapTransaction>? {
        // This return leaves handleResponse itself with null, so the outer return gets a value only
        // from the failure branches.
        return if (response?.success == true) {
            return null
        } else if (response?.success == false) {
            // handle error
            val errorData =
                response.data?.let {
                    // A decoding exception is logged under the TapJson tag and yields null, so a
                    // malformed error body ends in the Unknown error failure instead of
                    // propagating.
                    try {
                        val json = TapJson.json
                        val serializer: KSerializer<TapHttpResponseError> = json.serializersModule.serializer()
                        json.decodeFromJsonElement(serializer, it)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                }
            if (errorData != null) {
                // with(netImpl) brings the member extension handleFailedResult into scope; without
                // it, errorData could not call it.
                val error = with(netImpl) { errorData.handleFailedResult() }
                Result.failure<TapTapTransaction>(error)
            } else {
                // 未知错误
                Result.failure(
                    PaymentException(
                        ErrorCode.INTERNAL_SERVER_ERROR,
                        "Unknown error"
                    )
                )
            }
        } else {
            // A null response, or a success flag that is neither true nor false, lands here and
            // produces the generic failure.
            Result.failure<TapTapTransaction>(
                PaymentException(
                    ErrorCode.INTERNAL_SERVER_ERROR,
                    "Unknown error"
                )
            )
        }
    }
}
