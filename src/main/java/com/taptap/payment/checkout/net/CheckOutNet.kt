/*
 * Posts the checkout request for one trade through the payment core's network client and returns
 * the decoded CheckoutBean wrapped in a Result.
 */
package com.taptap.payment.checkout.net

import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.core.net.impl.PaymentSDKNetImpl
import org.json.JSONObject

object CheckOutNet {
    /**
     * Built on first use, so only once a checkout is requested.
     */
    private val net by lazy { PaymentSDKNetImpl() }

    /**
     * The checkout of the trade the params name; server errors come back as PaymentExceptions.
     */
    suspend fun checkout(checkOutParams: TapTapCheckOutParams?): Result<CheckoutBean?> = with(net) {
        httpClient.postJson("/checkout/v1/checkout").addBody(JSONObject().apply {
            // With null params both ids are null, yet the request is still sent.
            put("transaction_id", checkOutParams?.uniqKey)
            put("reference_order_id", checkOutParams?.orderId)
        }).newPaymentCall<CheckoutBean>().enqueueResult()
    }
}
