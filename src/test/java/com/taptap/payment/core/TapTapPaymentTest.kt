/*
 * Tests TapTapPayment.pay from a plain game activity against a local backend, with a
 * RecordingListener collecting the events. payOnWebPage builds GenericActivity from the intent the
 * game recorded, checks that it opens a browser view and stops both activities. It then runs
 * beforeReturn with the transaction id and resumes the page. The tests cover routing of an unknown
 * method to the generic provider, paying an existing trade, a failed sign-in, a method with no
 * provider, and how the method-to-provider map is read from a cache or from defaults.
 */
package com.taptap.payment.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import backend.PaymentBackend
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.api.pay
import com.taptap.payment.core.payments.GenericActivity
import com.taptap.payment.core.payments.GenericPayment
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.login.TapTapLogin
import java.time.Duration
import kotlinx.serialization.json.buildJsonObject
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(org.robolectric.RobolectricTestRunner::class)
class TapTapPaymentTest {
    private lateinit var backend: PaymentBackend
    private lateinit var app: Application
    private lateinit var game: ActivityController<Activity>
    /**
     * Set only by payOnWebPage, so tearDown destroys it only when a test opened it.
     */
    private var page: ActivityController<GenericActivity>? = null
    private val listener = RecordingListener()
    private val price = TapTapPriceBean(formatPrice = "¥6.00", currency = "CNY", amount = 60000)

