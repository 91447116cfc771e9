/*
 * Reports the checkout pages' business events to PaymentTrackManager through track, which merges
 * each event's own pairs with the action and the shared payment fields. Those fields are plain
 * properties, so paymentStart, setSessionId and setOpenId, or a successful login, must run before
 * the events they should tag. The Page subclasses add per-page events, and each page object keeps
 * one clock for its page time.
 */
package com.taptap.payment.checkout.track

import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.track.PaymentTrackManager

/**
 * Business events of the checkout pages. Like CheckOutTechnologyTrack, one payment at a time:
 * each event carries the order, business type, session and open id last set.
 */
object CheckOutBusinessTrack {

    /**
     * Empty until paymentStart, so events sent earlier carry empty ids and the DEFAULT business
     * type name.
     */
    private var orderId = ""
    private var businessType = PaymentBusinessType.DEFAULT.name
    private var sessionId = ""
    private var openId = ""

    /**
     * Properties come as pairs; an event with none sends only the common fields.
     */
    private fun track(action: String, vararg properties: Pair<String, String>) {
        PaymentTrackManager.traceBusiness(
            mutableMapOf(*properties).apply {
                put("action", action)
                put("reference_order_id", orderId)
                put("business_type", businessType)
                put("session_id", sessionId)
                put("open_id", openId)
            }
        )
    }

    /**
     * Sets the order and business type of a new payment; session and open ids are not reset, so
     * they carry over from the previous payment until set again.
     */
    fun paymentStart(orderId: String, businessType: PaymentBusinessType) {
        this.orderId = orderId
        this.businessType = businessType.name
        track("payment_start")
    }

    fun setSessionId(sessionId: String) {
        this.sessionId = sessionId
    }

    fun setOpenId(openId: String) {
        this.openId = openId
    }

    fun paymentPageLoad() = track("payment_page_load")

    fun paymentToLogin(isTapTapInstalled: Boolean) =
        track("payment_to_login", "is_taptap_installed" to isTapTapInstalled.toString())

    /**
     * Stores the open id before tracking, so this event and every later one carry it.
     */
    fun paymentLoginSucceedResult(openId: String) {
        this.openId = openId
        track("payment_login_result", "result" to "succeed")
    }

    fun paymentLoginFailedResult() = track("payment_login_result", "result" to "failed")

    fun paymentLoginCancelResult() = track("payment_login_result", "result" to "cancel")

    /**
     * Page view and page time of one page; pageTime reports the time since its last pageView.
     */
    open class Page(private val page: String) {
        // 0 until pageView runs, so a pageTime called first reports the current epoch time as its
        // duration.
        private var viewTime = 0L

        fun pageView() {
            viewTime = System.currentTimeMillis()
            track("page_view", "page" to page)
        }

        // Milliseconds as text: pageView at 1000 and pageTime at 4500 report "3500"; a second
        // pageTime without a new pageView measures from the same start.
        fun pageTime() = track(
            "page_time",
            "page" to page,
            "duration" to (System.currentTimeMillis() - viewTime).toString()
        )

        fun viewDialog() = track("view_dialog", "page" to page)
    }

    /**
     * Each page is a singleton, so its viewTime is shared by every screen that uses it.
     */
    object CheckoutPage : Page("checkout_page") {
        fun clickBuy(method: String, success: Boolean) =
            track("click_buy", "page" to "checkout_page", "pay_method" to method, "success" to success.toString())

        fun navToCreateNewPage(success: Boolean) =
            track("nav_to_create_new_card", "success" to success.toString())

        fun viewPaymentMethod(method: String) = track("view_payment_method", "pay_method" to method)
    }

    object CreateNewPage : Page("create_new_card_page") {
        fun clickBuy(success: Boolean) =
            track("click_buy", "page" to "create_new_card_page", "success" to success.toString())
    }

    object StatusPage : Page("payment_result_page") {
        fun viewState(state: String) = track("view_state", "state" to state)

        fun addCardResult(success: Boolean, errorCode: String) =
            track("add_card_result", "success" to success.toString(), "error_code" to errorCode)

        fun paymentResult(method: String, success: Boolean, errorCode: String) = track(
            "payment_result",
            "pay_method" to method,
            "success" to success.toString(),
            "error_code" to errorCode
        )

        /**
         * A null transaction id is sent as an empty string, as in the two click events below.
         */
        fun viewConfirmPaymentDialog(transactionId: String?) =
            track("view_confirm_payment_dialog", "transaction_id" to transactionId.orEmpty())

        fun clickConfirmDialogSureButton(transactionId: String?) =
            track("click_confirm_dialog_sure", "transaction_id" to transactionId.orEmpty())

        fun clickConfirmDialogCancelButton(transactionId: String?) =
            track("click_confirm_dialog_cancel", "transaction_id" to transactionId.orEmpty())
    }
}
