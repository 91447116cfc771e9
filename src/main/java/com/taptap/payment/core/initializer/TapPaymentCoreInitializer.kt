/*
 * Startup task, ordered after the login task named in dependsOn, that passes the application
 * context, the client id from the SDK options, a network implementation and an open-log instance
 * to TapPaymentCoreStarter.init.
 */
package com.taptap.payment.core.initializer

import android.content.Context
import com.taptap.payment.core.net.impl.PaymentSDKNetImpl
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize(dependsOn = "com.taptap.sdk.login.LoginInitializeTask")
class TapPaymentCoreInitializer: InitializeTask {
    init {
        // Referring to the object forces its initialization before any ServiceManager lookup
        // below.
        ServiceManagerComponent
    }

    private val openLogService by lazy {
        // The non-null assertion throws on first access if no OpenLogService is registered.
        ServiceManager.getService(OpenLogService::class.java)!!
    }
    /**
     * Obtained lazily under this module name and version string, so the lookup first happens
     * inside execute.
     */
    private val openLogImpl: ITapOpenlog by lazy { openLogService.obtainOpenlog("TapPayment", "4.10.5") }
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapPaymentCoreStarter.init(context.applicationContext, options.clientId,PaymentSDKNetImpl(),openLogImpl)
    }
}
