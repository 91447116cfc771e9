/*
 * Routes payment requests to registered IPayment providers through a method-to-provider map. That
 * map starts as built-in defaults, is replaced by a cached copy in init, and is then replaced
 * again by the server config. Both public pay overloads end in the private pay. The first overload
 * queries pay info for an existing transaction; the second creates a new trade. The private pay
 * checks SDK init, registers the activity with each provider, runs the provider's processPayment
 * unless the transaction already succeeded, and confirms with the server. Listener callbacks are
 * all launched on MainScope, and failures go through transactionFailed, while coroutine
 * cancellation is rethrown rather than reported.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Context
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.PaymentConfigBean.ProviderInfo
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.core.utils.SharedPreferencesHelper
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TapTapTransaction.TransactionState
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.payment.protocol.utils.report
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

/**
 * A singleton, so provider registrations, the current mapping and the held context are shared by
 * every caller in the process.
 */
object PaymentManager {

    /**
     * Keyed by each provider's own provider name, so registering a second provider with the same
     * name replaces the first.
     */
    private val paymentProviders = mutableMapOf<String, IPayment>()
    /**
     * Appended on every registration, including repeats of a name already present in
     * paymentProviders.
     */
    private val providerNameList = mutableListOf<String>()

    const val TAG = "PaymentManager"

    /**
     * Shared-preferences key for the JSON-encoded mapping; getPaymentConfig writes it and init
     * reads it back.
     */
    const val METHOD_TO_PROVIDER_KEY = "methodToProviderKey"

    /**
     * Starts as the defaults so lookups work even before init. Every later update replaces the
     * whole map; entries are never merged.
     */
    private var methodToProviderMap: Map<String, ProviderInfo> = getDefaultMethodMap()

    /**
     * Lowercases the method before lookup and falls back to GenericPayment.PROVIDER when the
     * method is unmapped or its entry is generic. For example, "PayPal" becomes "paypal", which
     * maps to "braintree". If no braintree provider is registered, the listener gets onFailure
     * with NOT_SUPPORT_PAYMENT and null is returned. Callers then return their own failure Result
     * without notifying the listener again.
     */
    private fun findProvider(method: String, listener: TapTapPaymentListener): IPayment? {
        val methodInfo = methodToProviderMap[method.lowercase()]
        val provider = if (methodInfo != null && !methodInfo.isGeneric) {
            methodInfo.provider
        } else {
            GenericPayment.PROVIDER
        }
        val paymentProvider = paymentProviders[provider]
        if (paymentProvider == null) {
            transactionFailed(
                listener,
                null,
                "Unsupported method: $method",
                PaymentException(ErrorCode.NOT_SUPPORT_PAYMENT, "Unsupported method: $method")
            )
            return null
        }
        return paymentProviders[provider]
    }

    /**
     * Keys are lowercase because every lookup lowercases its input. A key whose provider was never
     * registered makes findProvider report an unsupported method.
     */
    private fun getDefaultMethodMap(): Map<String, ProviderInfo> = hashMapOf(
        "alipay_cn" to ProviderInfo("alipay_plus", false),
        "boost" to ProviderInfo("alipay_plus", false),
        "dana" to ProviderInfo("alipay_plus", false),
        "gcash" to ProviderInfo("alipay_plus", false),
        "grabpay_my" to ProviderInfo("alipay_plus", false),
        "grabpay_ph" to ProviderInfo("alipay_plus", false),
        "grabpay_sg" to ProviderInfo("alipay_plus", false),
        "maya" to ProviderInfo("alipay_plus", false),
        "ovo" to ProviderInfo("alipay_plus", false),
        "paynow" to ProviderInfo("alipay_plus", false),
        "qris" to ProviderInfo("alipay_plus", false),
        "tng" to ProviderInfo("alipay_plus", false),
        "rabbit_line_pay" to ProviderInfo("alipay_plus", false),
        "truemoney" to ProviderInfo("alipay_plus", false),
        "stripe" to ProviderInfo("stripe", false),
        "stripe_card" to ProviderInfo("stripe", false),
        "paypal" to ProviderInfo("braintree", false),
        "wechat_pay_app" to ProviderInfo("wechat_pay", false),
        "alipay_cn_app" to ProviderInfo("alipay_cn", false),
        "alipay_cn_wap" to ProviderInfo("alipay_cn", false),
        "upi" to ProviderInfo("razer_gold", true),
        "netbanking" to ProviderInfo("razer_gold", true),
    )

