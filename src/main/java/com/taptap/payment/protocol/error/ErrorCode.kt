package com.taptap.payment.protocol.error

import com.taptap.payment.protocol.bean.TapPaymentResponseCode

/**
 * Payment errors. [code] is the number the server sends with a business_code_error.
 */
enum class ErrorCode(val code: Int) {
    UNKNOWN(10000),
    NETWORK_ERROR(10001),
    INTERNAL_SERVER_ERROR(10002),
    NOT_LOGIN(10003),
    TIME_NOT_SYNC(10004),
    NOT_SUPPORT_PAYMENT(20001),
    PAYMENT_PARAMS_ERROR(20002),
    PAYMENT_FAILED(20003),
    PAYMENT_CANCEL(20004),
    PAYMENT_DOUBLE_CONFIRM_ERROR(20005),
    PAYMENT_WECHAT_NOT_INSTALLED(20006),
    ORDER_NOT_APPROVED(30001),
    ORDER_VERIFY_ERROR(30002);

    /**
     * The response code the API reports for this error.
     */
    fun to(): TapPaymentResponseCode = when (this) {
        PAYMENT_CANCEL -> TapPaymentResponseCode.USER_CANCELED
        NOT_LOGIN -> TapPaymentResponseCode.LOGIN_ERROR
        PAYMENT_PARAMS_ERROR -> TapPaymentResponseCode.ILLEGAL_ARGUMENT
        else -> TapPaymentResponseCode.ERROR
    }

    companion object {
        fun fromInt(code: Int): ErrorCode? = entries.firstOrNull { it.code == code }
    }
}
