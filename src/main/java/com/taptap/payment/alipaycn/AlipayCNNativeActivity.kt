/*
 * Runs an Alipay PayTask.payV2 call for an order string taken from the launching intent, then
 * reports the outcome once through the result callback and finishes. pay() starts the call on a
 * main-thread scope and runs the blocking payV2 on IO. A returned status is mapped to null or a
 * PaymentException by handlePayResult, and a thrown error becomes PAYMENT_FAILED. Separately, a
 * foreground listener registered in onCreate schedules a delayed null report. The shared
 * shouldExecuteForeground flag lets that fallback report only if payV2 has not yet come back.
 * Tech-track durations are stamped before the call and when it returns.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.alipay.sdk.app.PayTask
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.ServiceManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.taptap.payment.protocol.R as PaymentBaseR

internal class AlipayCNNativeActivity : Activity() {
    // Resolved lazily from the service manager; null if the service is not registered
    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }
    /**
     * Cleared by both outcomes of payV2. The foreground fallback's getAndSet means at most one
     * pending fallback ever reports.
     */
    private val shouldExecuteForeground = AtomicBoolean(true)
    /**
     * Runs the delayed fallback. It is cancelled in onDestroy, so a fallback still in its delay is
     * dropped.
     */
    private val callbackScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Keeps the payV2 result handlers on the main thread while the call itself is moved to IO.
     */
    private val payScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Empty when the intent lacks the extra, and passed to payV2 unchanged.
     */
    private var orderInfoStr: String = ""

    private val lifecycleCallbacks = object : TapActivityLifecycleCallbacks {
        override fun onForeground(context: Context) {
            super.onForeground(context)
            callbackScope.launch {
                // Waits before the null fallback so that a payV2 result arriving shortly after
                // foregrounding wins. Only the first pending fallback reports.
                delay(1500)
                if (shouldExecuteForeground.getAndSet(false)) {
                    returnResult(null)
                }
            }
        }
    }

    public override fun attachBaseContext(newBase: Context) {
        // getString messages below resolve through the context returned by
        // TapLocalizeUtil.wrapperContext.
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before pay() so a return to the foreground during payment is already
        // observed.
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        orderInfoStr = intent.getStringExtra(EXTRA_APP_PAY_ORDER_INFO) ?: ""
        pay()
    }

    override fun onDestroy() {
        super.onDestroy()
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        this.callbackScope.cancel()
    }

    private fun returnResult(e: Throwable?) {
        // Skipped silently when no callback is returned. A null e is passed for statuses 6004,
        // 8000 and 9000, and by the foreground fallback.
        getAlipayCNResultCallback()?.onResult(e)
        finish()
    }

    companion object {
        const val EXTRA_APP_PAY_ORDER_INFO = "order_app_pay_order_info"
        private const val TAG = "AlipayCNNativeActivityLog"
    }

    private fun pay() {
        val alipay = PayTask(this)
        // The start stamp precedes the launch. Both result branches stamp the return time.
        this.techTrack?.setPaymentDurationOpenUrlTime()
        payScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // payV2 blocks until the payment flow returns, hence the IO dispatcher.
                    alipay.payV2(orderInfoStr, true)
                }
            }.onSuccess { result ->
                shouldExecuteForeground.set(false)
                techTrack?.setPaymentDurationReturnUrlTime()
                // A missing key yields null. A null resultStatus falls to the else branch and
                // reports PAYMENT_FAILED.
                handlePayResult(result["resultStatus"], result["memo"])
            }.onFailure { throwable ->
                shouldExecuteForeground.set(false)
                techTrack?.setPaymentDurationReturnUrlTime()
                techTrack?.setPaymentDurationEndType(
                    "alipay_cn_pay_throw_error",
                    throwable.message ?: ""
                )
                // Uses the exception message, or the localized failure text when that message is
                // null.
                returnResult(
                    PaymentException(
                        errorCode = ErrorCode.PAYMENT_FAILED,
                        msg = throwable.message ?: getString(PaymentBaseR.string.page_purchase_on_payment_failed)
                    )
                )
            }
        }
    }

    private fun handlePayResult(resultStatus: String?, memo: String?) {
        TapLogger.logd(TAG, "alipaycn result code: $resultStatus, msg:$memo")
        when (resultStatus) {
            /*
                { resultStatus }	{ memo }
                9000	订单支付成功
                6002	网络连接出错
                6001	用户中途取消支付操作
                其它	其它支付错误
             */
            "6001" -> {
                techTrack?.setPaymentDurationEndType(
                    "alipay_cn_pay_cancel",
                    memo ?: ""
                )
                // Uses a fixed localized message. The memo goes only to tracking.
                returnResult(
                    PaymentException(
                        errorCode = ErrorCode.PAYMENT_CANCEL,
                        msg = getString(PaymentBaseR.string.page_purchase_on_payment_canceled)
                    )
                )
            }

            "6002" -> {
                techTrack?.setPaymentDurationEndType(
                    "alipay_cn_pay_failed",
                    memo ?: ""
                )
                // Maps 6002 to NETWORK_ERROR with localized text and ignores the memo.
                returnResult(
                    PaymentException(
                        errorCode = ErrorCode.NETWORK_ERROR,
                        msg = getString(PaymentBaseR.string.page_purchase_on_network_error)
                    )
                )
            }

            "6004",
            "8000",
            "9000" -> {
                // No end type is recorded for these three statuses; only a null result is
                // reported.
                returnResult(null)
            }

            else -> {
                techTrack?.setPaymentDurationEndType(
                    "alipay_cn_pay_failed",
                    memo ?: ""
                )
                // The memo wins over the localized text. For example, status "1234" with memo "x"
                // reports PAYMENT_FAILED with "x".
                val msg = memo ?: getString(PaymentBaseR.string.page_purchase_on_payment_failed)
                returnResult(
                    PaymentException(
                        errorCode = ErrorCode.PAYMENT_FAILED,
                        msg = msg
                    )
                )
            }
        }
    }
}
