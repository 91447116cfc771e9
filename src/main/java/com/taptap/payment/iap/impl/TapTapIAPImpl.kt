/*
 * Wraps the in-app purchase backend behind the ITapIAP interface: each public method checks its
 * input, runs an IAPNet request on the IO dispatcher, and reports the outcome to its listener on
 * the main thread. Every call is bracketed by TapIAPTracker events (start, then success, fail or
 * cancel), all tagged with the shared currentSessionId, which each public entry point replaces.
 * Product lookup, unfinished-purchase lookup and purchase finishing are single request/response
 * calls. A purchase runs as a chain: launchBillingFlow validates, requestLogin ensures an open id,
 * processIAP creates the order and opens the checkout, and handleResult confirms or closes the
 * order.
 */
package com.taptap.payment.iap.impl

import android.app.Activity
import android.content.Context
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.FinishPurchaseParams
import com.taptap.payment.iap.api.FinishPurchaseResponseListener
import com.taptap.payment.iap.api.ITapIAP
import com.taptap.payment.iap.api.ProductDetailsResponseListener
import com.taptap.payment.iap.api.PurchaseUpdatedListener
import com.taptap.payment.iap.api.PurchasesResponseListener
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.entity.toApiBean
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.iap.tracker.TapIAPTracker
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.payment.protocol.utils.report
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.http.TapHttpException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds no per-call objects apart from the session id, so one instance can serve repeated calls
 * whose answers arrive later through the listeners.
 */
class TapTapIAPImpl : ITapIAP {

    var allowHardware = true

    /**
     * Overwritten at the start of every public call and read by callbacks when they run, not
     * captured per call, so overlapping calls all report whichever session id was set last.
     */
    private var currentSessionId: String = ""

