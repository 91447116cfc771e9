package com.taptap.payment.core.net

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import java.io.IOException
import kotlinx.coroutines.delay
import org.json.JSONException

interface IPaymentNetExternal {
  suspend fun getPaymentConfig(): Result<Unit>

  @Throws(JSONException::class)
  suspend fun createTrade(request: CreateTradeRequestBean): Result<Unit>

  suspend fun queryPayInfo(request: TapTapQueryInfoRequestBean): Result<Unit>

  suspend fun authorize(orderId: String, channel: String): Result<Unit>

  suspend fun confirmPaid(
      orderId: String,
      tradeNo: String,
      channel: String,
      timeoutMillis: Long = 10_000L
  ): Result<Unit>

  @Throws(JSONException::class)
  suspend fun refund(orderId: String, tradeNo: String, reason: String): Result<Unit>

  suspend fun cancel(orderId: String, tradeNo: String, reason: String): Result<Unit>

  suspend fun getProviderParams(): Result<Unit>

  /**
   * Calls [block] up to four times until it succeeds, waiting with a growing delay
   * after failures caused by [errorCode] or an [IOException].
   */
  suspend fun <T> retry(
      errorCode: ErrorCode? = null,
      block: suspend () -> Result<T>
  ): Result<T> {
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
            // A PaymentException is retried only when a code was given and it matches that code
            // exactly.
            errorCode != null && throwable is PaymentException && throwable.code == errorCode -> true
            throwable is IOException -> true
            else -> false
          }
      if (shouldRetry) {
        delay(delayMs)
        // Each retried failure waits 1000 ms, then 2000 ms, and every later wait stays capped at
        // 2000 ms.
        delayMs = (delayMs * 2.0).toLong().coerceAtMost(maxDelayMs)
      }
    }
    // Four runs always leave the final result in last; the network-error fallback only satisfies
    // the nullable type.
    return last
        ?: Result.failure(PaymentException(ErrorCode.NETWORK_ERROR, "Network error"))
  }
}
