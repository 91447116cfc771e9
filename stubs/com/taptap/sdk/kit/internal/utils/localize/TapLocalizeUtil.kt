// Stand-in for the platform SDK's language helper (not served): keeps the device language.
package com.taptap.sdk.kit.internal.utils.localize

import android.content.Context

object TapLocalizeUtil {
    fun wrapperContext(context: Context): Context = context
}