    override fun queryProductDetailsAsync(
        params: QueryProductDetailsParams?,
        clientId: String?,
        listener: ProductDetailsResponseListener?
    ) {
        currentSessionId = generateSessionId()
        // Null product ids are dropped, so a list of three products where one has no id gives an
        // array of two; a null params or productList leaves ids null.
        val ids = params?.productList?.mapNotNull { it.productId }?.toTypedArray()
        // The count is taken before validation, so an empty or missing list is still tracked as a
        // start with product_count "0".
        TapIAPTracker.trackStart(
            "queryProductDetailsAsync",
            currentSessionId,
            mapOf("product_count" to (ids?.size?.toString() ?: "0"))
        )
        // Both the null and empty cases fail at once through the listener without any network
        // call.
        if (ids == null || ids.isEmpty()) {
            TapIAPTracker.trackFail(
                "queryProductDetailsAsync",
                currentSessionId,
                errorMessage = "ids is null or empty"
            )
            listener?.onProductDetailsResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.ERROR,
                    "ids is null or empty"
                ), null, null
            )
            return
        }
        // runCatching wraps only the launch call itself; request failures come back as a Result
        // and are handled by the onSuccess and onFailure blocks inside the coroutine.
        runCatching {
            // 异步执行
            MainScope().launch {
                // The request runs on the IO dispatcher, and control returns to MainScope
                // afterwards, so the listener is called on the main thread.
                val result = withContext(Dispatchers.IO) {
                    IAPNet.Products.query(ids, clientId)
                }
                result.onSuccess {
                    // Every product is given the same icon URL, taken from the response's app
                    // info; a null response or list yields an empty detail list rather than null.
                    val productDetailList = it?.list?.map { product -> product.toApiBean(it.appInfo?.icon?.url) } ?: emptyList()
                    TapIAPTracker.trackSuccess(
                        "queryProductDetailsAsync",
                        currentSessionId,
                        mapOf("result_count" to productDetailList.size.toString())
                    )
                    // Unavailable ids are passed through from the server so callers can see which
                    // requested products were not returned.
                    listener?.onProductDetailsResponse(
                        TapPaymentResult(TapPaymentResponseCode.OK),
                        productDetailList,
                        it?.unavailableProductIds ?: emptyList()
                    )
                }
                result.onFailure {
                    report(it)
                    TapIAPTracker.trackFail(
                        "queryProductDetailsAsync",
                        currentSessionId,
                        errorMessage = "onFailure: ${it.message}"
                    )
                    // A PaymentException already carries a response code and message, so to()
                    // forwards them; any other throwable becomes a generic ERROR carrying its
                    // message.
                    if (it is PaymentException) {
                        listener?.onProductDetailsResponse(it.to(), null, null)
                    } else {
                        listener?.onProductDetailsResponse(
                            TapPaymentResult(
                                TapPaymentResponseCode.ERROR,
                                it.message
                            ), null, null
                        )
                    }
                }
            }
        }.onFailure {
            // Reached only when starting the coroutine throws; reported the same way as a request
            // failure, with null product lists.
            report(it)
            TapIAPTracker.trackFail(
                "queryProductDetailsAsync",
                currentSessionId,
                errorMessage = "onFailure: ${it.message}"
            )
            // 给 invoke 的响应
            listener?.onProductDetailsResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.ERROR, it.message
                ), null, null
            )
        }
    }

    override fun queryUnfinishedPurchaseAsync(
        clientId: String?,
        listener: PurchasesResponseListener?
    ) {
        currentSessionId = generateSessionId()
        // The open id comes from the login utility; an empty value means no logged-in user.
        val openId = TapPaymentLoginUtils.getOpenId()
        TapIAPTracker.trackStart("queryUnfinishedPurchaseAsync", currentSessionId)
        // Missing login or client id is answered with OK, the explanatory message and an empty
        // list, so callers see no unfinished purchases instead of an error.
        if (openId.isEmpty() || clientId.isNullOrEmpty()) {
            TapIAPTracker.trackFail(
                "queryUnfinishedPurchaseAsync",
                currentSessionId,
                errorMessage = "openId($openId) is null or empty, or clientId($clientId) is null or empty"
            )
            listener?.onQueryPurchasesResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.OK,
                    "openId($openId) is null or empty, or clientId($clientId) is null or empty"
                ), ArrayList()
            )
            return
        }
        // The try/catch covers exceptions thrown outside the returned Result, which then reach the
        // catch block and give an ERROR with a null list.
        MainScope().launch {
            try {
                withContext(Dispatchers.IO) {
                    IAPNet.Orders.queryUnfinished(clientId, openId)
                }.onSuccess { result ->
                    val purchaseList = result?.unfinishedPurchaseList?.map { bean -> bean.toApiBean() }
                    TapIAPTracker.trackSuccess(
                        "queryUnfinishedPurchaseAsync",
                        currentSessionId,
                        mapOf("result_count" to (purchaseList?.size?.toString() ?: "0"))
                    )
                    listener?.onQueryPurchasesResponse(
                        TapPaymentResult(TapPaymentResponseCode.OK),
                        purchaseList ?: ArrayList()
                    )
                }.onFailure { throwable ->
                    report(throwable)
                    TapIAPTracker.trackFail(
                        "queryUnfinishedPurchaseAsync",
                        currentSessionId,
                        errorMessage = "onFailure: ${throwable.message}"
                    )
                    if (throwable is PaymentException) {
                        // Failure callbacks pass null for the purchase list, unlike the validation
                        // path above, which passes an empty list.
                        listener?.onQueryPurchasesResponse(throwable.to(), null)
                    } else {
                        listener?.onQueryPurchasesResponse(
                            TapPaymentResult(
                                TapPaymentResponseCode.ERROR, throwable.message
                            ), null
                        )
                    }
                }
            } catch (e: Throwable) {
                report(e)
                TapIAPTracker.trackFail(
                    "queryUnfinishedPurchaseAsync",
                    currentSessionId,
                    errorMessage = "catch exception: ${e.message}"
                )
                listener?.onQueryPurchasesResponse(
                    TapPaymentResult(
                        TapPaymentResponseCode.ERROR, e.message
                    ), null
                )
            }
        }
    }

    override fun finishPurchaseAsync(
        params: FinishPurchaseParams?, listener: FinishPurchaseResponseListener?
    ) {
        currentSessionId = generateSessionId()
        // Both the order id and purchase token are required; either one null or empty stops the
        // call before any request.
        val id = params?.id
        val orderToken = params?.purchaseToken
        TapIAPTracker.trackStart(
            "finishPurchaseAsync", currentSessionId, mapOf("order_id" to (id ?: ""))
        )
        if (id.isNullOrEmpty() || orderToken.isNullOrEmpty()) {
            TapIAPTracker.trackFail(
                "finishPurchaseAsync",
                currentSessionId,
                errorMessage = "id orderToken purchaseToken, someone is null or empty"
            )
            listener?.onFinishPurchaseResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.ERROR,
                    "id orderToken purchaseToken, someone is null or empty"
                ), null
            )
            return
        }
        // Same shape as the unfinished-purchase query: Result failures go to onFailure, thrown
        // exceptions to the catch block, both ending with a null purchase.
        MainScope().launch {
            try {
                withContext(Dispatchers.IO) {
                    IAPNet.Orders.finish(id, orderToken)
                }.onSuccess { info ->
                    val purchaseInfo = info.toApiBean()
                    TapIAPTracker.trackSuccess(
                        "finishPurchaseAsync",
                        currentSessionId,
                        mapOf("order_id" to id)
                    )
                    listener?.onFinishPurchaseResponse(
                        TapPaymentResult(TapPaymentResponseCode.OK), purchaseInfo
                    )
                }.onFailure { throwable ->
                    report(throwable)
                    TapIAPTracker.trackFail(
                        "finishPurchaseAsync",
                        currentSessionId,
                        errorMessage = "onFailure: ${throwable.message}"
                    )
                    if (throwable is PaymentException) {
                        listener?.onFinishPurchaseResponse(throwable.to(), null)
                    } else {
                        listener?.onFinishPurchaseResponse(
                            TapPaymentResult(
                                TapPaymentResponseCode.ERROR, throwable.message
                            ), null
                        )
                    }
                }
            } catch (e: Throwable) {
                report(e)
                TapIAPTracker.trackFail(
                    "finishPurchaseAsync",
                    currentSessionId,
                    errorMessage = "catch exception: ${e.message}"
                )
                listener?.onFinishPurchaseResponse(
                    TapPaymentResult(
                        TapPaymentResponseCode.ERROR, e.message
                    ), null
                )
            }
        }
    }

    /**
     * Returns synchronously only for input errors; the purchase outcome itself always arrives
     * later through PurchaseUpdatedListener.
     */
    override fun launchBillingFlow(
        activity: Activity?, params: BillingFlowParams?, listener: PurchaseUpdatedListener?
    ): TapPaymentResult {
        currentSessionId = generateSessionId()
        // The checkout tracker gets the same session id so its events can be matched with this
        // flow's IAP events.
        CheckOutBusinessTrack.setSessionId(currentSessionId)
        TapIAPTracker.trackStart(
            "launchBillingFlow",
            currentSessionId,
            mapOf("product_id" to (params?.productDetailsParams?.productDetails?.productId ?: ""))
        )
        // A null activity ends the call with DEVELOPER_ERROR, since login and checkout both need
        // an activity to show their screens.
        activity?.apply {

        } ?: kotlin.run {
            TapIAPTracker.trackFail(
                "launchBillingFlow",
                currentSessionId,
                errorMessage = "activity is null"
            )
            return TapPaymentResult(
                TapPaymentResponseCode.DEVELOPER_ERROR, "activity is null"
            )
        }
        // Missing product details also end with DEVELOPER_ERROR; processIAP relies on this check
        // for its non-null assertions.
        params?.productDetailsParams?.productDetails ?: kotlin.run {
            TapIAPTracker.trackFail(
                "launchBillingFlow",
                currentSessionId,
                errorMessage = "params.productDetailsParams.productDetails is null"
            )
            return TapPaymentResult(TapPaymentResponseCode.DEVELOPER_ERROR, "unknow error")
        }
        // 下单 IAP 业务
        requestLogin(params, activity, listener)
        // OK here means only that the login-or-order chain has started, not that anything was
        // bought.
        return TapPaymentResult(TapPaymentResponseCode.OK)
    }

    /**
     * Routes straight to processIAP when an open id exists; otherwise it starts a login first and
     * resumes the purchase only on login success.
     */
    private fun requestLogin(
        params: BillingFlowParams, activity: Activity, listener: PurchaseUpdatedListener?
    ) {
        val openId = TapPaymentLoginUtils.getOpenId()
        if (openId.isBlank()) {
            TapPaymentLoginUtils.login(activity, object : TapTapCallback<String> {
                override fun onSuccess(result: String) {
                    // Parses the login result as JSON; optString yields an empty string when
                    // "openid" is absent, which is still passed to the tracker.
                    val loginJsonObj = JSONObject(result)
                    val openid = loginJsonObj.optString("openid")
                    CheckOutBusinessTrack.paymentLoginSucceedResult(openid)
                    // The purchase continues only from this callback; cancel and fail end the flow
                    // with LOGIN_CANCEL or LOGIN_ERROR and a null purchase.
                    processIAP(params, activity, listener)
                }

                override fun onCancel() {
                    super.onCancel()
                    CheckOutBusinessTrack.paymentLoginCancelResult()
                    TapIAPTracker.trackFail(
                        "launchBillingFlow",
                        currentSessionId,
                        errorMessage = "User login cancel"
                    )
                    // 回调结果
                    listener?.onPurchaseUpdated(
                        TapPaymentResult(
                            TapPaymentResponseCode.LOGIN_CANCEL, "User login cancel"
                        ),
                        null
                    )
                }

                override fun onFail(exception: TapTapException) {
                    exception.printStackTrace()
                    CheckOutBusinessTrack.paymentLoginFailedResult()
                    TapIAPTracker.trackFail(
                        "launchBillingFlow",
                        currentSessionId,
                        errorMessage = "loginOnFail: ${exception.message}"
                    )
                    // 回调结果
                    listener?.onPurchaseUpdated(
                        TapPaymentResult(
                            TapPaymentResponseCode.LOGIN_ERROR, exception.message ?: "User login error"
                        ),
                        null
                    )
                }
            })
            // Runs right after login is requested, not after it finishes, and is used only for
            // tracking whether the client app is present.
            val isTapTapInstalled = isTapClientInstalled(activity)
            CheckOutBusinessTrack.paymentToLogin(isTapTapInstalled)
        } else {
            processIAP(params, activity, listener)
        }
    }

    /**
     * Creates a server order for the chosen product, builds checkout parameters from the order and
     * the product details, then opens the checkout with the activity.
     */
    private fun processIAP(
        params: BillingFlowParams, activity: Activity, listener: PurchaseUpdatedListener?
    ) {
        // The non-null assertions depend on launchBillingFlow having rejected missing product
        // details before this point.
        val details = params.productDetailsParams!!.productDetails!!
        MainScope().launch {
            withContext(Dispatchers.IO) {
                val body = CreateOrderRequestBean(
                    details.productId ?: "", extra = params.obfuscatedAccountId
                )
                IAPNet.Orders.create(body)
            }.onSuccess {
                // The price shown at checkout comes from the created order, not from the locally
                // held product details.
                val price = TapTapPriceBean(
                    formatPrice = it.price.formatPrice,
                    currency = it.price.currency,
                    amount = it.price.amount,
                )
                val goodsDetail = TapTapGoodsDetail(
                    goodsName = details.name,
                    goodsDesc = details.description,
                    price = price,
                    thumbUrl = details.icon
                )
                // The order id and transaction id from the server link the checkout to this order;
                // the account id and description default to empty strings.
                val checkOutParams = TapTapCheckOutParams(
                    orderId = it.id,
                    businessType = PaymentBusinessType.IAP,
                    productId = "",
                    goodsDetail = goodsDetail,
                    accountExtInfo = params.obfuscatedAccountId ?: "",
                    ext = details.description ?: "",
                    amountInfo = price,
                    uniqKey = it.transactionId
                )
                val checkOut = TapTapCheckOut.Builder().params(checkOutParams).build()
                // A null checkout ends the flow with ERROR and never reaches handleResult, so the
                // created order is neither queried nor closed.
                if (checkOut == null) {
                    TapIAPTracker.trackFail(
                        "launchBillingFlow",
                        currentSessionId,
                        errorMessage = "processIAP TapTapCheckOut is null"
                    )
                    listener?.onPurchaseUpdated(
                        TapPaymentResult(TapPaymentResponseCode.ERROR, "TapTapCheckOut is null"),
                        null
                    )
                } else {
                    // 收银台结果交给 handleResult 处理
                    checkOut.open(activity) { payResult ->
                        handleResult(payResult, it.id, listener)
                    }
                }
            }.onFailure {
                TapIAPTracker.trackFail(
                    "launchBillingFlow",
                    currentSessionId,
                    errorMessage = "processIAP onFailure: ${it.message}"
                )
                // Server errors are decoded by IAPNet.handleFailedResult; if that gives a
                // PaymentException its result is used, otherwise a generic ERROR with the HTTP
                // error message is reported.
                val result = when (it) {
                    is TapHttpException.ServerError -> {
                        val throwable = IAPNet.handleFailedResult(it.error)
                        (throwable as? PaymentException)?.to() ?: TapPaymentResult(
                            TapPaymentResponseCode.ERROR, it.message
                        )
                    }

                    is PaymentException -> it.to()
                    else -> TapPaymentResult(TapPaymentResponseCode.ERROR, it.message)
                }
                // Logs the mapped code and message before the listener gets them, with a null
                // purchase.
                TapLogger.d("TapTapIAPImpl ${result.responseCode}, ${result.debugMessage}")
                listener?.onPurchaseUpdated(result, null)
            }
        }
    }

    /**
     * Reports whether the package named in the call is installed; a null context or a lookup that
     * throws both give false.
     */
    private fun isTapClientInstalled(context: Context?): Boolean {
        if (context != null) {
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, so the
                // catch block is the usual not-installed path.
                if (context.packageManager.getPackageInfo("com.taptap.global", 0) != null) {
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * Takes the checkout result for an order: OK fetches the final order from the server,
     * USER_CANCELED closes the order, and anything else is only tracked; except for OK, the
     * original result is then forwarded.
     */
    internal fun handleResult(
        result: TapPaymentResult, orderId: String?, listener: PurchaseUpdatedListener?
    ) {
        // A successful checkout is confirmed by reloading the order, so the listener gets the
        // server's purchase info instead of the checkout's own result.
        if (result.responseCode == TapPaymentResponseCode.OK) {
            // 根据 orderId 获取订单信息
            MainScope().launch {
                // 查询订单
                withContext(Dispatchers.IO) {
                    // A null order id is queried as an empty string, which can only end in the
                    // failure branch if the server rejects it.
                    IAPNet.Orders.get(orderId ?: "")
                }.onSuccess {
                    TapIAPTracker.trackSuccess(
                        "launchBillingFlow",
                        currentSessionId,
                        mapOf("order_id" to (orderId ?: ""))
                    )
                    listener?.onPurchaseUpdated(
                        TapPaymentResult(TapPaymentResponseCode.OK), it.toApiBean()
                    )
                }.onFailure {
                    TapIAPTracker.trackFail(
                        "launchBillingFlow",
                        currentSessionId,
                        errorMessage = "handelResult onFailure: ${it.message}"
                    )
                    listener?.onPurchaseUpdated(
                        TapPaymentResult(TapPaymentResponseCode.ERROR, it.message), null
                    )
                }
            }
            // Returning here keeps the final forward below from also firing, so an OK checkout
            // triggers exactly one listener call, once the order query finishes.
            return
        } else if (result.responseCode == TapPaymentResponseCode.USER_CANCELED) {
            // A user cancel is tracked as a cancel, not a failure, and the listener still receives
            // the original USER_CANCELED result.
            TapIAPTracker.trackCancel(
                "launchBillingFlow", currentSessionId
            )
            // The close request runs on its own IO scope with a SupervisorJob and its result is
            // ignored, so the listener call below does not wait for it.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                IAPNet.Orders.close(orderId ?: "")
            }
        } else {
            TapIAPTracker.trackFail(
                "launchBillingFlow",
                currentSessionId,
                errorMessage = "handelResult: ${result.debugMessage}"
            )
        }
        // Reached for cancel and every other non-OK code, passing the checkout result through
        // unchanged with a null purchase.
        listener?.onPurchaseUpdated(result, null)
    }

}
