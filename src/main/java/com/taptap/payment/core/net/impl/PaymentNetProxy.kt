/*
 * A single shared object through which payment code reaches the network, while the real client is
 * supplied at runtime. Each suspend method passes its arguments through unchanged and returns the
 * delegate's Result as is, with no retries, caching or error mapping. init must run before the
 * first network call, because the delegate is held in a lateinit field.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction

/**
 * Forwards every network call to the implementation handed to [init].
 */
internal object PaymentNetProxy: IPaymentNetExternal {

    /**
     * Any method called before init throws UninitializedPropertyAccessException on reading this
     * field.
     */
    private lateinit var paymentNetInstance: IPaymentNetExternal

    internal fun init(paymentNetInstance: IPaymentNetExternal) {
        // The qualified this is needed because the parameter shadows the field. A second call
        // replaces the delegate for all later calls.
        this@PaymentNetProxy.paymentNetInstance = paymentNetInstance
    }

    override suspend fun authorize(transactionId: String, paymentNonce: String): Result<TapTapTransaction> {
        return paymentNetInstance.authorize(transactionId, paymentNonce)
    }

    override suspend fun createTrade(request: CreateTradeRequestBean): Result<CreateTradeResponseBean> {
        return paymentNetInstance.createTrade(request)
    }

    override suspend fun getPaymentConfig(): Result<PaymentConfigBean> {
        return paymentNetInstance.getPaymentConfig()
    }

    override suspend fun confirmPaid(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
        timeoutMillis: Long,
    ): Result<TapTapTransaction> {
        // timeoutMillis is forwarded untouched, so any timeout behaviour comes from the delegate.
        return paymentNetInstance.confirmPaid(merchantId, transactionId, referenceOrderId, timeoutMillis)
    }

    override suspend fun queryPayInfo(request: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean> {
        return paymentNetInstance.queryPayInfo(request)
    }

    override suspend fun getProviderParams(): Result<ProviderParamsListBean> {
        return paymentNetInstance.getProviderParams()
    }

    /**
     * The three nullable identifiers are forwarded as given, nulls included, with no checks here.
     */
    override suspend fun refund(merchantId: String?, transactionId: String?, referenceOrderId: String?): Result<TapTapTransaction> {
        return paymentNetInstance.refund(merchantId, transactionId, referenceOrderId)
    }

    override suspend fun cancel(merchantId: String?, transactionId: String?, referenceOrderId: String?): Result<TapTapTransaction> {
        return paymentNetInstance.cancel(merchantId, transactionId, referenceOrderId)
    }
}
