package com.taptap.payment.iap.initializers

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

/**
 * Runs after the payment core's initializer, which starts the tracking that IAP's start reports to.
 */
@Initialize(dependsOn = "com.taptap.payment.core.initializer.TapPaymentCoreInitializer")
class TapIAPInitializer : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapIAPStarter.init(context.applicationContext, options.clientId)
    }
}
