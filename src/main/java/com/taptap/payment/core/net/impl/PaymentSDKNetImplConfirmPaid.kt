/*
 * Posts a confirm request for a payment and turns the returned transaction's status into a Result.
 * Only non-blank identifiers go into the JSON body. Only SUCCESS passes through, and every other
 * status becomes a PaymentException.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import org.json.JSONObject

internal suspend fun PaymentSDKNetImpl.confirmPaidRequest(
    merchantId: String?,
    transactionId: String?,
    referenceOrderId: String?
): Result<TapTapTransaction> {
    val request =  httpClient.postJson("/checkout/v1/confirm").addBody(JSONObject().apply {
        // Null or blank ids are left out of the body entirely rather than sent with a blank value.
        if (merchantId != null && merchantId.isNotBlank()) {
            put("merchant_id", merchantId)
        }
        if (transactionId != null && transactionId.isNotBlank()) {
            put("transaction_id", transactionId)
        }
        if (referenceOrderId != null && referenceOrderId.isNotBlank()) {
            put("reference_order_id", referenceOrderId)
        }
    })
    val result = request.newPaymentCall<TapTapTransaction>().enqueueResult()
    // mapCatching turns the exceptions thrown below into a failed Result, and a request that
    // already failed passes through unchanged.
    return result.mapCatching {
        when (it.status) {
            TapTapTransaction.TransactionState.SUCCESS -> {
                it
            }

            // Processing is reported with its own error code, so callers can tell it apart from an
            // unexpected status.
            TapTapTransaction.TransactionState.PROCESSING -> {
                throw PaymentException(
                    ErrorCode.ORDER_NOT_APPROVED,
                    "Confirm Transaction processing"
                )
            }

            else -> {
                throw PaymentException(
                    ErrorCode.ORDER_VERIFY_ERROR,
                    "Confirm Transaction status error, status:${it.status.code}"
                )
            }
        }
    }
}
