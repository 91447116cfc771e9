package com.taptap.payment.core.exception

import android.content.Context
import com.taptap.payment.core.R

/**
 * Turns a provider's error code into the text shown to the user.
 */
internal object GenericErrorConvert {
    fun explain(context: Context?, error: String): String =
        context?.getString(R.string.page_purchase_on_payment_failed)?.let { "$it ($error)" } ?: error
}
