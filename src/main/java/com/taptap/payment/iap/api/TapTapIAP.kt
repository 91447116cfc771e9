/*
 * Forwards three purchase calls to a TapTapIAPImpl that each instance creates for itself. Both
 * queries add the client id read from TapIAPStarter at the moment of the call. launchBillingFlow
 * passes no client id and returns a TapPaymentResult directly. The constructor is private, so
 * newBuilder().build() is the only way to get an instance.
 */
package com.taptap.payment.iap.api

import android.app.Activity
import com.taptap.payment.iap.impl.TapTapIAPImpl
import com.taptap.payment.iap.initializers.TapIAPStarter
import com.taptap.payment.protocol.bean.TapPaymentResult

/**
 * The in-app purchase entry point; each call goes to [TapTapIAPImpl] with the client id the SDK
 * was started with.
 */
class TapTapIAP private constructor() {
    private val impl = TapTapIAPImpl()

    fun queryProductDetailsAsync(
        params: QueryProductDetailsParams?, listener: ProductDetailsResponseListener?
    ) = impl.queryProductDetailsAsync(params, TapIAPStarter.clientId, listener)

    fun launchBillingFlow(
        activity: Activity?, params: BillingFlowParams?, listener: PurchaseUpdatedListener?
    ): TapPaymentResult = impl.launchBillingFlow(activity, params, listener)

    fun queryUnfinishedPurchaseAsync(listener: PurchasesResponseListener?) =
        impl.queryUnfinishedPurchaseAsync(TapIAPStarter.clientId, listener)

    class Builder {
        fun build() = TapTapIAP()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
