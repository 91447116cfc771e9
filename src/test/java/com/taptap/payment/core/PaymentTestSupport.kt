/*
 * Shared helpers for the core tests. startPayment starts a backend, points TapHttp at its base
 * URL, initialises the SDK with a test client id and returns the backend with the application.
 * waitFor polls a value while draining the main looper. RecordingListener turns payment callbacks
 * into a list of event names and keeps the last transaction and error.
 */
package com.taptap.payment.core

import android.app.Application
import android.os.Looper
import backend.PaymentBackend
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.http.TapHttp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in, points the HTTP client at it and initialises the SDK. */
fun startPayment(): Pair<PaymentBackend, Application> {
    val backend = PaymentBackend.start()
    System.setProperty(TapHttp.BASE_URL_PROPERTY, backend.baseUrl)
    val app = RuntimeEnvironment.getApplication()
    TapTapSdk.init(app, TapTapSdkOptions("test-client"))
    return backend to app
}

/** Runs the main looper until [value] answers non-null. */
fun <T> waitFor(timeoutMillis: Long = 20_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        // idle() runs only the tasks already due and never advances the clock, so a delayed task
        // needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("Timed out")
}

/** Records what a payment listener hears, as "created", "process", "success" or "failure". */
class RecordingListener : TapTapPaymentListener {
    val events = mutableListOf<String>()
    /**
     * onCreated, onProcess and onSuccess each overwrite this, but onFailure leaves it alone, so
     * after a failure it still holds the last transaction seen.
     */
    var transaction: TapTapTransaction? = null
    var error: PaymentException? = null

    override fun onCreated(transaction: TapTapTransaction) {
        events += "created"
        this.transaction = transaction
    }

    override fun onProcess(transaction: TapTapTransaction) {
        events += "process"
        this.transaction = transaction
    }

    override fun onSuccess(transaction: TapTapTransaction) {
        events += "success"
        this.transaction = transaction
    }

    override fun onFailure(transaction: TapTapTransaction?, e: PaymentException) {
        events += "failure"
        error = e
    }

    /**
     * Non-null only once the last event is success or failure, which makes it a ready condition
     * for waitFor.
     */
    val done get() = events.lastOrNull()?.takeIf { it == "success" || it == "failure" }
}
