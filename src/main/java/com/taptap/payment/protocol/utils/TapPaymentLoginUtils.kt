package com.taptap.payment.protocol.utils

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.TapTapLogin

/**
 * The signed-in account. login answers a JSON string with the account's "openid".
 */
object TapPaymentLoginUtils {
    fun hasLogin(): Boolean = getOpenId().isNotEmpty()

    /**
     * Empty when nobody is signed in.
     */
    fun getOpenId(): String = TapTapLogin.getCurrentOpenId().orEmpty()

    fun login(activity: Activity, callback: TapTapCallback<String>) {
        TapTapLogin.login(activity, callback)
    }
}
