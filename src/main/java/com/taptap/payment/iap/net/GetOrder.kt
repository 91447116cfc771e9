/*
 * Fetches one order's detail by id and succeeds only when the order is paid or completed. The
 * request runs inside IAPNet.retry, which is given ORDER_NOT_APPROVED, the code used for unknown
 * or pending orders. PaymentResponseHandler turns server errors into failures, and
 * PurchaseDetailMapper decodes the body into a PurchaseInternalBean. The loaded order's state then
 * decides whether the result passes through or becomes a PaymentException.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

internal suspend fun getOrder(orderId: String): Result<PurchaseInternalBean> {
    return IAPNet.retry(ErrorCode.ORDER_NOT_APPROVED) {
        // The HTTP call is built with TapHttpRetry.NoneRetry, so the only retry handling shown is
        // the enclosing IAPNet.retry.
        TapHttpCall(
            IAPNet.httpClient.get("/order/v1/detail")
                .addQuery("order_id", orderId),
            TapHttpParser.SdkDefaultParser(
                PaymentResponseHandler<PurchaseInternalBean>(),
                PurchaseDetailMapper
            ),
            TapHttpRetry.NoneRetry()
        )
            .enqueueResult().let { result ->
                // A failed request is passed on unchanged; a loaded order must be paid
                val order = result.getOrNull() ?: return@let result
                when (order.state) {
                    PurchaseInternalBean.State.PAID, PurchaseInternalBean.State.COMPLETED -> {
                        result
                    }

                    // An order that is UNKNOWN or PAYMENT_PENDING is treated as not yet paid and
                    // fails with ORDER_NOT_APPROVED.
                    PurchaseInternalBean.State.UNKNOWN,
                    PurchaseInternalBean.State.PAYMENT_PENDING -> {
                        Result.failure(
                            PaymentException(
                                ErrorCode.ORDER_NOT_APPROVED,
                                "Confirm Purchase didn't Pay "
                            )
                        )
                    }

                    else -> {
                        // Any other state fails with ORDER_VERIFY_ERROR, and the state's numeric
                        // code is appended to the message.
                        Result.failure(
                            PaymentException(
                                ErrorCode.ORDER_VERIFY_ERROR,
                                "Confirm Purchase status error, status:" + order.state.code
                            )
                        )
                    }
                }
            }
    }
}

internal object PurchaseDetailMapper :
    (JsonObject?) -> PurchaseInternalBean? {
    override fun invoke(data: JsonObject?): PurchaseInternalBean? {
        if (data == null) {
            return null
        }
        // A body that does not match PurchaseInternalBean is logged under the TapJson tag and
        // becomes null instead of an exception.
        return try {
            TapJson.json.decodeFromJsonElement<PurchaseInternalBean>(
                data
            )
        } catch (e: Exception) {
            TapLogger.loge("TapJson", e = e)
            null
        }
    }
}
