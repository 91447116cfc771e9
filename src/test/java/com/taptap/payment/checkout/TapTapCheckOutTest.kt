/*
 * Runs the checkout page end to end under Robolectric against a local PaymentBackend, with one
 * trade created per test in setUp. Each test opens the checkout from a plain game activity through
 * TapTapCheckOut and reads the answers that the open callback appends to results. The activities
 * that follow are built by hand from the intents their shadows record and kept in controllers.
 * That lets payOnWebPage send them all to the background and back, and lets tearDown stop and
 * destroy them. Waiting is done by await, which advances the main looper clock in small steps
 * until a value appears.
 */
package com.taptap.payment.checkout

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.PaymentBackend
import com.taptap.payment.checkout.api.OpenResultCallback
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.ConfirmPaymentManager
import com.taptap.payment.checkout.impl.setTapCheckoutResultCallback
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.checkout.page.checkout.PaymentWebViewActivity
import com.taptap.payment.core.payments.GenericActivity
import com.taptap.payment.core.startPayment
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.login.TapTapLogin
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The screen size bears on the row checks, because a RecyclerView lays out only the rows that fit
 * and open() waits for five of them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class TapTapCheckOutTest {
    private lateinit var backend: PaymentBackend
    /**
     * The caller's activity; its shadow records the intent that open() hands to start().
     */
    private lateinit var game: ActivityController<Activity>
    private lateinit var transactionId: String
    /**
     * Every activity built through start(); payOnWebPage and tearDown walk this list, so an
     * activity built any other way is left out of both.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * Filled by the open callback, or in one test by setTapCheckoutResultCallback; checking its
     * size proves that exactly one answer arrived.
     */
    private val results = mutableListOf<TapPaymentResult>()

    @Before
    fun setUp() {
        backend = startPayment().first
        // The account property names the player the login layer signs in as; TapTapPaymentTest
        // clears it to get NOT_LOGIN.
        System.setProperty(TapTapLogin.ACCOUNT_PROPERTY, "player-1")
        game = Robolectric.buildActivity(Activity::class.java).setup()
        // The reference id matches the orderId that open() passes, and the returned transactionId
        // becomes its uniqKey; the first test expects the amount 60000 CNY to show as ¥6.00.
        transactionId = backend.createTrade(buildJsonObject {
            put("reference_order_id", "order-1")
            put("description", "60 crystals")
            put("price", buildJsonObject { put("amount", 60000); put("currency", "CNY") })
        }).transactionId
    }

    @After
    fun tearDown() {
        // Lifecycle steps run in order pause, stop, destroy, since each controller was left
        // resumed by setup or by payOnWebPage.
        controllers.forEach { it.pause().stop().destroy() }
        // The region is static and termsLinkOpensTheTermsWebPage switches it to GLOBAL, so it is
        // put back for the tests that expect the terms hidden.
        TapCheckoutStarter.region = RegionType.CN
        backend.stop()
    }

    /**
     * Each pass moves the looper clock 20 ms, so posted and delayed tasks run; a task delayed by 1
     * s runs after about 50 passes. The real sleep lets the backend's HTTP threads progress. It
     * returns the first non-null value, or fails after 30 s of wall time.
     */
    private fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("Timed out")
    }

    /**
     * setup() runs create, start and resume; the controller is recorded for later lifecycle steps.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent) =
        Robolectric.buildActivity(type, intent).setup().also { controllers += it }

    /** Opens the checkout from the game, as a caller does, and waits for its method list. */
    private fun open(): PaymentActivity {
        val params = TapTapCheckOutParams(orderId = "order-1", ext = "extra-1", uniqKey = transactionId)
        // build() answers null without init or params, as withoutInitOrParamsThereIsNoCheckout
        // shows, so !! fails fast here.
        TapTapCheckOut.Builder().params(params).build()!!.open(game.get()) { results += it }
        // Under Robolectric the game only records the intent, so the page is built here from that
        // intent.
        val page = start(PaymentActivity::class.java, await { shadowOf(game.get()).nextStartedActivity }).get()
        // Five children are the product row at position 0 plus four method rows at positions 1 to
        // 4.
        await { list(page).takeIf { it.childCount == 5 } }
        return page
    }

    private fun list(page: Activity) = page.findViewById<RecyclerView>(R.id.payment_details)

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, and !! turns
     * that into an immediate failure.
     */
    private fun row(page: Activity, position: Int) = list(page).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Returns the positions of the selected method rows, so a single selection reads as a
     * one-element list such as [2].
     */
    private fun checked(page: Activity) = (1..4).filter { row(page, it).findViewById<View>(R.id.check_channel).isSelected }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** Taps the method at [position] and pays: the web page opens, the player leaves and comes back. */
    private fun payOnWebPage(page: PaymentActivity, position: Int, beforeReturn: () -> Unit = {}) {
        // The row is tapped first so that pay uses that method; pay then starts GenericActivity
        // from the checkout page.
        row(page, position).performClick()
        page.findViewById<View>(R.id.pay).performClick()
        val web = start(GenericActivity::class.java, await { shadowOf(page).nextStartedActivity })
        // Stopping every activity, the web page and the game included, plays the player leaving
        // the app; beforeReturn runs while all are stopped, so it can change the trade, for
        // example mark it paid.
        controllers.forEach { it.pause().stop() }
        game.pause().stop()
        beforeReturn()
        // The web page comes back first, then the rest; GenericActivityTest shows that a resume
        // after a stop is what makes that page report.
        web.restart().resume()
        controllers.filter { it !== web }.forEach { it.restart().resume() }
    }

    /**
     * Waits until the latest dialog is showing, which is the confirm dialog the pay page raises
     * after an unpaid return.
     */
    private fun confirmDialog(): Dialog = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }

    @Test
    fun openListsMethodsWithFirstEnabledSelectedAndTapMovesSelectionAndPrice() {
        val page = open()
        val product = row(page, 0)
        assertEquals("60 crystals", text(product, R.id.product_name))
        assertEquals(PaymentBackend.APP_NAME, text(product, R.id.app_name))
        assertEquals("¥6.00", text(product, R.id.real_price))
        assertEquals(View.GONE, product.findViewById<View>(R.id.origin_price).visibility)
        assertEquals(listOf("PayPal", "WeChat Pay", "Alipay", "Web pay"), (1..4).map { text(row(page, it), R.id.channel_name) })
        // PayPal at row 1 is disabled, so the initial selection falls on row 2, the first enabled
        // method.
        assertFalse(row(page, 1).isEnabled)
        assertEquals(listOf(2), checked(page))
        // Terms and refund links are for other regions.
        assertEquals(View.GONE, page.findViewById<View>(R.id.terms).visibility)

        row(page, 3).performClick()
        // Lets the click's UI update run before the selection and prices are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf(3), checked(page))
        // After moving to row 3 the test expects ¥5.40 as the real price, with the former ¥6.00
        // shown as the origin price.
        assertEquals("¥5.40", text(row(page, 0), R.id.real_price))
        assertEquals("¥6.00", text(row(page, 0), R.id.origin_price))
        // Selecting a method reports nothing to the caller.
        assertTrue(results.isEmpty())
    }

    @Test
    fun unpaidTradeEndsInConfirmDialogWhereCancelGivesCancel() {
        val page = open()
        // Position 4 is Web pay; beforeReturn is empty, so the trade is still unpaid when the page
        // comes back.
        payOnWebPage(page, 4)
        confirmDialog().findViewById<View>(R.id.cancel).performClick()

        assertEquals(TapPaymentResponseCode.USER_CANCELED, await { results.firstOrNull() }.responseCode)
        // Cancel in the dialog also cancels the trade on the backend, and the page stays open.
        assertEquals(PaymentBackend.CANCELED, backend.trade(transactionId)?.status)
        assertFalse(page.isFinishing)
    }

    @Test
    fun confirmingAStillUnpaidTradeInTheDialogFails() {
        val page = open()
        payOnWebPage(page, 4)
        // Confirm while the backend still has the trade unpaid leads to ERROR and the page's error
        // group.
        confirmDialog().findViewById<View>(R.id.confirm).performClick()

        val result = await { results.firstOrNull() }
        assertEquals(TapPaymentResponseCode.ERROR, result.responseCode)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.error_group).visibility)
        // The trade the player says is paid but is not gets cancelled.
        assertEquals(PaymentBackend.CANCELED, backend.trade(transactionId)?.status)
    }

    @Test
    fun aRecreatedPayPageAsksAgainAndOnlyItsAnswerCounts() {
        val page = open()
        payOnWebPage(page, 4)
        val first = confirmDialog()
        // Recreating the pay page makes the new instance raise its own dialog; the wait skips the
        // first dialog.
        controllers.first { it.get() === page }.recreate()
        val second = await { ShadowDialog.getLatestDialog()?.takeIf { it !== first && it.isShowing } }
        // The first dialog's cancel is clicked before the second's, and the test then expects a
        // single answer.
        first.findViewById<View>(R.id.cancel).performClick()
        second.findViewById<View>(R.id.cancel).performClick()

        assertEquals(TapPaymentResponseCode.USER_CANCELED, await { results.firstOrNull() }.responseCode)
        // About a second of extra looper idling and sleeps gives any late duplicate answer time to
        // land before the count is checked.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(1, results.size)
    }

    @Test
    fun aRefusedCancelAfterAFailedConfirmIsAFailedPayment() {
        for (route in listOf("POST /checkout/v1/confirm", "POST /checkout/v1/cancel")) {
            // Both confirm and cancel are refused by the backend with invalid_request.
            backend.routes[route] = { throw PaymentBackend.Failure("invalid_request", "Refused") }
        }
        // ConfirmPaymentManager is called directly in MainScope, so the suspend call runs on the
        // main looper while the test clicks the dialog.
        val confirmed = MainScope().async {
            ConfirmPaymentManager().confirmPaid(game.get(), ConfirmPaymentManager.Params("order-1", null, transactionId, null))
        }
        confirmDialog().findViewById<View>(R.id.confirm).performClick()

        // await waits until the Deferred completes, so the runBlocking await returns at once;
        // confirmPaid yields a Result, read here with exceptionOrNull.
        val error = runBlocking { await { confirmed.takeIf { it.isCompleted } }.await() }.exceptionOrNull()
        assertEquals(ErrorCode.PAYMENT_FAILED, (error as PaymentException).code)
    }

    @Test
    fun aMethodWithoutANameFailsOnThePayPage() {
        // Wraps the real checkout route and blanks the method field of every payment method in its
        // answer.
        val checkout = backend.routes.getValue("POST /checkout/v1/checkout")
        backend.routes["POST /checkout/v1/checkout"] = { call ->
            val answer = checkout(call).jsonObject
            JsonObject(answer + ("payment_methods" to JsonArray(answer.getValue("payment_methods").jsonArray.map {
                val method = it.jsonObject.getValue("payment_method").jsonObject
                JsonObject(it.jsonObject + ("payment_method" to JsonObject(method + ("method" to JsonPrimitive("")))))
            })))
        }
        val page = open()
        // Pay is pressed on the default selection, whose method now has an empty name.
        page.findViewById<View>(R.id.pay).performClick()

        val result = await { results.firstOrNull() }
        assertEquals(TapPaymentResponseCode.ERROR to "Payment method is empty", result.responseCode to result.debugMessage)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.error_group).visibility)
    }

    @Test
    fun tradeMarkedPaidSucceedsAndThePageClosesAfterItsCountdown() {
        val page = open()
        // The trade is marked paid while the app is in the background, so the returning page finds
        // it paid.
        payOnWebPage(page, 4) { backend.markPaid(transactionId) }

        assertEquals(TapPaymentResult(TapPaymentResponseCode.OK), await { results.firstOrNull() })
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.succeed_group).visibility)
        assertFalse(page.isFinishing)
        // Success does not finish the page at once; it finishes later, and await advances the
        // clock until it does.
        await { page.isFinishing.takeIf { it } }
        // No confirm dialog is ever raised for a paid trade.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(1, results.size)
    }

    @Test
    fun tapOutsideCancelsAndClosesThePage() {
        val page = open()
        // A click on the root view outside the content cancels and finishes the page.
        page.findViewById<View>(R.id.root).performClick()

        assertEquals(TapPaymentResponseCode.USER_CANCELED, await { results.firstOrNull() }.responseCode)
        assertTrue(page.isFinishing)
    }

    @Test
    fun withoutInitOrParamsThereIsNoCheckout() {
        val params = TapTapCheckOutParams(orderId = "order-1", uniqKey = transactionId)
        // Without params the builder gives null.
        assertNull(TapTapCheckOut.Builder().build())
        // hasInited is a private static field of TapCheckoutStarter; it is reset in finally so the
        // tests that follow still see an initialised SDK.
        val inited = TapCheckoutStarter::class.java.getDeclaredField("hasInited").apply { isAccessible = true }
        inited.setBoolean(null, false)
        try {
            assertNull(TapTapCheckOut.Builder().params(params).build())
        } finally {
            inited.setBoolean(null, true)
        }

        // Started without params, the page answers ILLEGAL_ARGUMENT.
        setTapCheckoutResultCallback(OpenResultCallback { results += it })
        start(PaymentActivity::class.java, Intent(game.get(), PaymentActivity::class.java))
        assertEquals(TapPaymentResponseCode.ILLEGAL_ARGUMENT, await { results.firstOrNull() }.responseCode)
    }

    @Test
    fun termsLinkOpensTheTermsWebPage() {
        // In GLOBAL the terms line is shown.
        TapCheckoutStarter.region = RegionType.GLOBAL
        val page = open()
        val terms = page.findViewById<TextView>(R.id.terms)
        assertEquals(View.VISIBLE, terms.visibility)
        val text = terms.text as Spanned
        // The first clickable span in the terms text opens the terms page.
        text.getSpans(0, text.length, ClickableSpan::class.java).first().onClick(terms)

        val intent = shadowOf(page).nextStartedActivity
        val web = start(PaymentWebViewActivity::class.java, intent).get()
        assertEquals(page.getString(R.string.tc_page_payment_terms_title), text(web.window.decorView, R.id.title))
        // The web view loads the URL that the intent carries in intent_params_url.
        assertEquals(intent.getStringExtra("intent_params_url"), shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
