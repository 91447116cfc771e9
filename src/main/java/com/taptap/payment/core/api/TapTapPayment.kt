/*
 * Public entry point of the payment core that forwards support checks, payment launches and
 * payment registration to PaymentManager, and transaction confirm or cancel calls to
 * PaymentNetProxy. init hands the network instance to PaymentNetProxy before initializing
 * PaymentManager with the context. confirmTransaction and cancelTransaction reduce the network
 * result to a plain success flag or the original exception.
 */
package com.taptap.payment.core.api

import android.app.Activity
import android.content.Context
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TapTapPayment {

    internal fun init(context: Context, paymentNetInstance: IPaymentNetExternal) {
        PaymentNetProxy.init(paymentNetInstance)
        PaymentManager.init(context)
    }

    /**
     * 支付方式是否支持
     */
    fun isPaymentMethodSupported(method: String): Boolean {
        val availability = PaymentManager.checkPaymentMethodAvailability(method)
        // Only an Unavailable result with reason UNSUPPORTED gives false; an available method, or
        // one unavailable for any other reason, gives true.
        return availability !is PaymentMethodAvailability.Unavailable || availability.reason != PaymentMethodAvailability.Reason.UNSUPPORTED
    }

    /**
     * 拉起支付
     */
    fun pay(
        activity: Activity,
        queryInfoRequestBean: TapTapQueryInfoRequestBean,
        listener: TapTapPaymentListener,
    ) {
        // Returns at once; the config refresh and the payment then run in sequence on the IO
        // dispatcher, and the outcome reaches the caller only through listener.
        paymentScope.launch(Dispatchers.IO) {
            // 每次进入支付网关前都刷新配置
            PaymentManager.refreshConfig()
            PaymentManager.pay(activity, queryInfoRequestBean, listener)
        }
    }

    /**
     * 注册支付方式
     */
    fun registerPayment(payment: IPayment) {
        PaymentManager.registerPayment(payment)
    }

    suspend fun confirmTransaction(
        merchantId: String?,
        transactionId: String?,
        orderId: String?,
    ): Result<Boolean> {
        val result = PaymentNetProxy.confirmPaid(
            merchantId = merchantId,
            transactionId = transactionId,
            referenceOrderId = orderId,
        )
        // Any failure from the network call is passed on with its original exception; on success
        // the returned payload is dropped and replaced by true.
        if (result.exceptionOrNull() != null) {
            return Result.failure(
                result.exceptionOrNull()!!
            )
        }
        return Result.success(true)
    }

    suspend fun cancelTransaction(
        merchantId: String?,
        transactionId: String?,
        orderId: String?,
    ): Result<Boolean> {
        val result = PaymentNetProxy.cancel(
            merchantId = merchantId,
            transactionId = transactionId,
            referenceOrderId = orderId,
        )
        // Uses the same mapping as confirmTransaction: the original exception on failure,
        // otherwise true.
        if (result.exceptionOrNull() != null) {
            return Result.failure(
                result.exceptionOrNull()!!
            )
        }
        return Result.success(true)
    }

}
