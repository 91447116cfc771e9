/*
 * Exercises the Alipay CN payment methods under Robolectric against an in-process backend. It
 * covers app pay through the native activity, the mapping of result codes, WAP pay through the web
 * activity, and the checks on the backend's provider params made before any activity starts.
 * Payments are started with TapTapPayment.pay from a plain Activity, and a RecordingListener
 * records the event sequence and the error. Tests that need only the mapping install their own
 * result callback that appends to results; tearDown restores the previous callback and stops the
 * backend.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import backend.PaymentBackend
import com.taptap.payment.core.RecordingListener
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.api.pay
import com.taptap.payment.core.startPayment
import com.taptap.payment.core.waitFor
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.login.TapTapLogin
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AlipayCNPaymentTest {
    private lateinit var backend: PaymentBackend
    private lateinit var game: ActivityController<Activity>
    private var previous: AlipayCNResultInternalCallback? = null
    private val results = mutableListOf<Throwable?>()
    private val price = TapTapPriceBean(formatPrice = "¥6.00", currency = "CNY", amount = 60000)

    @Before
    fun setUp() {
        backend = startPayment().first
        System.setProperty(TapTapLogin.ACCOUNT_PROPERTY, "player-1")
        game = Robolectric.buildActivity(Activity::class.java).setup()
        // Saves the callback in place at setup so tearDown can restore it after recordResults has
        // replaced it.
        previous = getAlipayCNResultCallback()
    }

    @After
    fun tearDown() {
        setAlipayCNResultCallback(previous)
        backend.stop()
    }

    /**
     * Starts a payment for order-1 with the given method and price and returns the listener
     * recording its events.
     */
    private fun pay(method: String): RecordingListener = RecordingListener().also {
        TapTapPayment.pay(TapTapPayInfoBean(game.get(), null, "order-1", method = method, price = price), it)
    }

    private fun recordResults() = setAlipayCNResultCallback(object : AlipayCNResultInternalCallback {
        override fun onResult(e: Throwable?) {
            results += e
        }
    })

    /** A load of [url] by the web view, as the page itself or as one of its parts. */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun appPayGoesThroughPayTask() {
        val listener = pay(AlipayCNPayment.APP_PAY_METHOD)
        // Paying opens the native page; its intent carries the order info string, which must begin
        // with an out_trade_no field.
        val intent = waitFor { shadowOf(game.get()).nextStartedActivity }
        assertTrue(intent.getStringExtra(AlipayCNNativeActivity.EXTRA_APP_PAY_ORDER_INFO)!!.startsWith("out_trade_no=tx_"))
        // Robolectric only records started intents, so the activity is built from that intent by
        // hand.
        val page = Robolectric.buildActivity(AlipayCNNativeActivity::class.java, intent).setup()

        waitFor { listener.done }
        page.destroy()
        // Here PayTask answers at once: resultStatus 5000 with its memo.
        assertEquals(listOf("created", "process", "failure"), listener.events)
        assertEquals(ErrorCode.PAYMENT_FAILED, listener.error?.code)
        assertEquals("重复请求", listener.error?.message)
    }

    @Test
    fun resultCodesAreMapped() {
        recordResults()
        // The page reports one result on its own during setup; that result is cleared so each
        // mapped call below starts from an empty list.
        val page = Robolectric.buildActivity(AlipayCNNativeActivity::class.java, Intent()).setup()
        waitFor { results.takeIf { it.isNotEmpty() } } // PayTask's own answer
        results.clear()
        // Each answer PayTask can give, handed to the activity's mapping.
        val map = AlipayCNNativeActivity::class.java
            .getDeclaredMethod("handlePayResult", String::class.java, String::class.java)
            .apply { isAccessible = true }
        // Invokes the private mapping and returns the one result it reported, then clears the
        // list; single fails the test when zero or several results arrive.
        fun mapped(status: String?, memo: String? = null): PaymentException? {
            map.invoke(page.get(), status, memo)
            return results.single().also { results.clear() } as PaymentException?
        }
        // Statuses 9000, 8000 and 6004 must all report a null error, so none of them counts as a
        // failure.
        for (ok in listOf("9000", "8000", "6004")) {
            assertNull(mapped(ok))
        }
        assertEquals(ErrorCode.PAYMENT_CANCEL, mapped("6001", "canceled")?.code)
        assertEquals(ErrorCode.NETWORK_ERROR, mapped("6002")?.code)
        // 4000 gives PAYMENT_FAILED with the memo as its message; a null status gives the fixed
        // text Payment failed.
        val failed = mapped("4000", "order closed")
        assertEquals(ErrorCode.PAYMENT_FAILED to "order closed", failed?.code to failed?.message)
        assertEquals("Payment failed", mapped(null)?.message)
        // After reporting its results, the page is finishing.
        assertTrue(page.get().isFinishing)
        page.destroy()
    }

    @Test
    fun wapPayWithoutUrlFailsAtOnce() {
        recordResults()
        // With no pay URL in the intent, the web page reports PAYMENT_FAILED and finishes during
        // setup.
        val page = Robolectric.buildActivity(AlipayCNWebActivity::class.java, Intent()).setup()
        assertTrue(page.get().isFinishing)
        page.destroy()
        assertEquals(ErrorCode.PAYMENT_FAILED, (results.single() as PaymentException).code)
    }

    @Test
    fun wapPayFailsWhenThePageItselfFailsToLoad() {
        recordResults()
        val intent = Intent().putExtra(AlipayCNWebActivity.EXTRA_ALIPAY_PAY_URL, "https://pay.example/order")
        val page = Robolectric.buildActivity(AlipayCNWebActivity::class.java, intent).setup()
        val webView = page.get().findViewById<WebView>(R.id.web_view)
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host not found"
        }
        // An error on a sub-resource such as the favicon must be ignored: nothing is reported and
        // the page stays open.
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://pay.example/favicon.ico", false), error)
        assertTrue(results.isEmpty())
        assertFalse(page.get().isFinishing)

        // The same error on the main-frame page maps to NETWORK_ERROR and finishes the page.
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://pay.example/order"), error)
        assertEquals(ErrorCode.NETWORK_ERROR, (results.single() as PaymentException).code)
        assertTrue(page.get().isFinishing)
        page.destroy()
    }

    @Test
    fun wapPayReturningFromTheBrowserSucceeds() {
        val listener = pay(AlipayCNPayment.H5_PAY_METHOD)
        val intent = waitFor { shadowOf(game.get()).nextStartedActivity }
        val page = Robolectric.buildActivity(AlipayCNWebActivity::class.java, intent).setup()
        val webView = page.get().findViewById<WebView>(R.id.web_view)
        // Setup makes the web view load the pay URL taken from the intent.
        val url = shadowOf(webView).lastLoadedUrl
        assertEquals(intent.getStringExtra(AlipayCNWebActivity.EXTRA_ALIPAY_PAY_URL), url)

        // Not a page Alipay's interceptor takes: it opens in the browser.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url))
        // The browser intent must carry the exact pay URL as its data.
        val browser = shadowOf(page.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, browser.action to browser.dataString)
        // A link the page follows opens as it is.
        val next = "$url&step=2"
        // The WebResourceRequest overload must get the same handling as the String one.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(next)))
        assertEquals(next, shadowOf(page.get()).nextStartedActivity.dataString)
        // Both activities are stopped, the transaction is marked paid, and the page is restarted
        // as on return from the browser; the listener must then report success.
        page.pause().stop()
        game.pause().stop()
        backend.markPaid(listener.transaction!!.transactionId)
        page.restart().resume()

        waitFor { listener.done }
        page.destroy()
        assertEquals(listOf("created", "process", "success"), listener.events)
    }

    @Test
    fun missingOrUnusableProviderParamsFailBeforeAnyActivity() {
        // The real create handler is kept so that each case can rewrite its answer.
        val create = backend.routes.getValue("POST /checkout/v1/create")
        // Four unusable params: none at all, a non-object, an app-pay object holding only
        // order_url, and an H5 object with an empty order_url.
        val cases = listOf<Pair<String, JsonElement?>>(
            AlipayCNPayment.APP_PAY_METHOD to null,
            AlipayCNPayment.APP_PAY_METHOD to JsonPrimitive("not an object"),
            AlipayCNPayment.APP_PAY_METHOD to buildJsonObject { put("order_url", "https://pay.example/") },
            AlipayCNPayment.H5_PAY_METHOD to buildJsonObject { put("order_url", "") },
        )
        for ((method, params) in cases) {
            // Removes provider_params from the real answer and puts in the case's value, or leaves
            // it out when that value is null.
            backend.routes["POST /checkout/v1/create"] = { call ->
                val answer = create(call).jsonObject - "provider_params"
                JsonObject(params?.let { answer + ("provider_params" to it) } ?: answer)
            }
            val listener = pay(method)
            waitFor { listener.done }
            assertEquals(ErrorCode.PAYMENT_FAILED, listener.error?.code)
            // Each case must fail before any activity is started, so no intent is queued.
            assertNull(shadowOf(game.get()).nextStartedActivity)
        }
    }
}
