/*
 * Calls PaymentSDKNetImpl directly against a fresh backend per test, pointing the HTTP client at
 * it through the base URL property and without initialising the SDK. The tests cover confirmPaid
 * polling until a trade is paid, its time budget and its need for an id. They also check that a
 * non-retried error costs one request and that requests carry the signed-in player's openId. Last
 * comes the mapping of server error strings and business codes to ErrorCode values. Backend routes
 * are wrapped in place to count calls or capture what arrives.
 */
package com.taptap.payment.core

import android.app.Activity
import backend.PaymentBackend
import com.taptap.payment.core.net.impl.PaymentSDKNetImpl
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.login.TapTapLogin
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentSDKNetImplTest {
    private lateinit var backend: PaymentBackend
    /**
     * JUnit makes a new test instance per test, so each test gets its own net.
     */
    private val net = PaymentSDKNetImpl()

    @Before
    fun setUp() {
        backend = PaymentBackend.start()
        System.setProperty(TapHttp.BASE_URL_PROPERTY, backend.baseUrl)
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    /**
     * Fails with a cast error if the result is a success or holds something other than a
     * PaymentException.
     */
    private fun errorCode(result: Result<*>) = (result.exceptionOrNull() as PaymentException).code

    private fun newTrade() = backend.createTrade(buildJsonObject { put("reference_order_id", "order-9") }).transactionId

    @Test
    fun confirmPaidRetriesWhileTradeIsProcessing() {
        val id = newTrade()
        // The trade turns paid 1.5 s in, while confirmPaid may keep trying for 10 s; SUCCESS shows
        // that it polled past the processing state, here finding the trade by its reference id
        // alone.
        thread { Thread.sleep(1500); backend.markPaid(id) }
        val result = runBlocking { net.confirmPaid(null, null, "order-9", 10_000) }
        assertEquals(TapTapTransaction.TransactionState.SUCCESS, result.getOrThrow().status)
    }

    @Test
    fun anErrorThatIsNotRetriedEndsAtOnce() {
        val authorize = backend.routes.getValue("POST /checkout/v1/authorize")
        var calls = 0
        // Counts calls before handing each one to the real authorize route.
        backend.routes["POST /checkout/v1/authorize"] = { calls++; authorize(it) }
        val result = runBlocking { net.authorize("tx_missing", "nonce") }
        // An unknown trade gives INTERNAL_SERVER_ERROR after a single request.
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, errorCode(result))
        assertEquals(1, calls)
    }

    @Test
    fun requestsCarryTheSignedInPlayer() {
        System.setProperty(TapTapLogin.ACCOUNT_PROPERTY, "player-7")
        // The callbacks are empty because only the sign-in side effect matters here.
        TapTapLogin.login(Robolectric.buildActivity(Activity::class.java).get(), object : TapTapCallback<String> {
            override fun onSuccess(result: String) {}
            override fun onFail(exception: TapTapException) {}
        })
        val config = backend.routes.getValue("GET /checkout/v1/payments-config")
        var openId: String? = null
        // Captures the openId the backend saw on the config request.
        backend.routes["GET /checkout/v1/payments-config"] = { openId = it.openId; config(it) }
        runBlocking { net.getPaymentConfig() }.getOrThrow()
        assertEquals("player-7", openId)
    }

    @Test
    fun confirmPaidTimesOutAndNeedsAnId() {
        val id = newTrade()
        val started = System.currentTimeMillis()
        // The trade is never paid, so a 1.5 s budget ends in ORDER_VERIFY_ERROR, and well under 3
        // s of wall time.
        val timedOut = runBlocking { net.confirmPaid("merchant", id, null, 1500) }
        assertEquals(ErrorCode.ORDER_VERIFY_ERROR, errorCode(timedOut))
        assertTrue(System.currentTimeMillis() - started < 3000)

        // With neither id given, confirmPaid fails with PAYMENT_PARAMS_ERROR.
        assertEquals(ErrorCode.PAYMENT_PARAMS_ERROR, errorCode(runBlocking { net.confirmPaid("merchant", null, null, 1500) }))
    }

    @Test
    fun serverErrorsMapToErrorCodes() {
        // handleFailedResult is a member extension of PaymentSDKNetImpl, so it needs net as the
        // dispatch receiver.
        fun code(error: TapHttpResponseError?) = with(net) { (error.handleFailedResult() as PaymentException).code }
        assertEquals(ErrorCode.NOT_LOGIN, code(TapHttpResponseError("access_denied")))
        assertEquals(ErrorCode.TIME_NOT_SYNC, code(TapHttpResponseError("invalid_time")))
        // business_code_error with a known code maps to that code; an unknown code such as 1, or
        // none at all, maps to NETWORK_ERROR.
        assertEquals(ErrorCode.ORDER_NOT_APPROVED, code(TapHttpResponseError("business_code_error", ErrorCode.ORDER_NOT_APPROVED.code)))
        assertEquals(ErrorCode.NETWORK_ERROR, code(TapHttpResponseError("business_code_error", 1)))
        assertEquals(ErrorCode.NETWORK_ERROR, code(TapHttpResponseError("business_code_error")))
        // Any other error string, or no error at all, maps to INTERNAL_SERVER_ERROR.
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, code(TapHttpResponseError("rate_limited")))
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, code(null))
        // An error answer of the backend goes the same way: an unknown trade is a server error.
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, errorCode(runBlocking { net.cancel(null, "tx_missing", null) }))
    }
}
