// Stand-in for the platform sign-in (not served): signs in as the account (open id) named by the
// setting taptap.login.account and answers {"openid": ..}; without the setting sign-in fails.
package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import org.json.JSONObject

object TapTapLogin {
    const val ACCOUNT_PROPERTY = "taptap.login.account"

    @Volatile
    private var openId: String? = null

    fun getCurrentOpenId(): String? = openId

    fun login(activity: Activity, callback: TapTapCallback<String>) {
        val account = System.getProperty(ACCOUNT_PROPERTY)
        if (account.isNullOrEmpty()) {
            callback.onFail(TapTapException("No account: setting $ACCOUNT_PROPERTY is not set"))
            return
        }
        openId = account
        callback.onSuccess(JSONObject().put("openid", account).toString())
    }
}
