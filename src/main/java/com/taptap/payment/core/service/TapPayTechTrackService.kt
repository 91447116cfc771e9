/*
 * Exposes the payment-duration tracking of TapPaymentTechnologyTrack as an ITapPayTechTrack
 * service, so other modules record the end type, url-open and url-return times through that
 * interface.
 */
package com.taptap.payment.core.service

import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack.PaymentDuration
import com.taptap.sdk.servicemanager.annotation.Service

@Service
class TapPayTechTrackService : ITapPayTechTrack {
    override fun setPaymentDurationEndType(endType: String, message: String) {
        PaymentDuration.endType(endType, message)
    }

    override fun setPaymentDurationOpenUrlTime() {
        PaymentDuration.openUrlTime()
    }

    override fun setPaymentDurationReturnUrlTime() {
        PaymentDuration.returnUrlTime()
    }
}
