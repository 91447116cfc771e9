/*
 * The codes returned to callers; ErrorCode.to chooses which one an error reports.
 */
package com.taptap.payment.protocol.bean

enum class TapPaymentResponseCode(val value: Int) {
    OK(0),
    USER_CANCELED(1),
    ERROR(2),
    DEVELOPER_ERROR(3),
    ILLEGAL_ARGUMENT(4),
    LOGIN_CANCEL(5),
    LOGIN_ERROR(6),
}
