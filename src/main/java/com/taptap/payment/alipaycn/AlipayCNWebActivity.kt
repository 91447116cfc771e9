/*
 * Shows an Alipay web payment page in a transparent activity, sends one outcome back through the
 * shared result callback, and then finishes. Each link the page tries to follow is first offered
 * to the Alipay SDK via interceptPay, and links the SDK does not take open in an external browser.
 * The outcome comes from one of these: an empty URL at start, a main-frame load error, a status
 * mapped by handlePayResult, or a return from the browser seen in onResume. isGotoWeb is the state
 * that links openInBrowser to onResume.
 */
package com.taptap.payment.alipaycn

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.app.PayTask
import com.alipay.sdk.util.H5PayResultModel
import com.taptap.payment.protocol.R as BaseR
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.servicemanager.ServiceManager

class AlipayCNWebActivity : Activity() {

    /**
     * Set only after a browser is launched; onResume then reports success, so coming back from the
     * browser ends the payment whatever happened there.
     */
    private var isGotoWeb = false
    private var webView: WebView? = null
    /**
     * Created on first use without synchronization; it is reached only from WebView callbacks on
     * the UI thread.
     */
    private val payTask by lazy(LazyThreadSafetyMode.NONE) { PayTask(this) }
    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }

    /**
     * Returns whether the SDK took over the URL. When it does, its callback later passes the
     * result's returnUrl to handlePayResult as the status, with the network-error text as memo.
     */
    private fun interceptPay(url: String): Boolean {
        return payTask.payInterceptorWithUrl(url, true, object : H5PayCallback {
            override fun onPayResult(h5PayResult: H5PayResultModel?) {
                val returnUrl = h5PayResult?.returnUrl
                handlePayResult(
                    returnUrl,
                    getString(BaseR.string.page_purchase_on_network_error)
                )
            }
        })
    }

    private fun openInBrowser(url: String) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        )
        // Limits the match to activities that accept browsable links.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        startActivity(intent)
        isGotoWeb = true
    }


    private fun handlePayResult(resultStatus: String?, memo: String?) {
        // Maps a status string to the value sent back, where null means success. memo only feeds
        // tracking, except in the fallback branch, where it becomes the error message. For
        // example, "6001" yields PAYMENT_CANCEL with the canceled text, while null or any unlisted
        // value yields PAYMENT_FAILED with memo, or with the generic failed text if memo is null.
        val e = when(resultStatus) {
            // these codes are not reported as errors
                "9000",
                "8000",
                "6004"
            -> null
            "6001" -> {
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_cancel",memo?:"")
                PaymentException(
                    ErrorCode.PAYMENT_CANCEL,
                    getString(BaseR.string.page_purchase_on_payment_canceled)
                )
            }
            "6002" -> {
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_failed",memo?:"")
                
                PaymentException(
                    ErrorCode.NETWORK_ERROR,
                    getString(BaseR.string.page_purchase_on_network_error)
                )
            }
            else -> {
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_failed",memo?:"")
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    memo ?: getString(BaseR.string.page_purchase_on_payment_failed)
                )
            }
        }
        returnResult(e)
    }

    /**
     * Reports before finishing; when no callback is set, the result is dropped but the activity
     * still closes.
     */
    private fun returnResult(e: Throwable?) {
        getAlipayCNResultCallback()?.onResult(e)
        finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The transparent window together with the WebView's transparent background lets whatever
        // lies behind show through around the page.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.activity_alipay_web)

        val payUrl = intent.getStringExtra(EXTRA_ALIPAY_PAY_URL)
        // With no URL there is nothing to load, so the payment fails at once and the WebView is
        // never set up.
        if (payUrl.isNullOrEmpty()) {
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(BaseR.string.page_purchase_on_payment_failed)
                )
            )
            return
        }
        val webView: WebView? = findViewById(R.id.web_view)
        this.webView = webView
        webView?.run {
            setBackgroundColor(0)
            // A wide viewport with overview mode fits the page to the screen width.
            getSettings().setUseWideViewPort(true)
            getSettings().setLoadWithOverviewMode(true)
            getSettings().javaScriptEnabled = true
            loadUrl(payUrl)
            webViewClient = object : WebViewClient() {

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)

                    // A load error of the page itself ends the payment with NETWORK_ERROR; a
                    // failing image or other subresource does not.
                    if (request?.isForMainFrame == true) {
                        returnResult(
                            PaymentException(
                                ErrorCode.NETWORK_ERROR,
                                getString(BaseR.string.page_purchase_on_network_error)
                            )
                        )
                    }

                }

                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    // From Android 6 the overload above reports, and its super calls this one.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        returnResult(
                            PaymentException(
                                ErrorCode.NETWORK_ERROR,
                                getString(BaseR.string.page_purchase_on_network_error)
                            )
                        )
                    }
                }

                // This request-based overload serves newer Android versions and the String one
                // below serves older ones. Both return true, so the WebView never follows a link
                // itself, and each URL goes to the SDK or to a browser.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val url = request?.url?.toString() ?: ""
                    if (!interceptPay(url)) {
                        openInBrowser(url)
                    }
                    return true
                }

                override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                    if (!interceptPay(url ?: "")) {
                        openInBrowser(url ?: "")
                    }
                    return true
                }

            }
        }
    }

    /**
     * onResume also runs on first start, and the flag keeps it from reporting then; after a
     * browser trip it reports null, the success value.
     */
    override fun onResume() {
        super.onResume()
        if (isGotoWeb) {
            returnResult(null)
        }
    }


    companion object {
        /**
         * Intent extra key under which AlipayCNPayment passes the order URL.
         */
        const val EXTRA_ALIPAY_PAY_URL = "alipayurl"
    }
}
