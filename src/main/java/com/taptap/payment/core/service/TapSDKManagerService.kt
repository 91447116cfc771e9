/*
 * Serves the device id and package name held by TapPaymentCoreStarter to modules that reach the
 * core through the ITapSDKManager service.
 */
package com.taptap.payment.core.service

import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.sdk.servicemanager.annotation.Service

@Service
class TapSDKManagerService : ITapSDKManager {
    override fun getDeviceID(): String = TapPaymentCoreStarter.getDeviceID()

    override fun getPackageName(): String = TapPaymentCoreStarter.getPackageName()
}
