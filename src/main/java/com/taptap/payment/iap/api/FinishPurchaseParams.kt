package com.taptap.payment.iap.api

/**
 * The order to finish: its id and the purchase token it was paid with.
 */
class FinishPurchaseParams(val id: String?, val purchaseToken: String?)
