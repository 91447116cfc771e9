package com.taptap.payment.protocol.config

object TapPaymentConfig {
    /**
     * Read when an HTTP client is built.
     */
    @Volatile
    var enableLog: Boolean = false
}
