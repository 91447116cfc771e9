// Stand-in for the platform SDK's device helpers (not served): brand, model, screen size, and
// whether the app runs inside another app's sandbox (the process does not run under its own uid).
package com.taptap.sdk.kit.internal.utils

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.os.Process
import com.taptap.sdk.kit.internal.TapTapKit

object DeviceUtils {
    fun getDeviceBrand(): String = Build.BRAND

    fun getDeviceModel(): String = Build.MODEL

    /** Height first, then width, in pixels. */
    fun getDeviceSize(activity: Activity): IntArray {
        val metrics = activity.resources.displayMetrics
        return intArrayOf(metrics.heightPixels, metrics.widthPixels)
    }

    fun isRunInSandbox(): Boolean = TapTapKit.context.applicationInfo.uid != Process.myUid()
}

fun getDip(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
