package com.taptap.payment.protocol

/**
 * Handed in by a card payment module when one is included.
 */
interface IStripeCapacity {
    val newCreditCardWidget: INewCreditCardWidget?

    fun isStripePaymentMethod(method: String?): Boolean
}
