package com.taptap.payment.protocol.utils

import com.taptap.payment.protocol.track.PaymentTrackManager
import com.taptap.sdk.kit.internal.TapLogger

/**
 * Logs the error and sends it to the technology track.
 */
fun Throwable.report() {
    TapLogger.loge("TapPayment", message, this)
    PaymentTrackManager.traceTechnology(
        mapOf(
            "action" to "exception",
            "exception" to javaClass.name,
            "error_message" to message.orEmpty(),
        )
    )
}

@JvmName("reportThrowable")
fun report(throwable: Throwable) = throwable.report()

/**
 * Runs [block]; what it throws is reported, not passed on.
 */
inline fun safeRun(block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        e.report()
    }
}
