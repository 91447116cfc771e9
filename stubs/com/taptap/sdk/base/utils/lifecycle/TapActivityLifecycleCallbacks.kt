// Stand-in for the platform SDK's foreground/background callbacks (not served).
package com.taptap.sdk.base.utils.lifecycle

import android.content.Context

interface TapActivityLifecycleCallbacks {
    fun onForeground(context: Context) {}

    fun onBackground(context: Context) {}
}
