// Stand-in for the platform SDK's logger (not served): writes to android.util.Log.
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    private const val TAG = "TapSDK"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun logd(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun loge(tag: String, msg: String? = null, throwable: Throwable? = null) {
        Log.e(tag, msg.orEmpty(), throwable)
    }

    fun loge(tag: String, e: Throwable) {
        Log.e(tag, e.message.orEmpty(), e)
    }
}
