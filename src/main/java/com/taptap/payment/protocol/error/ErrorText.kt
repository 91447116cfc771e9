package com.taptap.payment.protocol.error

import android.content.Context
import com.taptap.payment.protocol.R

/**
 * The text shown for this error: fixed texts for a cancel and a network error, otherwise
 * [message], or the general failure text when there is none.
 */
fun ErrorCode.toErrorText(message: String?, context: Context): String = when (this) {
    ErrorCode.PAYMENT_CANCEL -> context.getString(R.string.page_purchase_on_payment_canceled)
    ErrorCode.NETWORK_ERROR -> context.getString(R.string.page_purchase_on_network_error)
    else -> message.takeUnless { it.isNullOrEmpty() }
        ?: context.getString(R.string.page_purchase_on_payment_failed)
}
