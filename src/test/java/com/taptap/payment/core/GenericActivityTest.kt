/*
 * Checks how GenericActivity reports a return to the app through the process-wide generic result
 * callback. setUp saves the current callback and installs one that appends each report to results;
 * tearDown puts the old one back. autoDebitReturn builds the page with needAuthCode, the name of
 * the query key for the code, an optional order and a return Uri. It waits for one report and
 * checks that the page is finishing, then hands the report back. A null report means success, and
 * the backend's trade record shows whether an auth code reached it.
 */
package com.taptap.payment.core

import android.content.Intent
import android.net.Uri
import android.os.Looper
import backend.PaymentBackend
import com.taptap.payment.core.payments.GenericActivity
import com.taptap.payment.core.payments.GenericPayment
import com.taptap.payment.core.payments.GenericResultInternalCallback
import com.taptap.payment.core.payments.getGenericResultCallback
import com.taptap.payment.core.payments.setGenericResultCallback
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import java.time.Duration
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GenericActivityTest {
    private lateinit var backend: PaymentBackend
    private lateinit var transactionId: String
    /**
     * The callback is process-wide, so the one in place before the test is kept and restored.
     */
    private var previous: GenericResultInternalCallback? = null
    private val results = mutableListOf<Throwable?>()

    @Before
    fun setUp() {
        backend = startPayment().first
        previous = getGenericResultCallback()
        // The trade is created with the netbanking method; its transactionId is the default order
        // for autoDebitReturn.
        transactionId = backend.createTrade(buildJsonObject { put("method", "netbanking") }).transactionId
        setGenericResultCallback(object : GenericResultInternalCallback {
            override fun onResult(throwable: Throwable?) {
                results += throwable
            }
        })
    }

    @After
    fun tearDown() {
        setGenericResultCallback(previous)
        backend.stop()
    }

    /** Returns to the page with [data] after an auto-debit, and what the page reported. */
    private fun autoDebitReturn(data: Uri?, order: String? = transactionId, authKey: String = "authCode"): Throwable? {
        // genericAuthKey names the query parameter the page reads the code from.
        val intent = Intent().putExtra("needAuthCode", true).putExtra("genericAuthKey", authKey).setData(data)
        order?.let { intent.putExtra("order", it) }
        val page = Robolectric.buildActivity(GenericActivity::class.java, intent).setup()
        waitFor { results.takeIf { it.isNotEmpty() } }
        assertTrue(page.get().isFinishing)
        page.destroy()
        // Removing the first report means each call consumes exactly its own answer.
        return results.removeAt(0)
    }

    private fun assertFailed(error: Throwable?) {
        assertEquals(ErrorCode.PAYMENT_FAILED, (error as PaymentException).code)
    }

    @Test
    fun badReturnUriFails() {
        val result = Uri.parse(GenericPayment.RESULT_URL)
        // Five failures in turn: no order, no Uri, wrong authority, wrong path, and a code under a
        // key other than the expected authCode.
        assertFailed(autoDebitReturn(result.buildUpon().appendQueryParameter("authCode", "a1").build(), order = null))
        assertFailed(autoDebitReturn(null))
        assertFailed(autoDebitReturn(result.buildUpon().authority("other.app").appendQueryParameter("authCode", "a1").build()))
        assertFailed(autoDebitReturn(result.buildUpon().path("/generic/cancel").appendQueryParameter("authCode", "a1").build()))
        assertFailed(autoDebitReturn(result.buildUpon().appendQueryParameter("code", "a1").build()))
        // None of the bad returns stores an auth code on the backend.
        assertNull(backend.trade(transactionId)?.authCode)
    }

    @Test
    fun authCodeIsAuthorized() {
        val data = Uri.parse(GenericPayment.RESULT_URL).buildUpon().appendQueryParameter("code", "a1").build()
        // With the key set to code, the a1 value is accepted, the report is null and the backend
        // records a1.
        assertNull(autoDebitReturn(data, authKey = "code"))
        assertEquals("a1", backend.trade(transactionId)?.authCode)
    }

    @Test
    fun comingBackTwiceWithinASecondReportsOnce() {
        // Without needAuthCode, the page is on the plain web-pay path with a url to open.
        val intent = Intent().putExtra("order", transactionId).putExtra("url", "https://pay.example/")
        val page = Robolectric.buildActivity(GenericActivity::class.java, intent).setup()
        repeat(2) { page.pause().stop().restart().resume() }
        // Two back-to-back returns followed by 1.5 s of looper time still give a single null
        // report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(listOf<Throwable?>(null), results)
        page.destroy()
    }
}
