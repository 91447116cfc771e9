/*
 * Builds business tracking events for IAP calls and hands them to PaymentTrackManager. Each event
 * carries the caller's properties plus action, session_id and status.
 */
package com.taptap.payment.iap.tracker

import com.taptap.payment.protocol.track.PaymentTrackManager

/**
 * Tracks each IAP call: its start and how it ended, under the session id of that call.
 */
internal object TapIAPTracker {
    fun trackStart(api: String, sessionId: String, properties: Map<String, String> = emptyMap()) =
        track(api, sessionId, "start", properties)

    fun trackSuccess(api: String, sessionId: String, properties: Map<String, String> = emptyMap()) =
        track(api, sessionId, "success", properties)

    fun trackFail(api: String, sessionId: String, errorMessage: String) =
        track(api, sessionId, "fail", mapOf("error_message" to errorMessage))

    fun trackCancel(api: String, sessionId: String) = track(api, sessionId, "cancel", emptyMap())

    private fun track(api: String, sessionId: String, status: String, properties: Map<String, String>) {
        // The fixed keys are added last, so they win over caller properties of the same name. For
        // example, a trackStart property named status is sent as start.
        PaymentTrackManager.traceBusiness(
            properties + mapOf("action" to api, "session_id" to sessionId, "status" to status)
        )
    }
}
