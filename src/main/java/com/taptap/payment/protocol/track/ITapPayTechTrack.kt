package com.taptap.payment.protocol.track

/**
 * The payment duration track, as the providers record into it.
 */
interface ITapPayTechTrack {
    fun setPaymentDurationEndType(endType: String, message: String)

    fun setPaymentDurationOpenUrlTime()

    fun setPaymentDurationReturnUrlTime()
}
