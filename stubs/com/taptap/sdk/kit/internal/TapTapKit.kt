// Stand-in for the platform SDK's kit (not served): the application context that TapTapSdk.init
// stores, and the research-and-development switch read from the setting taptap.sdk.rnd.
package com.taptap.sdk.kit.internal

import android.content.Context

object TapTapKit {
    lateinit var context: Context

    fun isRND(): Boolean = System.getProperty("taptap.sdk.rnd").toBoolean()
}
