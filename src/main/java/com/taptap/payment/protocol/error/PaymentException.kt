package com.taptap.payment.protocol.error

import com.taptap.payment.protocol.bean.TapPaymentResult

open class PaymentException(errorCode: ErrorCode, msg: String) : Exception(msg) {
    val code: ErrorCode = errorCode

    fun to(): TapPaymentResult = TapPaymentResult(code.to(), message)
}

/**
 * Any other failure, carried with the code it is reported under.
 */
class OtherException(code: ErrorCode, msg: String) : PaymentException(code, msg)
