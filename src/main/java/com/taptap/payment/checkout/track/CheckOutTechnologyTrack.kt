/*
 * Collects timing and context fields for checkout payment telemetry and sends them as string maps
 * to PaymentTrackManager.traceTechnology. The outer object keeps per-payment context set by
 * paymentStart and setOpenId, and its ctx property copies that context into every event.
 * ConfirmPayment reports how an order confirmation ended, and SessionDuration reports the whole
 * session measured from the time paymentStart recorded. All state lives in singletons and persists
 * between payments until overwritten, so an event sent before paymentStart reports its times as
 * "0" and its ids as empty strings.
 */
package com.taptap.payment.checkout.track

import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.track.PaymentTrackManager

/**
 * checkout 页埋点
 */
object CheckOutTechnologyTrack {


    private var referenceOrderId = ""
    private var clientId = ""
    private var businessType: String = PaymentBusinessType.DEFAULT.name
    private var openId: String = ""
    private var paymentStartTime: Long = 0L

    fun paymentStart(referenceOrderId: String, businessType: PaymentBusinessType) {
        // This timestamp becomes the start_time of the sessionDuration event sent by
        // SessionDuration.sessionEndTime.
        paymentStartTime = System.currentTimeMillis()
        this.referenceOrderId = referenceOrderId
        this.businessType = businessType.name
        // A null client id from the starter is stored as an empty string, so every map value stays
        // a non-null String.
        this.clientId = TapCheckoutStarter.clientId ?: ""
    }

    fun setOpenId(openId: String) {
        this.openId = openId
    }

    private val ctx: Map<String, String>
        get() = mutableMapOf<String, String>().apply {
            put("reference_order_id", referenceOrderId)
            put("business_type", businessType)
            put("client_id", clientId)
            put("open_id", openId)
        }

    /**
     * 完整支付链路
     */
    object ConfirmPayment {
        private var confirmOrderStartTime: Long = 0L
        private var confirmOrderEndTime: Long = 0L
        private var transactionId = ""
        private var doubleCheckStartTime = 0L
        private var method = ""
        private var provider = ""

        fun setPaymentMethod(method: String, provider: String) {
            this.method = method
            this.provider = provider
        }

        fun setTransactionId(transactionId: String) {
            this.transactionId = transactionId
        }

        /**
         * Nothing resets this value, so skipping the call leaves the start time at 0 or at the
         * time from an earlier confirmation.
         */
        fun confirmOrderStart() {
            confirmOrderStartTime = System.currentTimeMillis()
        }

        fun doubleCheckStart() {
            doubleCheckStartTime = System.currentTimeMillis()
        }

        /**
         * [isDoubleCheck] 双重校验失败
         * [confirmOrderEndType] 结束类型
         */
        fun error(isDoubleCheck: Boolean, message: String?, confirmOrderEndType: String) {
            confirmOrderEndTime = System.currentTimeMillis()
            PaymentTrackManager.traceTechnology(
                mutableMapOf<String, String>().apply {
                    put("action", "confirmPayment")
                    put("start_confirm_order_time", confirmOrderStartTime.toString())
                    // isDoubleCheck true files the end time under first_end_confirm_order_time and
                    // false under second_end_confirm_order_time, while succeed and cancel use
                    // end_confirm_order_time.
                    put(
                        if (isDoubleCheck) "first_end_confirm_order_time" else "second_end_confirm_order_time",
                        confirmOrderEndTime.toString()
                    )
                    put("end_type", confirmOrderEndType)
                    put("pay_method", method)
                    put("pay_provider", provider)
                    // A null message is reported as unknown_error so the map value stays non-null.
                    put("error_message", message ?: "unknown_error")
                    put("is_double_confirm", isDoubleCheck.toString())
                    put("transaction_id", transactionId)
                    putAll(ctx)
                }
            )
        }

        fun succeed() {
            confirmOrderEndTime = System.currentTimeMillis()
            PaymentTrackManager.traceTechnology(
                mutableMapOf<String, String>().apply {
                    put("action", "confirmPayment")
                    put("start_confirm_order_time", confirmOrderStartTime.toString())
                    put("end_confirm_order_time", confirmOrderEndTime.toString())
                    put("end_type", "succeed")
                    put("pay_method", method)
                    put("pay_provider", provider)
                    put("transaction_id", transactionId)
                    putAll(ctx)
                }
            )
        }

        /**
         * Builds the same event as succeed, differing only in end_type cancel and the absence of
         * an error message.
         */
        fun cancel() {
            confirmOrderEndTime = System.currentTimeMillis()
            PaymentTrackManager.traceTechnology(
                mutableMapOf<String, String>().apply {
                    put("action", "confirmPayment")
                    put("start_confirm_order_time", confirmOrderStartTime.toString())
                    put("end_confirm_order_time", confirmOrderEndTime.toString())
                    put("end_type", "cancel")
                    put("pay_method", method)
                    put("pay_provider", provider)
                    put("transaction_id", transactionId)
                    putAll(ctx)
                }
            )
        }
    }


    /**
     * 支付过程记录
     */
    object SessionDuration {

        private var method = ""
        private var provider = ""

        fun setMethod(method: String) {
            this.method = method
        }

        fun setProvider(provider: String) {
            this.provider = provider
        }

        /**
         * [responseCode] 返回码
         * [message] 返回信息
         */
        fun sessionEndTime(responseCode: String, message: String) {
            val map = mutableMapOf<String, String>().apply {
                put("action", "sessionDuration")
                // Session start is read from the outer object's paymentStart time, not from any
                // field of this object.
                put("start_time", paymentStartTime.toString())
                put("end_time", System.currentTimeMillis().toString())
                put("pay_method", method)
                put("pay_provider", provider)
                put("response_code", responseCode)
                put("response_message", message)
                putAll(ctx)
            }
            PaymentTrackManager.traceTechnology(map)
            // Method and provider are cleared after each report so the next session does not
            // inherit them; the ConfirmPayment fields are not cleared this way.
            method = ""
            provider = ""
        }
    }

}