    /**
     * Fire-and-forget on the IO dispatcher. On a failed request the current map is kept. On
     * success the in-memory map is replaced at once, and the new map is persisted only if the
     * context is still reachable.
     */
    private fun getPaymentConfig() {
        paymentScope.launch(Dispatchers.IO) {
            val paymentConfig = PaymentNetProxy.getPaymentConfig()
            if (paymentConfig.isSuccess) {
                val configBean = paymentConfig.getOrThrow()
                methodToProviderMap = configBean.methods
                // The context is weakly held; if it was collected, the fresh mapping still applies
                // in memory but is not cached for the next init.
                context.get()?.run {
                    val methods = configBean.methods
                    val methodsJson = try {
                        val json = TapJson.json
                        json.encodeToString(
                            json.serializersModule.serializer<Map<String, ProviderInfo>?>(), methods
                        )
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                    SharedPreferencesHelper.putStringWithApplying(
                        this, METHOD_TO_PROVIDER_KEY, methodsJson
                    )
                }
            }
        }
    }

    /**
     * Pushes server-supplied params to matching registered providers. Items naming a provider that
     * is not registered are skipped by the safe call.
     */
    private fun getProviderParams() {
        paymentScope.launch(Dispatchers.IO) {
            val providerParams = PaymentNetProxy.getProviderParams()
            if (providerParams.isSuccess) {
                val paramsBean = providerParams.getOrNull()
                paramsBean?.list?.forEach { item ->
                    paymentProviders[item.provider]?.setParams(item.params)
                }
            }
        }
    }

    /**
     * Held weakly so the singleton does not keep the Context alive; it stays null until init runs.
     */
    private var context = WeakReference<Context?>(null)

    /**
     * Launches both requests concurrently and returns before either completes.
     */
    fun refreshConfig() {
        getPaymentConfig()
        getProviderParams()
    }

    /**
     * Runs on first access to the object, so the generic provider is registered before any
     * provider loaded in init. A loaded provider reporting the same name would replace it.
     */
    init {
        registerPayment(GenericPayment())
    }

    /**
     * Unlike findProvider, this has no generic fallback. An unmapped method, or one whose named
     * provider is not registered, is reported as UNSUPPORTED. Otherwise the check is delegated
     * with the method in its original case.
     */
    fun checkPaymentMethodAvailability(method: String): PaymentMethodAvailability {
        val methodInfo = methodToProviderMap[method.lowercase()]
        if (methodInfo == null) {
            return PaymentMethodAvailability.Unavailable(PaymentMethodAvailability.Reason.UNSUPPORTED)
        } else {
            val provider = paymentProviders[methodInfo.provider]
            if (provider == null) {
                return PaymentMethodAvailability.Unavailable(PaymentMethodAvailability.Reason.UNSUPPORTED)
            } else {
                return provider.checkPaymentMethodAvailability(method)
            }
        }
    }

    fun registerPayment(payment: IPayment) {
        paymentProviders[payment.provider] = payment
        providerNameList.add(payment.provider)
    }

    /**
     * The cached mapping below is applied synchronously, then the config request is launched
     * asynchronously, so its fresh mapping replaces the cached one.
     */
    fun init(context: Context) {
        // load all of payment provider
        val paymentServices = ServiceManager.getServices(IPayment::class.java)
        // Each discovered service goes through registerPayment, so a later one with a duplicate
        // name overwrites an earlier one.
        paymentServices.forEach {
            registerPayment(it)
        }
        // Stored before getPaymentConfig is launched so that its result can be written back to
        // preferences.
        this.context = WeakReference(context)
        // restore the cached method-to-provider mapping, falling back to the defaults
        methodToProviderMap = SharedPreferencesHelper.getString(context, METHOD_TO_PROVIDER_KEY, null)
            .takeUnless { it.isNullOrEmpty() }.let {
                // A null or empty cache, or JSON that fails to decode, leaves null here, and the
                // defaults are used instead.
                it?.let { cached ->
                    try {
                        val json = TapJson.json
                        json.decodeFromString(
                            json.serializersModule.serializer<Map<String, ProviderInfo>>(), cached
                        )
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                } ?: getDefaultMethodMap()
            }
        getPaymentConfig()
    }

    /**
     * Resolves a provider from the requested method only to obtain trade creation params, then
     * asks the server for pay info. The server's transaction supplies the method, business type,
     * price and reference order id used for the rest of the flow.
     */
    suspend fun pay(
        activity: Activity,
        payInfoRequestBean: TapTapQueryInfoRequestBean,
        listener: TapTapPaymentListener
    ): Result<TapTapTransaction> {
        // An absent method becomes the empty string, which is unmapped and so resolves to the
        // generic provider.
        val provider = findProvider(payInfoRequestBean.method.orEmpty(), listener)
            ?: return Result.failure(
                PaymentException(
                    ErrorCode.NOT_SUPPORT_PAYMENT,
                    "Unsupported method: ${payInfoRequestBean.method}"
                )
            )

        val tradeCreationParams = provider.getTradeCreationParams()
        payInfoRequestBean.tradePaymentParams = tradeCreationParams
        // call api
        val payInfoResult = PaymentNetProxy.queryPayInfo(payInfoRequestBean)
        val payInfo = payInfoResult.getOrNull()
        val transaction = payInfo?.transaction
        // A failed request and a response without a transaction take the same path; the request
        // error, if any, is embedded in the message.
        if (transaction == null) {
            val exception =
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Query Transaction Failed ${payInfoResult.exceptionOrNull()}"
                )
            transactionFailed(listener, null, "Query Transaction Failed", exception)
            return Result.failure(exception)
        }
        // This check lets the later !! on method and price hold.
        if (transaction.method == null || transaction.price == null) {
            val exception =
                PaymentException(ErrorCode.PAYMENT_FAILED, "Transaction method or price is null")
            transactionFailed(
                listener, null, "Transaction method or price is null", exception
            )
            return Result.failure(exception)
        }
        // The method comes from the server transaction, not the request, so the private pay may
        // resolve a different provider than the one used above.
        val payInfoBean = TapTapPayInfoBean(
            activity,
            null,
            transaction.referenceOrderId,
            businessType = transaction.businessType ?: PaymentBusinessType.DEFAULT,
            method = transaction.method!!.method,
            methodType = transaction.method!!.type ?: PaymentMethodBean.Type.CHECKOUT_PAYMENT,
            null,
            methodParams = payInfoRequestBean.methodParams,
            price = transaction.price!!,
            description = transaction.description,
            extra = transaction.extra,
        )
        // No trade is created on this path; the queried transaction and its provider params go
        // straight to processing.
        return pay(transaction, payInfo?.providerParams, payInfoBean, listener)
    }

    /**
     * Starts duration tracking, creates a trade from payInfoBean, and then hands the created
     * transaction to the private pay.
     */
    suspend fun pay(
        payInfoBean: TapTapPayInfoBean,
        listener: TapTapPaymentListener
    ): Result<TapTapTransaction> {
        val provider = findProvider(payInfoBean.method, listener)
            ?: return Result.failure(
                PaymentException(
                    ErrorCode.NOT_SUPPORT_PAYMENT,
                    "Unsupported method: ${payInfoBean.method}"
                )
            )
        val paymentDuration = TapPaymentTechnologyTrack.PaymentDuration

        paymentDuration.startWithPaymentMethod(
            payInfoBean.method.lowercase(), provider.provider, payInfoBean.referenceOrderId
        )

        try {
            paymentDuration.createOrderStartTime()
            val tradeCreationParams = provider.getTradeCreationParams()
            val createTradeRequest = CreateTradeRequestBean(payInfoBean, tradeCreationParams)

            val createResult = PaymentNetProxy.createTrade(createTradeRequest)
            val tradeCreateBean = createResult.getOrNull()
            val tradeCreate = tradeCreateBean?.transaction
            if (tradeCreate == null) {
                val exception =
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "Create Transaction Failed ${createResult.exceptionOrNull()}"
                    )
                transactionFailed(
                    listener, null, "Create Transaction Failed", exception
                )
                return Result.failure(exception)
            }
            // Posted to the main thread and not awaited, so onCreated may run after processing has
            // already begun.
            MainScope().launch {
                listener.onCreated(tradeCreate)
            }
            paymentDuration.setTransactionId(tradeCreate.transactionId)
            return pay(tradeCreate, tradeCreateBean?.providerParams, payInfoBean, listener)
        } catch (e: Throwable) {
            // Cancellation propagates to the caller's coroutine and is not reported as a payment
            // failure.
            if (e is CancellationException) throw e
            transactionFailed(
                listener,
                null,
                "Payment Failed",
                PaymentException(ErrorCode.PAYMENT_FAILED, "Payment Failed $e")
            )
            // The caller receives the raw throwable, while the listener receives it wrapped in a
            // PaymentException.
            return Result.failure(e)
        }
    }

