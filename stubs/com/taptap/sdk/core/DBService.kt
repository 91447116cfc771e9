// Stand-in for the platform SDK's analytics service (not served): none is registered in this app,
// so ServiceManager answers null and the purchase is not tracked.
package com.taptap.sdk.core

interface DBService {
    fun trackPaymentPurchase(event: TapTapPurchasedEvent)
}
