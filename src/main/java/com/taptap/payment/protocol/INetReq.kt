package com.taptap.payment.protocol

/**
 * Network requests the providers make through the core.
 */
interface INetReq {
    suspend fun authorOrder(orderId: String, channel: String): Result<Unit>
}
