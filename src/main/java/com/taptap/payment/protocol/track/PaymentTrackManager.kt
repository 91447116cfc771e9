package com.taptap.payment.protocol.track

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

/**
 * Sends tracking events to the payment module's openlog. Events before [init] are dropped.
 */
object PaymentTrackManager {
    @Volatile
    private var openlog: ITapOpenlog? = null

    fun init(openlog: ITapOpenlog) {
        this.openlog = openlog
    }

    fun traceBusiness(properties: Map<String, String>) {
        openlog?.logBusiness(properties)
    }

    fun traceTechnology(properties: Map<String, String>) {
        openlog?.logTechnology(properties)
    }
}
