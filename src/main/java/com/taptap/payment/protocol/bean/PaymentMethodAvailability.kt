/*
 * The result of IPayment.checkPaymentMethodAvailability: Available, or Unavailable with one of
 * three reasons.
 */
package com.taptap.payment.protocol.bean

sealed class PaymentMethodAvailability {
    object Available : PaymentMethodAvailability()

    data class Unavailable(val reason: Reason) : PaymentMethodAvailability()

    enum class Reason {
        UNSUPPORTED,
        SANDBOX_NOT_SUPPORTED,
        APP_NOT_INSTALLED,
    }
}
