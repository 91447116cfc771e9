/*
 * Keeps one process-wide payment setup: only the first init stores a weak context and the client
 * id, and later calls are just logged.
 */
package com.taptap.payment.iap.initializers

import android.content.Context
import com.taptap.payment.protocol.track.PaymentTrackManager
import com.taptap.sdk.kit.internal.TapLogger
import java.lang.ref.WeakReference

object TapIAPStarter {

    const val TAG = "TapIAPInternal"
    /**
     * Holds null until init.
     */
    var context: WeakReference<Context> = WeakReference(null)
    var clientId: String = ""
        private set

    @Volatile
    private var hasInited: Boolean = false

    fun hasInited(): Boolean = hasInited

    fun init(context: Context, clientId: String) {
        // Runs before the guard, so every call is traced, repeated ones included.
        PaymentTrackManager.traceBusiness(mapOf("action" to "init"))
        if (hasInited) {
            TapLogger.logd(TAG, "TapPaymentInternal has been inited")
            return
        }
        hasInited = true
        this.context = WeakReference(context)
        this.clientId = clientId
    }
}
