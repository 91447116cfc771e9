package com.taptap.payment.protocol

import android.content.Context
import android.view.View

/**
 * The card entry form of a card payment module.
 */
interface INewCreditCardWidget {
    /**
     * The entered card, as the params sent with the payment method.
     */
    val creditCardParams: String?

    fun getView(context: Context): View?

    fun validateAllFields(): Boolean

    fun setCardValidCallback(callback: (Boolean) -> Unit)
}
