/*
 * Builds a TapHttp client named "TapPayment" with version "4.10.5", with authorization enabled and
 * logging set by TapPaymentConfig.enableLog.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.sdk.kit.internal.http.TapHttp

internal object HttpClientFactory : () -> TapHttp {
    override fun invoke(): TapHttp {
        return TapHttp.newBuilder(
            "TapPayment",
            "4.10.5"
        )
            .setLogEnable(TapPaymentConfig.enableLog)
            .enableAuthorization()
            .build()
    }
}
