/*
 * Builds the payment HTTP client as a no-argument function object, so each call makes a new
 * client.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.sdk.kit.internal.http.TapHttp

internal object HttpClientFactory : () -> TapHttp {
    override fun invoke(): TapHttp {
       return TapHttp.newBuilder("TapPayment", "4.10.5")
            .setLogEnable(TapPaymentConfig.enableLog)
            .readTimeout(10000)
            .enableAuthorization()
            .build()
    }
}
