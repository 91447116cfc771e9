/*
 * Checks a response envelope for any result type T: it returns null when success is true and a
 * failed Result otherwise. A failed response whose body decodes as TapHttpResponseError is turned
 * into an exception by IAPNet.handleFailedResult. Every other failure becomes
 * INTERNAL_SERVER_ERROR.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

internal class PaymentResponseHandler<T> : ITapHttpResponseHandler<T> {
    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>? {
        // A null response fails both equality checks and falls to the last branch.
        return if (response?.success == true) {
            null
        } else if (response?.success == false) {
            // If decoding the error body throws, the exception is logged and the body is treated
            // as missing.
            val errorResponse = try {
                response.data?.let {
                    TapJson.json.decodeFromJsonElement<TapHttpResponseError>(
                        it
                    )
                }
            } catch (e: Exception) {
                TapLogger.loge("TapJson", e = e)
                null
            }
            if (errorResponse != null) {
                Result.failure(IAPNet.handleFailedResult(errorResponse))
            } else {
                Result.failure(
                    PaymentException(
                        ErrorCode.INTERNAL_SERVER_ERROR,
                        "Unknown error"
                    )
                )
            }
        } else {
            // A null response, or one with a null success flag, gets the same
            // INTERNAL_SERVER_ERROR as an undecodable error body.
            Result.failure(
                PaymentException(
                    ErrorCode.INTERNAL_SERVER_ERROR,
                    "Unknown error"
                )
            )
        }
    }

}
