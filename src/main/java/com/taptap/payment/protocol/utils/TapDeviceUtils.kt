/*
 * Passes brand, model and screen size queries straight to the SDK's DeviceUtils.
 */
package com.taptap.payment.protocol.utils

import android.app.Activity
import com.taptap.sdk.kit.internal.utils.DeviceUtils

object TapDeviceUtils {
    fun getDeviceBrand(): String = DeviceUtils.getDeviceBrand()

    fun getDeviceModel(): String = DeviceUtils.getDeviceModel()

    /**
     * Height first, then width, in pixels.
     */
    fun getDeviceSize(activity: Activity): IntArray = DeviceUtils.getDeviceSize(activity)
}
