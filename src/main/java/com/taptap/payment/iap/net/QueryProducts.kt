/*
 * Queries product details for any number of ids. Lists of up to 100 ids go out as one batch
 * request. Longer lists are split into batches of 100 that run concurrently under one timeout, and
 * their results are merged into a single ProductDetailListBean. The query fails if any batch fails
 * or if the timeout expires.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.payment.protocol.bean.AppInfoBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun queryProducts(
    ids: Array<String>, clientId: String
): Result<ProductDetailListBean> {
    // With exactly 100 ids, one request is made and no timeout is applied here.
    if (ids.size <= 100) {
        return IAPNet.Products.queryBatch(ids, clientId)
    }
    // More than 100 ids: query batches of 100 in parallel, all within 30 seconds
    val batches = ids.toList().chunked(100)
    // If the batches do not all finish within 30000 ms, the pending ones are cancelled and null is
    // returned, which leads to the NETWORK_ERROR failure.
    return withTimeoutOrNull(30 * 1000L) {
        batches.map { batch ->
            async {
                IAPNet.Products.queryBatch(batch.toTypedArray(), clientId)
            }
        }.awaitAll()
    }?.run {
        var appInfoBean: AppInfoBean? = null
        val beanList = mutableListOf<ProductDetailListBean>()
        // Results are read in batch order, and the first failed batch fails the whole query,
        // discarding the batches that succeeded.
        for (result in this) {
            result.onSuccess { bean ->
                if (appInfoBean == null && bean?.appInfo != null) {
                    appInfoBean = bean.appInfo
                }
                beanList.add(bean)
            }
            result.exceptionOrNull()?.let {
                return Result.failure(it)
            }
        }
        // Products and unavailable ids are concatenated in batch order, and null beans or null
        // lists add nothing.
        Result.success(
            ProductDetailListBean(
                beanList.flatMap {
                    it?.list ?: emptyList()
                },
                beanList.flatMap {
                    it?.unavailableProductIds ?: emptyList()
                },
                appInfoBean
            )
        )
    } ?: Result.failure(
        PaymentException(
            ErrorCode.NETWORK_ERROR,
            "Query products timeout"
        )
    )
}
