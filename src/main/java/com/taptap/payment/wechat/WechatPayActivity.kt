/*
 * Launches a WeChat Pay request from payment parameters passed in the intent, then waits for one
 * outcome to report through the result callback before finishing. onCreate reads the parameters,
 * registers a response listener with WechatHandler and a foreground listener, and then sends a
 * PayReq on a main-thread coroutine scope. WeChat's reply comes back through onNewIntent,
 * handleIntent and onResp, which forward it to WechatHandler and from there to the registered
 * listener. If the app returns to the foreground and no reply has arrived within 1.5 seconds, the
 * activity reports with no error. The shouldExecuteForeground flag is the state shared by these
 * two paths, and onDestroy unregisters both listeners and cancels pending coroutines.
 */
package com.taptap.payment.wechat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WechatPayActivity : Activity(), IWXAPIEventHandler {

    init {
        ServiceManagerComponent // Referenced for its initialization side effects
    }

    // start wxapi parameters
    private var appId: String? = null
    /**
     * processPayment copies these into the PayReq. They are set in onCreate from intent extras and
     * restored in onRestoreInstanceState.
     */
    private var partnerId: String? = null
    private var prepayId: String? = null
    private var nonceStr: String? = null
    private var timestamp: String? = null
    private var packageValue: String? = null
    private var sign: String? = null
    // end wxapi parameters
    private var transactionId: String? = null
    private var method: String? = null
    private var needAuthCode: Boolean = false

//    region IWXAPI
    private val wxApi: IWXAPI by lazy(LazyThreadSafetyMode.NONE) {
        // Created on first access, which happens in processPayment after onCreate has set appId,
        // so appId must be read before wxApi is first touched.
        val api = WXAPIFactory.createWXAPI(TapTapKit.context, appId, true)
        api.registerApp(appId)
        return@lazy api
    }
//    endregion
//    region Payment Tech Track

    private val techTrack: ITapPayTechTrack? by lazy {
        // Nullable, so every tracking call goes through ?. and is skipped when no ITapPayTechTrack
        // service is registered.
        ServiceManager.getService(
            ITapPayTechTrack::class.java
        )
    }

//    endregion

//    region Foreground Resilience

    internal val shouldExecuteForeground: AtomicBoolean = AtomicBoolean(true)

    /**
     * A SupervisorJob keeps one failing child from cancelling the others. onDestroy cancels it,
     * which also drops a foreground fallback still inside its delay.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    private val lifecycleCallbacks = object : TapActivityLifecycleCallbacks {
        override fun onForeground(context: Context) {
            scope.launch {
                // Wait so that a late pay response can still be handled first.
                delay(1500)
                withContext(Dispatchers.Main) {
                    // Skip if a pay response has already been received.
                    if (shouldExecuteForeground.get()) {
                        // Reports a null error, the same value the success path passes, so the
                        // callback cannot tell the two apart.
                        returnResult(null)
                    }
                }
            }
        }
    }

//    endregion

    private fun isWXInstalled(): Boolean {
        return wxApi.isWXAppInstalled
    }

    private fun initPayResultCallback() {
        WechatHandler.register(object : WechatPayResultCallback {
            override fun onResponse(
                res: BaseResp?
            ) {
                // This is cleared before any filtering, so a response ignored by the checks below
                // still disables the foreground fallback.
                shouldExecuteForeground.set(false)
                Log.d(TAG, "onResp errCode:${res?.errCode}, errStr:${res?.errStr}")
                val payResp = res as? PayResp
                // Responses whose extData is not the marker set in processPayment are dropped
                // without calling returnResult.
                if (!WechatHandler.isPaymentWechatPay(payResp?.extData.orEmpty())) {
                    return
                }
                // Success needs both ERR_OK and a prepayId equal to the one sent. For example,
                // ERR_OK with a different prepayId falls through and is reported as PAYMENT_FAILED
                // with errStr.
                if (res != null && res.errCode == BaseResp.ErrCode.ERR_OK && payResp?.prepayId.orEmpty() == prepayId) {
                    returnResult(null)
                    return
                }

                techTrack?.setPaymentDurationEndType(
                    "provider_error",
                    res?.errStr.orEmpty()
                )
                returnResult(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        res?.errStr.orEmpty()
                    )
                )
            }
        })
    }

    private fun processPayment() {
        // Fails fast before building the request, which also keeps sendReq from running when the
        // WeChat app is absent.
        if (!isWXInstalled()) {
            techTrack?.setPaymentDurationEndType(
                "provider_error",
                "Wechat is not installed"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_WECHAT_NOT_INSTALLED,
                    "Wechat is not installed"
                )
            )
            return
        }
        // Marks the moment the provider is opened, so a later end type can close the duration.
        techTrack?.setPaymentDurationOpenUrlTime()
        val request = PayReq()
        request.appId = appId
        request.partnerId = partnerId
        request.prepayId = prepayId
        request.nonceStr = nonceStr
        request.timeStamp = timestamp
        request.packageValue = packageValue
        request.sign = sign
        // Lets the response listener recognize this reply as a payment response.
        request.extData = WechatHandler.PAYMENT_EXT_DATA
        // The launch runs on Dispatchers.Main. Any exception from sendReq becomes a PAYMENT_FAILED
        // result instead of crashing the activity.
        scope.launch {
            try {
                wxApi.sendReq(request)
            } catch (e: Exception) {
                Log.e(TAG, "processPayment error: $e")
                techTrack?.setPaymentDurationEndType(
                    "provider_error",
                    e.message.orEmpty()
                )
                returnResult(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        e.message.orEmpty()
                    )
                )
            }
        }
    }

    internal fun returnResult(error: Throwable?) {
        // Finishing here triggers onDestroy, which unregisters the listeners.
        getWechatResultCallback()?.onResult(error)
        finish()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so that this activity's resources use the SDK's localized
        // configuration.
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is registered before the request is sent, so returning from WeChat always reaches
        // the foreground fallback.
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        appId = intent.getStringExtra(WechatPayment.WECHAT_APP_ID)
        partnerId =
            intent.getStringExtra(WechatPayment.WECHAT_PARTNER_ID)
        prepayId =
            intent.getStringExtra(WechatPayment.WECHAT_PREPAY_ID)
        nonceStr =
            intent.getStringExtra(WechatPayment.WECHAT_NONCE_STR)
        timestamp =
            intent.getStringExtra(WechatPayment.WECHAT_TIMESTAMP)
        packageValue =
            intent.getStringExtra(WechatPayment.WECHAT_PACKAGE)
        sign =
            intent.getStringExtra(WechatPayment.WECHAT_SIGN)
        // The listener must be registered before processPayment sends the request, or an early
        // reply would have no receiver.
        initPayResultCallback()
        processPayment()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the listener registered in initPayResultCallback.
        WechatHandler.unRegister()
        job.cancel()
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    /**
     * setIntent keeps getIntent current. handleIntent parses WeChat's returned intent and calls
     * onReq or onResp on this handler.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent?.let {
            wxApi.handleIntent(it, this)
        }
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq type:${req?.type}, openId:${req?.openId}, transaction:${req?.transaction}")
        // do nothing
    }

    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "onResp errCode:${resp?.errCode}, errStr:${resp?.errStr}")
        // Forwards to WechatHandler, which delivers the response to the listener registered in
        // initPayResultCallback.
        WechatHandler.sendPayResult(resp)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // These keys match the ones written in onSaveInstanceState, so a recreated activity keeps
        // the same request parameters.
        appId = savedInstanceState.getString("wechat_app_id")
        partnerId = savedInstanceState.getString("wechat_partner_id")
        prepayId = savedInstanceState.getString("wechat_prepay_id")
        nonceStr = savedInstanceState.getString("wechat_nonce_str")
        timestamp = savedInstanceState.getString("wechat_timestamp")
        packageValue = savedInstanceState.getString("wechat_package")
        sign = savedInstanceState.getString("wechat_sign")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("transaction", transactionId)
        outState.putString("wechat_app_id", appId)
        outState.putString("wechat_partner_id", partnerId)
        outState.putString("wechat_prepay_id", prepayId)
        outState.putString("wechat_nonce_str", nonceStr)
        outState.putString("wechat_timestamp", timestamp)
        outState.putString("wechat_package", packageValue)
        outState.putString("wechat_sign", sign)
        super.onSaveInstanceState(outState)
    }

    companion object {
        private const val TAG = "WechatActivity"
    }
}
