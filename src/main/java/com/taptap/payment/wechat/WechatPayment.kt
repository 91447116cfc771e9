/*
 * Provides WeChat app payment: it reports whether the method can be used, supplies device data and
 * a return URL for trade creation, then starts WechatPayActivity with the server's WeChat
 * parameters and suspends until a result callback completes a deferred. register must supply the
 * activity before processPayment, or the payment fails. preparePayment swaps in a fresh deferred
 * before each payment. The callback installed in init completes whichever deferred is current when
 * it fires, and processAppPayment maps that outcome to a transaction or a PaymentException.
 */
package com.taptap.payment.wechat

import android.app.Activity
import android.content.Intent
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.payment.protocol.utils.TapDeviceUtils
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.annotation.Service
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

@Service
class WechatPayment : IPayment {
    // Completed by the WeChat result callback; a null value means the payment succeeded.
    internal var asyncResult = CompletableDeferred<Throwable?>()
    /**
     * Held weakly so this service does not keep the activity alive. It is empty until register
     * runs; while empty, deviceData leaves out screen size and processAppPayment fails with
     * "WECHAT context is null".
     */
    private var activityRef = WeakReference<Activity?>(null)

    /**
     * The lookup may yield null, so every tracking call uses ?. and is simply skipped when no
     * tracker exists.
     */
    private val techTrack by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }

    init {
        // The property is read when the callback fires, not when it is installed, so the deferred
        // from the latest preparePayment is the one completed. Completing a deferred that is
        // already completed or cancelled has no effect.
        setWechatResultCallback(object : WechatResultInternalCallback {
            override fun onResult(error: Throwable?) {
                asyncResult.complete(error)
            }
        })
    }

    /**
     * Builds a flat JSON object of strings. A missing device ID becomes an empty string. Element 0
     * of getDeviceSize is stored as height and element 1 as width.
     */
    private fun deviceData(): String {
        return Json.encodeToString(
            HashMap<String, String>().apply {
                put("osType", "ANDROID")
                put("deviceTokenId", tapSDKManager?.getDeviceID()?:"")
                put("timeZone", TimeZone.getDefault().id)
                put("deviceBrand", TapDeviceUtils.getDeviceBrand())
                put("deviceModel", TapDeviceUtils.getDeviceModel())
                activityRef.get()?.let {
                    put("screenHeight", TapDeviceUtils.getDeviceSize(it)[0].toString())
                    put("screenWidth", TapDeviceUtils.getDeviceSize(it)[1].toString())
                }
            }
        )
    }

    /**
     * The API object is created with a null app ID and used only to ask whether WeChat is
     * installed.
     */
    private fun isWechatInstalled(): Boolean {
        val wxApi: IWXAPI =
            WXAPIFactory.createWXAPI(TapTapKit.context, null)
        return wxApi.isWXAppInstalled
    }


    override fun checkPaymentMethodAvailability(method: String): PaymentMethodAvailability {
        // Matching is case-insensitive here, so "WECHAT_PAY_APP" is accepted. The sandbox check
        // runs before the install check, so a sandboxed device reports SANDBOX_NOT_SUPPORTED even
        // when WeChat is installed.
        return when (method.lowercase(Locale.ROOT)) {
            WECHAT_PAY_APP -> {
                if (DeviceUtils.isRunInSandbox()) {
                    PaymentMethodAvailability.Unavailable(PaymentMethodAvailability.Reason.SANDBOX_NOT_SUPPORTED)
                } else {
                    if (isWechatInstalled()) {
                        PaymentMethodAvailability.Available
                    } else {
                        PaymentMethodAvailability.Unavailable(PaymentMethodAvailability.Reason.APP_NOT_INSTALLED)
                    }
                }
            }

            else -> PaymentMethodAvailability.Unavailable(PaymentMethodAvailability.Reason.UNSUPPORTED)
        }
    }

    override val provider: String = PROVIDER

    override suspend fun getTradeCreationParams(): TradeCreationParams = TradeCreationParams(
        deviceData = deviceData(),
        returnUrl = createResultUrl()
    )

    /**
     * Cancelling the old deferred makes any coroutine still awaiting it fail with a
     * CancellationException, which processAppPayment reports as PAYMENT_CANCEL. The new deferred
     * then receives the next result.
     */
    override fun preparePayment() {
        super.preparePayment()
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        bean: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // This comparison is exact, with no lowercasing. Any other method fails with
        // PAYMENT_PARAMS_ERROR before any activity is started.
        return if (bean.paymentMethod == WECHAT_PAY_APP) {
            processAppPayment(transaction, bean)
        } else {
            Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR, "unknown payment method"
                )
            )
        }
    }

    private suspend fun processAppPayment(
        transaction: TapTapTransaction,
        params: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // A decode failure is logged and treated the same as absent providerParams: both produce
        // "WECHAT CONTENT is null".
        val wechatApp: ProviderParamsBean.WechatApp? = params.providerParams?.let {
            try {
                TapJson.json.decodeFromJsonElement<ProviderParamsBean.WechatApp>(it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        }
        if (wechatApp == null) {
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, "WECHAT CONTENT is null")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR, "WECHAT CONTENT is null"
                )
            )
        }

        // The activity is launched only when the server sent no error and dataAvailable() holds.
        // Otherwise control falls through to the failure at the end of the method.
        if (wechatApp.error == null && wechatApp.dataAvailable()) {
            val context = activityRef.get()
            if (context == null) {
                techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, "WECHAT context is null")
                return Result.failure(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED, "WECHAT context is null"
                    )
                )
            } else {
                // The activity is started on the main thread. The WeChat fields are passed as
                // intent extras under the companion keys, together with the transaction ID and
                // method.
                withContext(Dispatchers.Main) {
                    val wxActivityIntent = Intent(context, WechatPayActivity::class.java)
                    context.startActivity(wxActivityIntent.apply {
                        putExtra(ARG_TRANSACTION_KEY, transaction.transactionId)
                        putExtra(ARG_METHOD_KEY, params.paymentMethod)
                        putExtra(WECHAT_APP_ID, wechatApp.appId)
                        putExtra(WECHAT_PARTNER_ID, wechatApp.partnerId)
                        putExtra(WECHAT_PREPAY_ID, wechatApp.prepayId)
                        putExtra(WECHAT_NONCE_STR, wechatApp.nonceStr)
                        putExtra(WECHAT_TIMESTAMP, wechatApp.timestamp)
                        putExtra(WECHAT_PACKAGE, wechatApp.packageValue)
                        putExtra(WECHAT_SIGN, wechatApp.sign)
                    })
                }
                // A null result means success and returns the same transaction. A non-null
                // throwable is rethrown. recoverCatching then keeps a PaymentException as it is,
                // turns a CancellationException into PAYMENT_CANCEL, and turns anything else into
                // PAYMENT_FAILED with its message, or "" when it has none.
                return withContext(Dispatchers.IO) {
                    runCatching {
                        asyncResult.await()?.let { throw it }
                        transaction
                    }.recoverCatching {
                        when (it) {
                            is PaymentException -> throw it
                            is CancellationException -> throw PaymentException(ErrorCode.PAYMENT_CANCEL, "WechatPayment CancellationException")
                            else -> throw PaymentException(ErrorCode.PAYMENT_FAILED, it.message?:"")
                        }
                    }
                }
            }
        }
        // The server's error text is used when present, otherwise a fixed message. The same text
        // goes to tracking and to the exception.
        techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, wechatApp.error?:"WechatApp data not available")

        return Result.failure(
            PaymentException(
                ErrorCode.PAYMENT_FAILED, wechatApp.error ?: "WechatApp data not available"
            )
        )
    }

    /**
     * Replaces any earlier activity, so only the most recently registered one is used for
     * launching and for screen size.
     */
    override fun register(activity: Activity) {
        this.activityRef = WeakReference(activity)
    }

    override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params?) {
        super.setParams(params)
    }

    companion object {
        const val TAG = "WechatPayment"
        const val PROVIDER = "wechat_pay"

        /**
         * This is the only method name accepted by both checkPaymentMethodAvailability and
         * processPayment. The WECHAT_* keys that follow name the intent extras.
         */
        const val WECHAT_PAY_APP = "wechat_pay_app"
        const val WECHAT_APP_ID = "wechat_app_id"
        const val WECHAT_PARTNER_ID = "wechat_partner_id"
        const val WECHAT_PREPAY_ID = "wechat_prepay_id"
        const val WECHAT_NONCE_STR = "wechat_nonce_str"
        const val WECHAT_TIMESTAMP = "wechat_timestamp"
        const val WECHAT_PACKAGE = "wechat_package"
        const val WECHAT_SIGN = "wechat_sign"

        const val ARG_TRANSACTION_KEY = "transaction"
        const val ARG_METHOD_KEY = "method"
        const val ARG_ERROR_KEY = "error"

        fun createResultUrl(): String {
            return "com.taptap.payment://${tapSDKManager?.getPackageName()}/$PROVIDER/result"
        }

        const val PROVIDER_ERROR_END_TYPE = "provider_error"

        /**
         * Resolved once on first use and shared by deviceData and createResultUrl. It may be null,
         * and both callers handle that case.
         */
        private val tapSDKManager: ITapSDKManager? by lazy {
            ServiceManager.getService(ITapSDKManager::class.java)
        }
    }

}
