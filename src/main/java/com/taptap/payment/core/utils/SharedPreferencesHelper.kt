/*
 * Reads and writes strings in the private preferences file tap_payment.
 */
package com.taptap.payment.core.utils

import android.content.Context

internal object SharedPreferencesHelper {
    private const val NAME = "tap_payment"

    fun getString(context: Context, key: String, defaultValue: String?): String? =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defaultValue)

    /**
     * apply writes to disk in the background; a null value removes the key.
     */
    fun putStringWithApplying(context: Context, key: String, value: String?) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
