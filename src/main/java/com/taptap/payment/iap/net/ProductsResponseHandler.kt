/*
 * Does the same envelope check as PaymentResponseHandler, but its result type is fixed to
 * ProductDetailListBean for product queries. On success it returns null. A failed response with a
 * decodable TapHttpResponseError body goes through IAPNet.handleFailedResult, and every other case
 * fails with INTERNAL_SERVER_ERROR.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

internal class ProductsResponseHandler :
    ITapHttpResponseHandler<ProductDetailListBean> {
    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<ProductDetailListBean>? {
        // Null-safe comparisons send a null response, or a null success flag, to the final branch.
        return if (response?.success == true) {
            null
        } else if (response?.success == false) {
            // A null data field or a decoding exception leaves errorResponse null, which gives the
            // generic "Unknown error".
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
            // A missing response still produces a failure, never null.
            Result.failure(
                PaymentException(
                    ErrorCode.INTERNAL_SERVER_ERROR,
                    "Unknown error"
                )
            )
        }
    }

}
