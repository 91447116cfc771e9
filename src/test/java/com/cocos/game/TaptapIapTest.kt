/*
 * Drives the game's TapTap in-app purchase path end to end under Robolectric against an in-process
 * payment backend. Before each test it starts the backend, points the HTTP base URL and login
 * account at it, wraps the unfinished-order route to count queries, captures script messages,
 * launches AppActivity and waits until one product detail per listed product has arrived. Tests
 * then click through the checkout UI or call backend routes directly, and assert on the messages
 * the game sends to the script. Teardown resets TaptapIap's shared state so no test sees another's
 * leftovers.
 */
package com.cocos.game

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import backend.PaymentBackend
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.core.payments.GenericActivity
import com.taptap.payment.core.waitFor
import com.taptap.payment.iap.initializers.TapIAPStarter
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.login.TapTapLogin
import java.time.Duration
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * A fixed screen size, so layout-dependent checks such as the checkout list's child count see the
 * same layout each run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class TaptapIapTest {
    private lateinit var backend: PaymentBackend
    private lateinit var app: ActivityController<AppActivity>
    private lateinit var script: ScriptMessages
    private val opened = mutableListOf<ActivityController<*>>()
    /**
     * Number of GET calls to the unfinished-order list since setup, counted by the wrapper
     * installed in startTheGame.
     */
    private var unfinishedQueries = 0

    @Before
    fun startTheGame() {
        backend = PaymentBackend.start()
        System.setProperty(TapHttp.BASE_URL_PROPERTY, backend.baseUrl)
        System.setProperty(TapTapLogin.ACCOUNT_PROPERTY, "player-1")
        // The backend's own handler is kept and wrapped, so each query is counted and then
        // answered exactly as before.
        val unfinished = backend.routes.getValue("GET /order/v1/unfinished-list")
        backend.routes["GET /order/v1/unfinished-list"] = { call -> unfinishedQueries++; unfinished(call) }
        script = ScriptMessages()
        app = Robolectric.buildActivity(AppActivity::class.java).setup()
        // Blocks until the product query has returned as many details as there are configured
        // products.
        waitFor { TaptapIap.productDetailsList.takeIf { it.size == TaptapIap.products.size } }
    }

    @After
    fun stop() {
        script.close()
        // Pages opened by tests are torn down first, then the game activity, then the backend.
        opened.forEach { it.pause().stop().destroy() }
        app.pause().stop().destroy()
        backend.stop()
        // These values live on TaptapIap rather than on the test instance, so without this reset
        // the next test would inherit notified order ids, retry counters and the resume flag.
        TaptapIap.notifiedPurchaseOrderIds.clear()
        TaptapIap.pendingPurchaseRetryCount = 0
        TaptapIap.pendingPurchaseRetryScheduled = false
        TaptapIap.shouldQueryUnfinishedPurchasesOnResume = false
        TaptapIap.lastQueryUnfinishedPurchasesTime = 0
    }

    /**
     * Waits for the intent that from asked to start, builds and sets up that activity from it, and
     * records it for teardown.
     */
    private fun <T : Activity> open(from: Activity, type: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(type, waitFor { shadowOf(from).nextStartedActivity }).setup().also { opened += it }

    /** Buys crystal_030 as the script does, up to the checkout page with its methods listed. */
    private fun buyUpToCheckout(): Pair<PaymentActivity, TapTapCheckOutParams> {
        TaptapIap.buy("crystal_030", "account-1")
        val checkout = open(app.get(), PaymentActivity::class.java)
        val page = checkout.get()
        // The checkout counts as ready once its method list shows five rows; row 4 is the web pay
        // row used in aPaidOrderIsNotifiedOnceAsBuySuccess.
        waitFor { page.findViewById<RecyclerView>(R.id.payment_details).takeIf { it.childCount == 5 } }
        // Also returns the params the page was started with, which carry the order id and the
        // unique key the backend is told to mark paid.
        return page to checkout.intent.getParcelableExtra("checkout_params")!!
    }

    /**
     * Creates an order for productId as player-1 straight through the backend's create route,
     * without the checkout UI; nothing marks it paid, so it stays pending.
     */
    private fun placePendingOrder(productId: String) =
        backend.routes.getValue("POST /order/v2/create")(
            PaymentBackend.Call(emptyMap(), buildJsonObject { put("goods_open_id", productId) }, "player-1")
        ).jsonObject

    @Test
    fun theStartSetsEveryPartGoingAndQueriesThePacks() {
        assertTrue(TapPaymentCoreStarter.hasInit())
        assertTrue(TapIAPStarter.hasInited())
        assertTrue(TapCheckoutStarter.hasInited())
        assertNotNull(QqShare.instance.mTencent)
        // Details must come back in the same order as the configured product list.
        assertEquals(TaptapIap.products, TaptapIap.productDetailsList.map { it.productId })
    }

    @Test
    fun emptyIdAndMissingInitFailAtOnce() {
        // An empty product id fails with its own buyFailed message; then tapTapIAP is cleared to
        // get the not-initialized message, and restored before asserting so teardown still has it.
        TaptapIap.buy("", "account-1")
        val iap = TaptapIap.tapTapIAP
        TaptapIap.tapTapIAP = null
        TaptapIap.buy("crystal_030", "account-1")
        TaptapIap.tapTapIAP = iap
        assertEquals(listOf("buyFailed productId is empty", "buyFailed TapTapIAP is not initialized"), script.get())
    }

    @Test
    fun leavingTheCheckoutUnpaidEndsInBuyFailedWithItsLogLines() {
        val (page, _) = buyUpToCheckout()
        // Clicking the page root leaves the checkout unpaid, as the expected buyFailed message
        // confirms.
        page.findViewById<View>(R.id.root).performClick()

        // Polls until a buyFailed arrives; because it must be the last message, both log lines
        // have already been sent by then.
        val messages = waitFor { script.get().takeIf { it.any { m -> m.startsWith("buyFailed") } } }
        assertEquals("buyFailed billing is canceled", messages.last())
        assertTrue(messages.any { it.startsWith("sendLog 收到用户购买回调") })
        assertTrue(messages.any { it.startsWith("sendLog 用户手动取消") })
    }

    @Test
    fun aPaidOrderIsNotifiedOnceAsBuySuccess() {
        val (page, params) = buyUpToCheckout()
        // Web pay: its page opens, the player pays there and comes back
        page.findViewById<RecyclerView>(R.id.payment_details).findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        page.findViewById<View>(R.id.pay).performClick()
        val web = open(page, GenericActivity::class.java)
        // The pages and the game are stopped while the backend marks the order paid, then
        // restarted with the web page first, as when the player switches away to pay and comes
        // back.
        opened.forEach { it.pause().stop() }
        app.pause().stop()
        backend.markPaid(params.uniqKey)
        web.restart().resume()
        opened.filter { it !== web }.forEach { it.restart().resume() }

        val success = waitFor {
            // Advances the main looper a little on each poll so delayed work posted on resume can
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            script.get().firstOrNull { it.startsWith("buySuccess ") }
        }
        val purchase = JSONObject(success.removePrefix("buySuccess "))
        assertEquals("crystal_030", purchase.getString("productId"))
        assertEquals(params.orderId, purchase.getString("orderId"))
        assertTrue(purchase.getString("token").isNotEmpty())

        // The same order again from the unfinished query is skipped
        TaptapIap.queryUnfinishedPurchases()
        // Waits for the line reporting the order as already notified; the count below then proves
        // no second buySuccess went out.
        waitFor { script.get().lastOrNull { it.startsWith("sendLog Tap订单已通知过") } }
        assertEquals(1, script.get().count { it.startsWith("buySuccess ") })
    }

    @Test
    fun aPendingOrderIsRecheckedAtMostTenTimes() {
        placePendingOrder("crystal_098")
        TaptapIap.queryUnfinishedPurchases()
        // Allows up to 60 seconds and advances the main looper 3 seconds per poll, so each
        // scheduled recheck comes due quickly.
        waitFor(60_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            script.get().lastOrNull { it == "sendLog Tap未完成订单仍在支付中，停止自动复查" }
        }
        // The first query plus one per recheck: with a maximum of N retries the route is hit 1 + N
        // times.
        assertEquals(1 + TaptapIap.QUERY_PENDING_PURCHASES_MAX_RETRY_COUNT, unfinishedQueries)
    }

    @Test
    fun resumeQueriesOnlyAfterALaunchedFlow() {
        // A resume with no purchase flow launched must not query unfinished orders.
        app.pause().resume()
        assertEquals(0, unfinishedQueries)

        TaptapIap.buy("crystal_030", "account-1")
        shadowOf(Looper.getMainLooper()).idle()
        // Two resumes after one buy must give exactly one query: one launched flow allows one
        // query, not one per resume.
        app.pause().resume()
        app.pause().resume()
        waitFor { unfinishedQueries.takeIf { it > 0 } }
        assertEquals(1, unfinishedQueries)
    }
}
