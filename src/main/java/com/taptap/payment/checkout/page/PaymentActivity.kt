/*
 * Hosts the checkout screen: it gets the view model, logs the page load, then shows the navigation
 * graph only after an open ID is known, either one already stored or one returned by the login
 * flow. Login failure or cancel, and taps outside the panel, send a checkout result through the
 * view model. A coroutine collects those results, marks the payment complete, attaches the `ext`
 * string and passes each result to `tapCheckoutResultCallback`. `paymentComplete` links the
 * collector to the outside-tap handler.
 */
package com.taptap.payment.checkout.page

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.impl.tapCheckoutResultCallback
import com.taptap.payment.checkout.page.base.BaseActivity
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.checkout.utils.KeyboardUtil
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.payment.protocol.utils.report
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONObject

class PaymentActivity : BaseActivity(R.layout.tc_activity_payment) {

    private val rootView: View by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<View>(R.id.root)
    }
    private val mainView: View by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<View>(R.id.main)
    }
    /**
     * Assigned in onCreate before requestLogin runs, so the login callbacks can reach it.
     */
    private var paymentViewModel: PaymentActivityViewModel? = null
    private var navigationController: NavController? = null
    /**
     * Null when the intent lacks the "checkout_params" extra, in which case `extra` falls back to
     * an empty string.
     */
    private val checkOutParams: TapTapCheckOutParams? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableExtra<TapTapCheckOutParams>(
            "checkout_params",
        )
    }

    private val extra: String by lazy(LazyThreadSafetyMode.NONE) {
        checkOutParams?.ext ?: ""
    }

    /**
     * getPackageInfo throws when the package is absent, so that path and a null context both
     * return false.
     */
    private fun isTapClientInstalled(context: Context?): Boolean {
        try {
            val packageInfo =
                context?.packageManager?.getPackageInfo(
                    "com.taptap.global",
                    0,
                )
            if (packageInfo != null) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun requestLogin() {
        val loginCallback = object : TapTapCallback<String> {
            override fun onSuccess(result: String) {
                // optString yields an empty string when the payload has no "openid" key, and that
                // empty ID is still passed on.
                val openID = JSONObject(result).optString("openid")
                showContent(openID)
                CheckOutBusinessTrack.paymentLoginSucceedResult(openID)
            }

            override fun onFail(exception: TapTapException) {
                exception.report()
                CheckOutBusinessTrack.paymentLoginFailedResult()
                paymentViewModel?.sendCheckoutResult(
                        CheckoutResult.Failed(
                            TapPaymentResponseCode.LOGIN_ERROR,
                            exception.message ?: "User login error"
                        )
                    )
            }

            override fun onCancel() {
                super.onCancel()
                CheckOutBusinessTrack.paymentLoginCancelResult()
                paymentViewModel?.sendCheckoutResult(
                    CheckoutResult.Failed(TapPaymentResponseCode.LOGIN_CANCEL, "User login cancel")
                )
            }
        }
        // A stored open ID skips login; when it is blank nothing is shown until the login callback
        // succeeds.
        val openId = TapPaymentLoginUtils.getOpenId()
        if (openId.isBlank()) {
            TapPaymentLoginUtils.login(this, loginCallback)
            CheckOutBusinessTrack.paymentToLogin(isTapClientInstalled(this))
        } else {
            showContent(openId)
        }
    }

    private fun showContent(openId: String) {
        // The graph is set with the intent extras, so its start page gets the same arguments,
        // checkout_params included.
        navigationController =
            (supportFragmentManager.findFragmentById(R.id.navigation_host_fragment) as NavHostFragment).navController.apply {
                setGraph(R.xml.tc_checkout_graph, intent.extras)
            }
        CheckOutBusinessTrack.setOpenId(openId)
        CheckOutTechnologyTrack.setOpenId(openId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paymentViewModel = ViewModelProvider(this).get(PaymentActivityViewModel::class.java)
        CheckOutBusinessTrack.paymentPageLoad()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        requestLogin()
        // This empty listener consumes taps on the inner panel so they do not reach the root's
        // dismiss handler.
        mainView.setOnClickListener { }
        // An outside tap closes at once once a result was delivered, does nothing on the result
        // page, and otherwise first hides a visible keyboard before counting as a cancel.
        rootView.setOnClickListener {
            if (paymentComplete) {
                finish()
                return@setOnClickListener
            }
            if (navigationController?.currentDestination?.id ==
                R.id.payment_result_page
            ) {
                return@setOnClickListener
            }
            if (KeyboardUtil.isSoftShowing(this)) {
                KeyboardUtil.hideSoftInput(it)
                return@setOnClickListener
            }
            // Only a tap that passes every earlier check ends the session as user-canceled.
            CheckOutTechnologyTrack.SessionDuration.sessionEndTime(TapPaymentResponseCode.USER_CANCELED.name,
                "User canceled")

            paymentViewModel?.sendCheckoutResult(CheckoutResult.Cancel())
            finish()
        }
        // Results are only collected while the activity is at least started.
        lifecycleScope.launchWhenStarted {
            paymentViewModel?.apply {
                checkoutResultFlow.collectLatest { result ->
                    paymentComplete = true
                    result.setExtra(extra)
                    tapCheckoutResultCallback?.onResult(result)
                }
            }
        }
    }
    internal var paymentComplete = false
}
