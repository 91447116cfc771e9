/*
 * Declares the payment core's network contract. Its suspend calls fetch the payment config and
 * provider params, create trades, query pay info, and authorize, confirm, refund or cancel a
 * transaction, each reporting its outcome as a Result. The default retry helper reruns any such
 * Result-returning call with a capped backoff, so implementations can wrap individual requests
 * without repeating the loop.
 */
package com.taptap.payment.core.net

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import java.io.IOException
import kotlinx.coroutines.delay
import org.json.JSONException

interface IPaymentNetExternal {
  suspend fun getPaymentConfig(): Result<PaymentConfigBean>

  /**
   * JSONException is declared as thrown, so callers may need to handle it as well as a failed
   * Result.
   */
  @Throws(JSONException::class)
  suspend fun createTrade(request: CreateTradeRequestBean): Result<CreateTradeResponseBean>

  suspend fun queryPayInfo(request: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean>

  suspend fun authorize(transactionId: String, paymentNonce: String): Result<TapTapTransaction>

  suspend fun confirmPaid(
      merchantId: String?,
      transactionId: String?,
      referenceOrderId: String?,
      timeoutMillis: Long = 10_000L
  ): Result<TapTapTransaction>

  @Throws(JSONException::class)
  suspend fun refund(merchantId: String?, transactionId: String?, referenceOrderId: String?): Result<TapTapTransaction>

  suspend fun cancel(merchantId: String?, transactionId: String?, referenceOrderId: String?): Result<TapTapTransaction>

  suspend fun getProviderParams(): Result<ProviderParamsListBean>

  /**
   * Calls [block] up to four times until it succeeds, waiting with a growing delay
   * after failures caused by [errorCode] or an [IOException]; any other failure is returned at once.
   */
  suspend fun <T> retry(
      errorCode: ErrorCode? = null,
      block: suspend () -> Result<T>
  ): Result<T> {
    // The delay doubles but is capped: a retriable failure waits 1000 ms, and each later one waits
    // 2000 ms. This includes a wait after the fourth attempt, so all four failing means about 7 s
    // spent waiting.
    var delayMs = 1_000L
    val maxDelayMs = 2_000L
    var last: Result<T>? = null
    repeat(4) {
      val result = block()
      last = result
      if (result.isSuccess) return result
      val throwable = result.exceptionOrNull()
      val shouldRetry =
          when {
            throwable == null -> false
            // A PaymentException is retried only when its code equals the errorCode given; with a
            // null errorCode only IOExceptions are retried.
            errorCode != null && throwable is PaymentException && throwable.code == errorCode -> true
            throwable is IOException -> true
            else -> false
          }
      if (shouldRetry) {
        delay(delayMs)
        delayMs = (delayMs * 2.0).toLong().coerceAtMost(maxDelayMs)
      } else {
        return result
      }
    }
    // Four retried runs always leave the final result in last; the network-error fallback only
    // satisfies the nullable type.
    return last
        ?: Result.failure(PaymentException(ErrorCode.NETWORK_ERROR, "Network error"))
  }
}
