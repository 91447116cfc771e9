package com.taptap.payment.checkout.initializer

import android.content.Context
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapLogger
import java.lang.ref.WeakReference

object TapCheckoutStarter {

    const val TAG = "TapCheckoutInternal"

    var context: WeakReference<Context> = WeakReference(null)

    /**
     * Null before init.
     */
    var clientId: String? = null
        private set

    /**
     * The terms and refund links are shown outside CN.
     */
    var region: RegionType = RegionType.CN

    @Volatile
    private var hasInited: Boolean = false

    fun hasInited(): Boolean = hasInited

    fun init(context: Context, clientId: String, region: RegionType) {
        // Only the first call is kept, as with the other payment modules.
        if (hasInited) {
            TapLogger.logd(TAG, "$TAG has been inited")
            return
        }
        hasInited = true
        this.context = WeakReference(context)
        this.clientId = clientId
        this.region = region
    }
}
