package com.taptap.payment.core.net.impl

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean

/**
 * Forwards every network call to the implementation handed to [init].
 */
internal object PaymentNetProxy: IPaymentNetExternal {

    /**
     * Every override reads this, so calling any of them before init throws
     * UninitializedPropertyAccessException instead of returning a failed Result.
     */
    private lateinit var paymentNetInstance: IPaymentNetExternal

    /**
     * Must run before the first network call; calling it again replaces the target for all later
     * calls.
     */
    internal fun init(paymentNetInstance: IPaymentNetExternal) {
        this@PaymentNetProxy.paymentNetInstance = paymentNetInstance
    }

    /**
     * Results, including failures, come back from the delegate unchanged; this proxy adds no
     * retry, mapping or error handling.
     */
    override suspend fun authorize(clientId: String, clientSecret: String): Result<Authorize> {
        return paymentNetInstance.authorize(clientId, clientSecret)
    }

    override suspend fun createTrade(createTradeRequestBody: CreateTradeRequestBean): Result<TradeInfo> {
        return paymentNetInstance.createTrade(createTradeRequestBody)
    }

    override suspend fun getPaymentConfig(): Result<PayConfigInfo> {
        return paymentNetInstance.getPaymentConfig()
    }

    override suspend fun confirmPaid(
        clientID: String,
        tradeID: String,
        tapGatewayToken: String,
        paidAmount: Long,
    ): Result<Any> {
        return paymentNetInstance.confirmPaid(clientID, tradeID, tapGatewayToken, paidAmount)
    }

    override suspend fun queryPayInfo(requestBean: TapTapQueryInfoRequestBean): Result<PayInfo> {
        return paymentNetInstance.queryPayInfo(requestBean)
    }

    override suspend fun getProviderParams(): Result<PayConfigInfo> {
        return paymentNetInstance.getProviderParams()
    }

    override suspend fun refund(clientID: String, tradeID: String, buyerToken: String): Result<Any> {
        return paymentNetInstance.refund(clientID, tradeID, buyerToken)
    }

    override suspend fun cancel(clientID: String, tradeID: String, buyerToken: String): Result<Any> {
        return paymentNetInstance.cancel(clientID, tradeID, buyerToken)
    }
}