    @Before
    fun setUp() {
        startPayment().let { (b, a) -> backend = b; app = a }
        System.setProperty(TapTapLogin.ACCOUNT_PROPERTY, "player-1")
        game = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun tearDown() {
        page?.destroy()
        backend.stop()
    }

    /** Plays the web page: the browser opens, the app goes to the background and comes back. */
    private fun payOnWebPage(beforeReturn: (String) -> Unit = {}): Intent {
        val intent = waitFor { shadowOf(game.get()).nextStartedActivity }
        val opened = Robolectric.buildActivity(GenericActivity::class.java, intent).setup()
        page = opened
        // The generic page starts an ACTION_VIEW intent, the browser step of web pay.
        assertEquals(Intent.ACTION_VIEW, shadowOf(opened.get()).nextStartedActivity.action)
        opened.pause().stop()
        game.pause().stop()
        // The transaction id comes from the intent extra, so beforeReturn can change the trade
        // while the app is in the background.
        beforeReturn(intent.getStringExtra(GenericPayment.ARG_TRANSACTION_KEY)!!)
        opened.restart().resume()
        // The clock is advanced 1.1 s because waitFor's idle() would never run a delayed task.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        return intent
    }

    @Test
    fun unknownMethodPaysThroughGenericProviderAndUnpaidTradeFails() {
        TapTapPayment.pay(
            TapTapPayInfoBean(game.get(), null, "order-1", method = "mystery_pay", price = price),
            listener,
        )
        val intent = payOnWebPage()
        assertEquals(GenericActivity::class.java.name, intent.component?.className)
        assertEquals("mystery_pay", intent.getStringExtra("method"))
        // The default passed is true, so this asserts an explicit false.
        assertFalse(intent.getBooleanExtra("needAuthCode", true))

        waitFor { listener.done }
        assertEquals(listOf("created", "process", "failure"), listener.events)
        assertEquals(ErrorCode.PAYMENT_FAILED, listener.error?.code)
        assertTrue(listener.error?.message!!.contains("Confirm Transaction processing"))
        // The unpaid trade fails locally but is left PROCESSING on the backend.
        assertEquals(PaymentBackend.PROCESSING, backend.trade(listener.transaction!!.transactionId)?.status)
    }

    @Test
    fun tradeMarkedPaidEndsInSuccess() {
        val trade = backend.createTrade(buildJsonObject {
            put("reference_order_id", "order-2")
            put("price", buildJsonObject { put("amount", 60000); put("currency", "CNY") })
        })
        TapTapPayment.pay(
            game.get(),
            TapTapQueryInfoRequestBean(trade.transactionId, "mystery_pay", PaymentMethodBean.Type.CHECKOUT_PAYMENT, null, null),
            listener,
        )
        payOnWebPage { backend.markPaid(it) }

        waitFor { listener.done }
        assertEquals(listOf("process", "success"), listener.events)
        assertEquals(TapTapTransaction.TransactionState.SUCCESS, listener.transaction?.status)
        assertEquals("order-2", listener.transaction?.referenceOrderId)
    }

    @Test
    fun failedSignInReachesTheListener() {
        System.clearProperty(TapTapLogin.ACCOUNT_PROPERTY)
        // TapTapLogin caches openId in a static field, so it is cleared as well as the property.
        TapTapLogin::class.java.getDeclaredField("openId").apply { isAccessible = true }.set(null, null)
        TapTapPayment.pay(TapTapPayInfoBean(game.get(), null, "order-4", method = "web_pay", price = price), listener)

        // The failure is asserted with no looper idling at all, so it is reported without any
        // waiting.
        assertEquals(listOf("failure"), listener.events)
        assertEquals(ErrorCode.NOT_LOGIN, listener.error?.code)
    }

    @Test
    fun methodWhoseProviderIsMissingIsNotSupported() {
        TapTapPayment.pay(TapTapPayInfoBean(game.get(), null, "order-3", method = "paypal", price = price), listener)

        waitFor { listener.done }
        assertEquals(listOf("failure"), listener.events)
        assertEquals(ErrorCode.NOT_SUPPORT_PAYMENT, listener.error?.code)
        // NOT_SUPPORT_PAYMENT comes with no activity started from the game.
        assertNull(shadowOf(game.get()).nextStartedActivity)
    }

    @Test
    fun methodMapComesFromCacheElseDefaults() {
        System.clearProperty(TapHttp.BASE_URL_PROPERTY)
        // The card provider below is the one that the cached and default maps resolve methods to.
        TapTapPayment.registerPayment(CardPayment())
        val prefs = app.getSharedPreferences("tap_payment", Context.MODE_PRIVATE)

        // The cached JSON maps cached_pay to the stripe provider; CACHED_PAY passing shows that
        // the lookup ignores case.
        prefs.edit().putString(PaymentManager.METHOD_TO_PROVIDER_KEY, """{"cached_pay":{"provider":"stripe"}}""").commit()
        PaymentManager.init(app)
        assertTrue(TapTapPayment.isPaymentMethodSupported("CACHED_PAY"))
        // With a cache present, stripe_card is not supported, so the cache takes the place of the
        // defaults.
        assertFalse(TapTapPayment.isPaymentMethodSupported("stripe_card"))

        // An empty or malformed cache is dropped, and the defaults then apply.
        for (cached in listOf("", "{not json")) {
            prefs.edit().putString(PaymentManager.METHOD_TO_PROVIDER_KEY, cached).commit()
            PaymentManager.init(app)
            assertFalse(TapTapPayment.isPaymentMethodSupported("cached_pay"))
            // Only UNSUPPORTED counts as not supported: a card app that is missing still does.
            assertTrue(TapTapPayment.isPaymentMethodSupported("stripe_card"))
            assertFalse(TapTapPayment.isPaymentMethodSupported("stripe"))
        }
    }

    /** A card provider: "stripe" itself is unsupported, other methods need an app not installed. */
    private class CardPayment : IPayment {
        override val provider = "stripe"

        override fun register(activity: Activity) {}

        override suspend fun getTradeCreationParams() = TradeCreationParams(null, null)

        override suspend fun processPayment(
            transaction: TapTapTransaction,
            processPaymentParams: ProcessPaymentParamsBean,
        ) = Result.success(transaction)

        /**
         * Only the method stripe is UNSUPPORTED; every other method reports APP_NOT_INSTALLED.
         */
        override fun checkPaymentMethodAvailability(method: String) = PaymentMethodAvailability.Unavailable(
            if (method == "stripe") PaymentMethodAvailability.Reason.UNSUPPORTED
            else PaymentMethodAvailability.Reason.APP_NOT_INSTALLED
        )
    }
}
