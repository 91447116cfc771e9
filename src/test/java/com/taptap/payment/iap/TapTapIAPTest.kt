/*
 * Exercises the in-app purchase client under Robolectric against the payment backend that
 * startPayment launches. It covers product queries, the billing flow through the checkout page,
 * listing and finishing unfinished purchases, and the mapping of server errors to codes. Each
 * callback-based call is wrapped by a helper whose listener stores an Answer; waitFor then
 * receives that captured answer, which stays null until the listener fires, so tests read results
 * in order. buy chains a product query, launchBillingFlow and the captured PaymentActivity. It
 * returns the purchase answer as a lambda, because that answer only arrives after the test acts on
 * the page.
 */
package com.taptap.payment.iap

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import backend.PaymentBackend
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.core.payments.GenericActivity
import com.taptap.payment.core.startPayment
import com.taptap.payment.core.waitFor
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.FinishPurchaseParams
import com.taptap.payment.iap.api.FinishPurchaseResponseListener
import com.taptap.payment.iap.api.ProductDetailsResponseListener
import com.taptap.payment.iap.api.PurchasesResponseListener
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.api.TapTapIAP
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.iap.impl.TapTapIAPImpl
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapLogin
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

/**
 * Every test runs with a fixed 360 by 800 dp screen configuration, so the checkout page lays out
 * the same way each time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class TapTapIAPTest {
    /**
     * Reassigned in setUp for each test and stopped last in tearDown, after every activity is
     * gone.
     */
    private lateinit var backend: PaymentBackend
    private lateinit var game: ActivityController<Activity>
    /**
     * JUnit makes a new test instance per method, so each test gets its own client.
     */
    private val iap = TapTapIAP.newBuilder().build()
    /**
     * Every activity launched through start is added here, so tearDown can take each through
     * pause, stop and destroy.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        // Only the backend half of the pair is kept; the application is not needed here.
        backend = startPayment().first
        System.setProperty(TapTapLogin.ACCOUNT_PROPERTY, "player-1")
        game = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun tearDown() {
        // Pages started by the test are torn down before the game activity they were launched
        // from, and the backend stops only after both.
        controllers.forEach { it.pause().stop().destroy() }
        game.destroy()
        backend.stop()
    }

    /**
     * Pairs a listener's result code with its payload, so one nullable reference tells whether the
     * callback has run.
     */
    private class Answer<T>(val result: TapPaymentResult, val value: T)

    /**
     * Builds one "inapp" product entry per id, in the given order; with no ids the list is empty,
     * which the empty-ids test expects to come back as ERROR. The answer's pair holds the found
     * details first and the unavailable ids second.
     */
    private fun queryProducts(vararg ids: String): Answer<Pair<List<ProductDetails>?, List<String>?>> {
        var answer: Answer<Pair<List<ProductDetails>?, List<String>?>>? = null
        val params = QueryProductDetailsParams.newBuilder().setProductList(ids.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType("inapp").build()
        }).build()
        iap.queryProductDetailsAsync(params, object : ProductDetailsResponseListener {
            override fun onProductDetailsResponse(
                result: TapPaymentResult, productDetails: List<ProductDetails>?, unavailableProductIds: List<String>?
            ) {
                answer = Answer(result, productDetails to unavailableProductIds)
            }
        })
        /**
         * The captured answer stays null until onProductDetailsResponse runs, so waitFor gets a
         * value only after the backend has replied.
         */
        return waitFor { answer }
    }

    private fun queryUnfinished(): Answer<List<Purchase>?> {
        var answer: Answer<List<Purchase>?>? = null
        iap.queryUnfinishedPurchaseAsync(object : PurchasesResponseListener {
            override fun onQueryPurchasesResponse(result: TapPaymentResult, purchases: List<Purchase>?) {
                answer = Answer(result, purchases)
            }
        })
        return waitFor { answer }
    }

    /**
     * Uses a fresh TapTapIAPImpl instead of the shared client, and passes id and token through
     * unchanged, so null or empty values reach the finish call as given.
     */
    private fun finish(id: String?, token: String?): Answer<Purchase?> {
        var answer: Answer<Purchase?>? = null
        TapTapIAPImpl().finishPurchaseAsync(FinishPurchaseParams(id, token), object : FinishPurchaseResponseListener {
            override fun onFinishPurchaseResponse(result: TapPaymentResult, purchase: Purchase?) {
                answer = Answer(result, purchase)
            }
        })
        return waitFor { answer }
    }

    /**
     * Success is ignored and a failure is rethrown, so a failed login ends the test at once; the
     * tests that create orders directly on the backend call this first.
     */
    private fun signIn() = TapTapLogin.login(game.get(), object : TapTapCallback<String> {
        override fun onSuccess(result: String) {}
        override fun onFail(exception: TapTapException) = throw exception
    })

    /** An order the signed-in player placed, as the backend holds it. */
    private fun placeOrder(productId: String): JsonObject =
        backend.routes.getValue("POST /order/v2/create")(
            PaymentBackend.Call(emptyMap(), buildJsonObject { put("goods_open_id", productId) }, "player-1")
        ).jsonObject

    /**
     * Details may be null here, which the developer-error test relies on. The account id
     * "account-1" is what the first test later finds in the trade's extra field.
     */
    private fun billingFlow(details: ProductDetails?) = BillingFlowParams.newBuilder()
        .setProductDetailsParams(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())
        .setObfuscatedAccountId("account-1")
        .build()

    /**
     * setup drives the activity to the resumed state, and the controller is recorded so tearDown
     * destroys it.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent) =
        Robolectric.buildActivity(type, intent).setup().also { controllers += it }

    /** Buys crystal_098 as the game does; answers the checkout page, its params and the result. */
    private fun buy(): Triple<PaymentActivity, TapTapCheckOutParams, () -> Answer<Purchase?>?> {
        var answer: Answer<Purchase?>? = null
        // single() and the non-null assertion fail the test unless the backend returns exactly one
        // product for crystal_098.
        val details = queryProducts("crystal_098").value.first!!.single()
        // launchBillingFlow answers at once with a launch result; the purchase itself is delivered
        // later to this lambda.
        val launched = iap.launchBillingFlow(game.get(), billingFlow(details)) { result, purchase ->
            answer = Answer(result, purchase)
        }
        assertEquals(TapPaymentResponseCode.OK, launched.responseCode)
        // Robolectric does not start requested activities, so the intent the game asked for is
        // taken from its shadow and the page is built from it by hand.
        val intent = waitFor { shadowOf(game.get()).nextStartedActivity }
        val page = start(PaymentActivity::class.java, intent).get()
        // Waits until the payment list has laid out five rows; the first test clicks the row at
        // position 4, the last of them.
        waitFor { page.findViewById<RecyclerView>(R.id.payment_details).takeIf { it.childCount == 5 } }
        // The checkout_params extra carries the orderId and uniqKey that the tests use to look up
        // the order and its trade on the backend.
        return Triple(page, intent.getParcelableExtra("checkout_params")!!, { answer })
    }

    @Test
    fun purchaseThroughCheckoutOfAnOrderMarkedPaidGivesOkWithThePurchase() {
        val (page, params, answer) = buy()
        // Web pay: its page opens, the player leaves and comes back after paying
        page.findViewById<RecyclerView>(R.id.payment_details).findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        page.findViewById<View>(R.id.pay).performClick()
        // Pay opens a GenericActivity from the checkout page; building it through start lets
        // tearDown destroy it as well.
        val web = start(GenericActivity::class.java, waitFor { shadowOf(page).nextStartedActivity })
        // Every page and the game are stopped before the trade is marked paid, so the payment
        // happens while the app is in the background.
        controllers.forEach { it.pause().stop() }
        game.pause().stop()
        backend.markPaid(params.uniqKey)
        // The web page comes back first, then each other page in the order it was started.
        web.restart().resume()
        controllers.filter { it !== web }.forEach { it.restart().resume() }

        // Each poll advances the main looper by 20 ms, so delayed work posted on return can run
        // before the answer is checked again.
        val bought = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); answer() }
        assertEquals(TapPaymentResult(TapPaymentResponseCode.OK), bought.result)
        val purchase = bought.value!!
        assertEquals(params.orderId, purchase.orderId)
        assertEquals("crystal_098", purchase.productId)
        assertEquals(Purchase.PURCHASED, purchase.purchaseState)
        assertNotNull(purchase.purchaseToken)
        // The order carries the game's account id to its trade
        assertEquals("account-1", backend.trade(params.uniqKey)!!.extra)
    }

    @Test
    fun userCancelInCheckoutClosesTheOrder() {
        val (page, params, answer) = buy()
        // A click on the page's root view is the gesture this test uses to cancel the checkout.
        page.findViewById<View>(R.id.root).performClick()

        // The cancel reaches the game's listener as USER_CANCELED.
        assertEquals(TapPaymentResponseCode.USER_CANCELED, waitFor { answer() }.result.responseCode)
        // Closing the order happens after the cancel answer; takeIf turns false into null so
        // waitFor keeps waiting until the backend shows the order closed.
        waitFor { backend.order(params.orderId)!!.closed.takeIf { it } }
        assertEquals(PaymentBackend.CANCELED, backend.trade(params.uniqKey)!!.status)
        assertTrue(queryUnfinished().value!!.none { it.orderId == params.orderId })
    }

    @Test
    fun productDetailsForKnownIdsAndUnknownIdsListedUnavailable() {
        // crystal_000 is not sold by the backend. Known ids come back as details in request order
        // and unknown ids in the unavailable list.
        val answer = queryProducts("crystal_030", "crystal_1960", "crystal_000")
        assertEquals(TapPaymentResponseCode.OK, answer.result.responseCode)
        val (details, unavailable) = answer.value
        assertEquals(listOf("crystal_030", "crystal_1960"), details!!.map { it.productId })
        assertEquals("30 Crystals", details[0].name)
        assertEquals(listOf("crystal_000"), unavailable)
    }

    @Test
    fun emptyIdsGiveErrorAndMoreThanAHundredIdsGoInBatches() {
        // No ids at all is answered with ERROR.
        assertEquals(TapPaymentResponseCode.ERROR, queryProducts().result.responseCode)

        val batches = mutableListOf<Int>()
        // The products route is wrapped to record how many ids each request carried, then the real
        // handler answers it. The list is updated under a lock so counts stay correct if batch
        // requests are served at the same time.
        val products = backend.routes.getValue("GET /iap/v1/products")
        backend.routes["GET /iap/v1/products"] = { call ->
            synchronized(batches) { batches += call.string("product_ids")!!.split(',').size }
            products(call)
        }
        // 250 ids in all: 248 unknown ones followed by two known ones. Batches of at most 100 give
        // 100, 100 and 50, and sorting removes any dependence on the order in which batches
        // arrive.
        val ids = (1..248).map { "missing_$it" } + "crystal_030" + "crystal_098"
        val answer = queryProducts(*ids.toTypedArray())
        assertEquals(listOf(50, 100, 100), batches.sorted())
        assertEquals(listOf("crystal_030", "crystal_098"), answer.value.first!!.map { it.productId })
        // The 248 unknown ids come back in request order across all batches, and the two known ids
        // are left out.
        assertEquals(ids.take(248), answer.value.second)
    }

    @Test
    fun launchWithoutActivityOrProductIsDeveloperError() {
        // Details with only an id and a name are enough to launch, so the checks below fail only
        // on the null activity and the null product.
        val details = ProductDetails("crystal_030", "30 Crystals", null, null)
        assertEquals(
            TapPaymentResponseCode.DEVELOPER_ERROR,
            iap.launchBillingFlow(null, billingFlow(details)) { _, _ -> }.responseCode
        )
        assertEquals(
            TapPaymentResponseCode.DEVELOPER_ERROR,
            iap.launchBillingFlow(game.get(), billingFlow(null)) { _, _ -> }.responseCode
        )
    }

    @Test
    fun serverErrorBodyIsMappedToItsResponseCode() {
        // The backend does not sell this product: its business error names the wrong parameters
        var answer: Answer<Purchase?>? = null
        // Launching still answers OK, because the business error comes back later from the order
        // request and reaches the callback.
        val launched = iap.launchBillingFlow(game.get(), billingFlow(ProductDetails("crystal_000", null, null, null))) { result, purchase ->
            answer = Answer(result, purchase)
        }
        assertEquals(TapPaymentResponseCode.OK, launched.responseCode)
        val failed = waitFor { answer }
        // The backend's error body becomes ILLEGAL_ARGUMENT, with the server's message kept as the
        // result text.
        assertEquals(TapPaymentResult(TapPaymentResponseCode.ILLEGAL_ARGUMENT, "No product crystal_000"), failed.result)
        assertNull(failed.value)

        // Calls the error mapping directly with an error string, an optional numeric code and the
        // message "m", then reads the code from the PaymentException it returns.
        fun code(error: String?, code: Int? = null) =
            (IAPNet.handleFailedResult(TapHttpResponseError(error, code, "m")) as PaymentException).code
        assertEquals(ErrorCode.NOT_LOGIN, code("access_denied"))
        assertEquals(ErrorCode.TIME_NOT_SYNC, code("invalid_time"))
        // business_code_error with code 1 maps to NETWORK_ERROR.
        assertEquals(ErrorCode.NETWORK_ERROR, code("business_code_error", 1))
        // An error with no string, and no error object at all, both map to INTERNAL_SERVER_ERROR.
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, code(null))
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, (IAPNet.handleFailedResult(null) as PaymentException).code)
    }

    @Test
    fun unpaidOrderIsRetriedWhileNotApprovedThenFails() {
        signIn()
        // The order is created on the backend and never marked paid.
        val orderId = placeOrder("crystal_098").getValue("id").jsonPrimitive.content
        var lookups = 0
        val detail = backend.routes.getValue("GET /order/v1/detail")
        // Counts every order detail request before it is passed on to the real handler.
        backend.routes["GET /order/v1/detail"] = { call -> lookups++; detail(call) }
        var answer: Answer<Purchase?>? = null
        // The checkout reported success, but the order was never paid
        TapTapIAPImpl().handleResult(TapPaymentResult(TapPaymentResponseCode.OK), orderId) { result, purchase ->
            answer = Answer(result, purchase)
        }
        val failed = waitFor { answer }
        // The message must match exactly, including its trailing space.
        assertEquals(TapPaymentResult(TapPaymentResponseCode.ERROR, "Confirm Purchase didn't Pay "), failed.result)
        // The unpaid order is looked up exactly four times before handleResult gives up with
        // ERROR.
        assertEquals(4, lookups)
    }

    @Test
    fun unfinishedPurchasesListedAndFinishedByIdAndToken() {
        signIn()
        // One order is marked paid through its transaction_id; the other stays unpaid.
        val paid = placeOrder("crystal_030")
        val pending = placeOrder("crystal_098")
        backend.markPaid(paid.getValue("transaction_id").jsonPrimitive.content)
        val paidId = paid.getValue("id").jsonPrimitive.content

        val listed = queryUnfinished()
        assertEquals(TapPaymentResponseCode.OK, listed.result.responseCode)
        val purchases = listed.value!!.associateBy { it.orderId }
        assertEquals(Purchase.PURCHASED, purchases.getValue(paidId).purchaseState)
        val pendingId = pending.getValue("id").jsonPrimitive.content
        assertEquals(Purchase.PENDING, purchases.getValue(pendingId).purchaseState)
        // An unpaid order is listed as PENDING with no purchase token.
        assertNull(purchases.getValue(pendingId).purchaseToken)

        // An empty token, a null id and a wrong token are each refused with ERROR before the valid
        // finish below.
        assertEquals(TapPaymentResponseCode.ERROR, finish(paidId, "").result.responseCode)
        assertEquals(TapPaymentResponseCode.ERROR, finish(null, "token").result.responseCode)
        assertEquals(TapPaymentResponseCode.ERROR, finish(paidId, "wrong-token").result.responseCode)
        // The token comes from the listing, so only a purchase that was listed as PURCHASED can be
        // finished here.
        val finished = finish(paidId, purchases.getValue(paidId).purchaseToken)
        assertEquals(TapPaymentResponseCode.OK, finished.result.responseCode)
        assertEquals("crystal_030", finished.value!!.productId)
        // After finishing, only the pending order is still listed as unfinished.
        assertEquals(listOf(pendingId), queryUnfinished().value!!.map { it.orderId })
    }
}
