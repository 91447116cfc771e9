package com.taptap.payment.checkout.net.entity

import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapTransaction

/**
 * Where a payment on the pay page stands; [channel]s are the methods it is paid with.
 */
sealed class PurchaseStatusEnum {
    object Init : PurchaseStatusEnum()

    object PurchaseProcessing : PurchaseStatusEnum()

    /**
     * The provider gave no final answer; the server is asked, with the user's say.
     */
    class PurchaseConfirming(
        val tapTapTransaction: TapTapTransaction?,
        paymentMethodBean: PaymentMethodBean,
    ) : PurchaseStatusEnum() {
        val channel = paymentMethodBean
    }

    class PurchaseSucceed(
        val tapTapTransaction: TapTapTransaction,
        paymentMethodBean: PaymentMethodBean,
    ) : PurchaseStatusEnum() {
        val channel = paymentMethodBean
    }

    class PurchaseError(
        val throwable: Throwable?,
        paymentMethodBean: PaymentMethodBean?,
    ) : PurchaseStatusEnum() {
        val channel = paymentMethodBean
    }
}
