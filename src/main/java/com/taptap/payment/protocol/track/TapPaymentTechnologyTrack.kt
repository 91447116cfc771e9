/*
 * Collects timing marks for one payment in a single shared map and sends them as one technology
 * event when the payment ends. Call startWithPaymentMethod first, then the time marks as each step
 * happens, then succeed or error. Every public method of PaymentDuration is synchronized, so calls
 * from several threads don't interleave. A second start discards the first payment's marks, so
 * only one payment is timed at a time.
 */
package com.taptap.payment.protocol.track

import com.taptap.payment.protocol.error.PaymentException

object TapPaymentTechnologyTrack {

    /**
     * Times one payment from its start to [succeed] or [error], which report it and start over.
     * [endType] only notes why it ended; [error] reports that note when there is one.
     */
    object PaymentDuration {
        /**
         * Timestamps and identifiers are both stored as strings; this map becomes the event's
         * properties.
         */
        private val times = mutableMapOf<String, String>()
        private var endType: String? = null
        private var endMessage: String? = null

        private fun mark(key: String) {
            times[key] = System.currentTimeMillis().toString()
        }

        @Synchronized
        fun startWithPaymentMethod(method: String, provider: String, referenceOrderId: String) {
            // Clearing drops whatever a payment that never reported left behind, so those marks
            // don't leak into this event.
            times.clear()
            endType = null
            endMessage = null
            mark("start_time")
            times["pay_method"] = method
            times["pay_provider"] = provider
            times["reference_order_id"] = referenceOrderId
        }

        @Synchronized
        fun createOrderStartTime() = mark("create_order_time")

        @Synchronized
        fun setTransactionId(transactionId: String) {
            times["transaction_id"] = transactionId
        }

        @Synchronized
        fun openUrlTime() = mark("open_url_time")

        @Synchronized
        fun returnUrlTime() = mark("return_url_time")

        @Synchronized
        fun confirmPurchaseRequestTime() = mark("confirm_purchase_time")

        @Synchronized
        fun endType(type: String, message: String) {
            endType = type
            endMessage = message
        }

        @Synchronized
        fun succeed() = report("succeed", null, null)

        /**
         * If endType("cancel", "x") was set earlier, error("boom", e) reports end_type cancel with
         * error_message x. Without it, the event reports error with boom. The exception's code
         * name is sent in both cases.
         */
        @Synchronized
        fun error(message: String, exception: PaymentException) =
            report(endType ?: "error", endMessage ?: message, exception.code.name)

        private fun report(type: String, message: String?, errorCode: String?) {
            // Sends a copy, so the clear below doesn't empty the map handed to the track manager.
            PaymentTrackManager.traceTechnology(HashMap(times).apply {
                put("action", "paymentDuration")
                put("end_time", System.currentTimeMillis().toString())
                put("end_type", type)
                message?.let { put("error_message", it) }
                errorCode?.let { put("error_code", it) }
            })
            times.clear()
            endType = null
            endMessage = null
        }
    }
}
