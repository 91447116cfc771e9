package com.taptap.payment.checkout.initializer

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

/**
 * Starts the checkout pages with the SDK, after the payment core they pay through.
 */
@Initialize(dependsOn = "com.taptap.payment.core.initializer.TapPaymentCoreInitializer")
class TapCheckoutInitializer : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapCheckoutStarter.init(context.applicationContext, options.clientId, options.region)
    }
}
