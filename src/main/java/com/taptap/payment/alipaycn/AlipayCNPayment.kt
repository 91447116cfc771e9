/*
 * Runs an Alipay CN payment by decoding the provider parameters, launching a native-pay or web-pay
 * activity, and suspending until that activity reports back. A result callback installed once in
 * init completes the current asyncResult. preparePayment swaps in a fresh deferred, register
 * stores the activity to launch from, and processPayment awaits the deferred after starting the
 * screen. Without register there is no activity to launch from, and without preparePayment an
 * await can return a previous run's result at once. Each early failure is tagged through techTrack
 * before a failed Result is returned.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.Intent
import com.alipay.sdk.app.EnvUtils
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.annotation.Service
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer

@Service
class AlipayCNPayment : IPayment {
    override val provider = PROVIDER
    /**
     * Holds the outcome of the launched screen: null means success, and any Throwable becomes the
     * failure returned by processPayment. preparePayment replaces this deferred rather than
     * resetting it.
     */
    private var asyncResult = CompletableDeferred<Throwable?>()
    /**
     * Weak so the stored activity can still be destroyed; get() yields null before register or
     * after collection, which processPayment treats as a failure.
     */
    private var activityRef: WeakReference<Activity?> = WeakReference(null)
    /**
     * Looked up on first use; if the service is missing, every tracking call below is skipped
     * through the safe calls.
     */
    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }

    init {
        // The callback reads the asyncResult property when it fires, so it completes whichever
        // deferred preparePayment installed last; a second completion of the same deferred is
        // ignored.
        setAlipayCNResultCallback(object : AlipayCNResultInternalCallback {
            override fun onResult(e: Throwable?) {
                asyncResult.complete(e)
            }
        })
        // When TapTapKit.isRND() is true, the Alipay SDK is switched to its sandbox environment.
        if (TapTapKit.isRND()) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX)
        }
    }

    override suspend fun getTradeCreationParams(): TradeCreationParams =
        TradeCreationParams(null, null)

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling makes any await still pending on the old deferred throw
        // CancellationException; the new deferred keeps an already-completed one from handing its
        // stale result to the next await.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        bean: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // decoding failures are logged and treated as missing order info
        val providerParams = bean.providerParams
        val orderInfo = if (providerParams != null) {
            try {
                val json = TapJson.json
                json.decodeFromJsonElement(
                    json.serializersModule.serializer<ProviderParamsBean.AlipayCN>(),
                    providerParams
                )
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        } else {
            null
        }
        if (orderInfo == null) {
            techTrack?.setPaymentDurationEndType(
                "alipay_cn_order_info_is_null",
                "orderInfo is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "orderInfo is null"
                )
            )
        }

        val activity = activityRef.get()

        if (activity == null) {
            techTrack?.setPaymentDurationEndType(
                "alipay_cn_pay_provider_error",
                "activity is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "activity is null"
                )
            )
        }
        val paymentMethod = bean.paymentMethod
        // The payment method picks the screen: APP_PAY_METHOD needs a non-empty orderStr and opens
        // AlipayCNNativeActivity, and H5_PAY_METHOD needs a non-empty orderUrl and opens
        // AlipayCNWebActivity. Any other value fails without launching anything.
        val intent: Intent = when {
            paymentMethod == APP_PAY_METHOD -> {
                val orderInfoStr = orderInfo.orderStr
                if (orderInfoStr.isNullOrEmpty()) {

                    techTrack?.setPaymentDurationEndType(
                        "alipay_cn_pay_provider_error",
                        "orderInfoStr is null"
                    )
                    return Result.failure(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "app orderInfoStr is null"
                        )
                    )
                }

                Intent(
                    activity,
                    AlipayCNNativeActivity::class.java
                ).apply {
                    putExtra(
                        AlipayCNNativeActivity.EXTRA_APP_PAY_ORDER_INFO,
                        orderInfoStr
                    )
                }

            }

            paymentMethod == H5_PAY_METHOD -> {
                val orderUrl = orderInfo.orderUrl

                if (orderUrl.isNullOrEmpty()) {

                    techTrack?.setPaymentDurationEndType(
                        "alipay_cn_pay_provider_error",
                        "orderUrl is null"
                    )
                    return Result.failure(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "h5 orderUrl is null"
                        )
                    )
                }

                Intent(
                    activity,
                    AlipayCNWebActivity::class.java
                ).apply {
                    putExtra(
                        AlipayCNWebActivity.EXTRA_ALIPAY_PAY_URL,
                        orderUrl
                    )
                }
            }

            else -> {
                techTrack?.setPaymentDurationEndType(
                    "alipay_cn_pay_provider_error",
                    "unknown payment method"
                )
                return Result.failure(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "unknown payment method"
                    )
                )
            }
        }

        // Starts the activity on the main thread, whatever dispatcher processPayment runs on.
        withContext(Dispatchers.Main) {
            activity.startActivity(intent)
        }

        // Suspends until the launched screen reports. For example, a cancel in the web screen
        // arrives as a PAYMENT_CANCEL exception and becomes Result.failure, while null yields
        // success with the transaction unchanged.
        val error = asyncResult.await()
        return error?.let {
            Result.failure(it)
        } ?: Result.success(transaction)
    }

    /**
     * Replaces any earlier activity; the latest registered one launches the next payment screen.
     */
    override fun register(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    companion object {
        const val PROVIDER = "alipay_cn"
        const val APP_PAY_METHOD = "alipay_cn_app"
        const val H5_PAY_METHOD = "alipay_cn_wap"
    }
}
