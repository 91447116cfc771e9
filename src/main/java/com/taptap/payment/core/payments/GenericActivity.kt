/*
 * Runs one external payment step: the first resume opens the payment URL in a browser, and a later
 * return to the foreground, after a one-second delay, finishes the flow. Order data comes from the
 * launch extras in onCreate and is kept across state saves. onNewIntent replaces the intent, so
 * the return URI the app is reopened with is what gets checked. With auto-debit enabled, the auth
 * code from that URI is sent to PaymentNetProxy.authorize; otherwise the flow reports success.
 * Every outcome goes through returnResult, which reports to the result callback and finishes the
 * activity.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.taptap.payment.core.R
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack.PaymentDuration
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GenericActivity : Activity() {
    private var method: String? = null
    private var orderId: String? = null
    private var needAuthCode = false
    /**
     * Name of the query parameter read from the return URI. It defaults to "authCode" and can be
     * replaced by a launch extra, but it is not saved with the instance state.
     */
    private var authKey = "authCode"
    /**
     * Makes onResume start the flow only on its first call. Later resumes rely on the foreground
     * callback instead.
     */
    private var singletonFlag = false
    /**
     * Cancelled in onDestroy, which also stops any pending delayed run or authorize call launched
     * in scope.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Both callbacks write this flag, and getAndSet in the delayed run ensures that only one
     * pending run calls processPayment.
     */
    internal val shouldExecuteForeground = AtomicBoolean(true)

    private val lifecycleCallbacks = object: TapActivityLifecycleCallbacks {
        override fun onForeground(context: Context) {
            super.onForeground(context)
            // Each foreground event re-arms the flag. A background event within the next second
            // cancels the delayed run, and the first delayed run clears it for the others.
            shouldExecuteForeground.set(true)
            // Give the app a moment to settle; skip if it went back to background meanwhile
            scope.launch {
                delay(1000L)
                if (shouldExecuteForeground.getAndSet(false)){
                    processPayment()
                }
            }
        }

        override fun onBackground(context: Context) {
            super.onBackground(context)
            shouldExecuteForeground.set(false)
        }
    }

    private fun processAutoDebitAdd() {
        // Only the scheme, host and path are compared against RESULT_URL. Query parameters such as
        // the auth code can differ freely.
        val returnUri = Uri.parse(GenericPayment.RESULT_URL)
        val intentData = intent.data
        if (intent.data == null) {
            PaymentDuration.endType(
                "return_data_is_null",
                "Intent data is null"
            )
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, "Intent data is null"))
            return
        }
        if (intent.data == null || (intentData!!.scheme != returnUri.scheme || intentData.host != returnUri.host || intentData.path != returnUri.path)) {
            PaymentDuration.endType(
                        "return_data_is_un_law_full",
                        "return_data_is_un_law_full"
                    )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }

        // For example, a return URI that matches RESULT_URL and ends in ?authCode=abc yields "abc"
        // when authKey is left at its default.
        val authCode = intent.data?.getQueryParameter(this.authKey)
        if (authCode == null) {
            PaymentDuration.endType(
                "return_data_auth_code_is_null",
                "return_data_auth_code_is_null"
            )

            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }

        // Runs on the main dispatcher. A failed authorize result reports its exception, and a
        // successful one reports null.
        scope.launch {
            PaymentDuration.confirmPurchaseRequestTime()
            val result = PaymentNetProxy.authorize(orderId ?: "", authCode)
            val exception = result.exceptionOrNull()
            if (exception != null) {
                PaymentDuration.endType(
                    "confirm_error",
                    exception.message ?: ""
                )
                withContext(Dispatchers.Main) {
                    returnResult(exception)
                }
                return@launch
            }

            if (result.isSuccess) {
                withContext(Dispatchers.Main) {
                    returnResult(null)
                }
            }
        }
    }

    private fun processCheckOut() {
        // No network call is made here: checkout only records the timing and reports success.
        scope.launch {
            PaymentDuration.confirmPurchaseRequestTime()
            withContext(Dispatchers.Main) {
                returnResult(null)
            }
        }
    }

    internal fun processPayment() {
        val url: String? = intent?.extras?.getString(GenericPayment.ARG_URL_KEY)
        if (url != null) {
            PaymentDuration.openUrlTime()
            val uri = Uri.parse(url)
            val viewIntent = Intent(Intent.ACTION_VIEW, uri)
            viewIntent.addCategory(Intent.CATEGORY_BROWSABLE)
            startActivity(viewIntent)
            // Removing the URL means the next processPayment call, made after the user returns,
            // skips the browser and goes on to the result handling below.
            intent.removeExtra(GenericPayment.ARG_URL_KEY)
            return
        }

        // orderId is null when the launch extra was missing and nothing was restored from saved
        // state.
        if (orderId == null) {
            PaymentDuration.endType(
                "payment_activity_intent_data_null",
                "orderId is null"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }

        if (needAuthCode) {
            processAutoDebitAdd()
        } else {
            processCheckOut()
        }
        // Recorded right after the branch is dispatched, before the launched coroutine finishes.
        PaymentDuration.returnUrlTime()
    }

    internal fun returnResult(error: Throwable?) {
        // The error is null on success. finish always follows, even when no callback is returned.
        getGenericResultCallback()?.onResult(error)
        finish()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so that the strings from getString use the SDK's localized
        // context.
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so foreground events reach this activity
        // only while it exists.
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        intent.extras?.getString(GenericPayment.ARG_TRANSACTION_KEY)?.let {
            orderId = it
        }
        intent.extras?.getString(GenericPayment.ARG_METHOD_KEY)?.let {
            method = it
        }
        intent?.extras?.getBoolean(GenericPayment.ARG_NEED_AUTH_CODE_KEY, false)?.let {
            needAuthCode = it
        }
        // The two-argument getString falls back to "authCode" when the extra is absent.
        intent?.extras?.getString(GenericPayment.ARG_GENERIC_AUTH_KEY_STRING, "authCode")?.let {
            authKey = it
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, intent.data would still hold the launch intent rather than the return
        // URI.
        setIntent(intent)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // These saved values override what onCreate read from the extras when the activity is
        // recreated.
        orderId = savedInstanceState.getString("order")
        method = savedInstanceState.getString("method")
        needAuthCode = savedInstanceState.getBoolean("needAuthCode", false)
    }

    override fun onResume() {
        super.onResume()
        if (singletonFlag) return
        processPayment()
        singletonFlag = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("order", orderId)
        outState.putString("method", method)
        outState.putBoolean("needAuthCode", needAuthCode)
        super.onSaveInstanceState(outState)
    }

}