    private suspend fun pay(
        transaction: TapTapTransaction,
        providerParams: JsonElement?,
        payInfoBean: TapTapPayInfoBean,
        listener: TapTapPaymentListener
    ): Result<TapTapTransaction> {
        // This failure is returned only in the Result; the listener is not notified.
        if (!TapPaymentCoreStarter.hasInit()) {
            val notInitException = TapSdkNotInitializedException("TapPaymentCoreStarter not init")
            notInitException.report()
            TapLogger.loge(TAG, "TapPaymentCoreStarter not init", notInitException)
            return Result.failure(
                PaymentException(ErrorCode.PAYMENT_FAILED, "TapPaymentCoreStarter not init")
            )
        }
        // Every registered provider receives the activity, not just the one that will process this
        // payment.
        registerActivity(payInfoBean.activity)
        val payment = findProvider(payInfoBean.method, listener)
            ?: return Result.failure(
                PaymentException(
                    ErrorCode.NOT_SUPPORT_PAYMENT,
                    "Unsupported method: ${payInfoBean.method}"
                )
            )
        payment.preparePayment()
        try {
            // A transaction the server already marks SUCCESS skips provider processing and goes
            // straight to confirmation.
            if (transaction.status != TapTapTransaction.TransactionState.SUCCESS) {
                MainScope().launch {
                    listener.onProcess(transaction)
                }
                val processPaymentParams = ProcessPaymentParamsBean(
                    payInfoBean.method,
                    payInfoBean.methodType,
                    payInfoBean.methodParams,
                    providerParams
                )
                val result = payment.processPayment(transaction, processPaymentParams)
                // A non-PaymentException error is wrapped for the listener, but the original error
                // is what the Result carries.
                result.exceptionOrNull()?.let { error ->
                    val exception =
                        error as? PaymentException ?: PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "Process Payment Failed $error"
                        )

                    transactionFailed(listener, transaction, "Process Payment Failed", exception)
                    return Result.failure(error)
                }
            }
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            var confirmTransaction: TapTapTransaction? = null
            // Confirmation is requested whether or not processing ran, so the server's answer
            // decides the outcome.
            val confirmResult = PaymentNetProxy.confirmPaid(
                null, transaction.transactionId, payInfoBean.referenceOrderId,
            )

            confirmResult.exceptionOrNull()?.let { error ->
                transactionFailed(
                    listener, transaction, "Confirm Transaction Failed",
                    PaymentException(ErrorCode.PAYMENT_FAILED, "Confirm Transaction Failed $error")
                )
                return Result.failure(error)
            }

            confirmResult.onSuccess { confirmTransaction = it }
            // A successful response with a null body maps to UNKNOWN and falls into the
            // status-error branch.
            val status = confirmTransaction?.status ?: TransactionState.UNKNOWN
            when (status) {
                TransactionState.SUCCESS -> {
                    TapPaymentTechnologyTrack.PaymentDuration.succeed()
                    MainScope().launch {
                        // The !! holds here because a SUCCESS status can only have come from a
                        // non-null confirmTransaction.
                        listener.onSuccess(confirmTransaction!!)
                    }
                    return Result.success(confirmTransaction!!)
                }

                // A still-processing trade is reported as a failure rather than waited on.
                TransactionState.PROCESSING -> {
                    transactionFailed(
                        listener, confirmTransaction, "Trade is not paid",
                        PaymentException(ErrorCode.PAYMENT_FAILED, "Trade is not paid")
                    )
                    return Result.failure(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED, "Trade is not paid"
                        )
                    )
                }

                else -> {
                    transactionFailed(
                        listener, confirmTransaction, "Confirm Transaction status error",
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED, "Confirm Transaction status error, " +
                                    "status:${confirmTransaction?.status?.code}"
                        )
                    )
                    return Result.failure(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED, "Confirm Transaction status error, " +
                                    "status:${confirmTransaction?.status?.code}"
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            transactionFailed(
                listener,
                null,
                "Payment Failed",
                PaymentException(ErrorCode.PAYMENT_FAILED, "Payment Failed $e")
            )
            return Result.failure(e)
        }
    }

    /**
     * Logs the failure, records it in duration tracking, and posts onFailure to the main thread.
     * The caller still returns its own Result afterwards.
     */
    private fun transactionFailed(
        listener: TapTapPaymentListener,
        transaction: TapTapTransaction?,
        message: String,
        exception: PaymentException
    ) {
        TapLogger.loge(TAG, "${message}transaction = ${transaction?.transactionId}", exception)
        TapPaymentTechnologyTrack.PaymentDuration.error(
            "${message} transactionId ${transaction?.transactionId}", exception
        )
        MainScope().launch {
            listener.onFailure(transaction, exception)
        }
    }

    /**
     * Passes the same activity to every registered provider's register in map iteration order.
     */
    private fun registerActivity(activity: Activity) {
        paymentProviders.forEach { (_, payment) ->
            payment.register(activity)
        }
    }
}
