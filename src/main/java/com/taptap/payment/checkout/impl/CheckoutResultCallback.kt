package com.taptap.payment.checkout.impl

import com.taptap.payment.checkout.api.OpenResultCallback

/**
 * The callback of the checkout opened last; PaymentActivity hands it each result.
 */
var tapCheckoutResultCallback: OpenResultCallback? = null
    private set

fun setTapCheckoutResultCallback(callback: OpenResultCallback) {
    tapCheckoutResultCallback = callback
}
