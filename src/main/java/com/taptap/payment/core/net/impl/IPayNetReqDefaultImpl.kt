package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.INetReq
import com.taptap.sdk.servicemanager.annotation.Service

@Service
class IPayNetReqDefaultImpl : INetReq {
    override suspend fun authorOrder(orderId: String, channel: String): Result<Unit> {
        // Passes the outcome of PaymentNetProxy.authorize back, without the transaction.
        return PaymentNetProxy.authorize(orderId, channel).map { }
    }
}
