package com.taptap.payment.protocol

import android.app.Activity
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams

/**
 * A payment provider: PaymentManager routes each method to the provider of that name.
 */
interface IPayment {
    val provider: String

    /**
     * Hands the provider the activity the payment is started from.
     */
    fun register(activity: Activity)

    /**
     * Device data and return url sent with the trade creation.
     */
    suspend fun getTradeCreationParams(): TradeCreationParams

    /**
     * Called before each payment is processed.
     */
    fun preparePayment() {}

    suspend fun processPayment(
        transaction: TapTapTransaction,
        processPaymentParams: ProcessPaymentParamsBean
    ): Result<TapTapTransaction>

    /**
     * The provider's params from the server's params list.
     */
    fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params?) {}

    fun checkPaymentMethodAvailability(method: String): PaymentMethodAvailability =
        PaymentMethodAvailability.Available
}
