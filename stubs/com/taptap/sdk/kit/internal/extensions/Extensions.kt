// Stand-in for the platform SDK's extensions (not served): session ids and toasts.
package com.taptap.sdk.kit.internal.extensions

import android.widget.Toast
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.UUID

fun generateSessionId(): String = UUID.randomUUID().toString()

fun String.showToast() {
    Toast.makeText(TapTapKit.context, this, Toast.LENGTH_SHORT).show()
}
