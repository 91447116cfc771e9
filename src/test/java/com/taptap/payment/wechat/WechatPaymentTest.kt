/*
 * Tests the WeChat app payment method under Robolectric: its availability checks, the pay flow
 * through WechatPayActivity, the matching of pay responses to the request, and the rejection of
 * bad provider params from the checkout create route. setUp starts the payment backend, keeps its
 * application, sets the signed-in account, builds a game activity and saves the global WeChat
 * result callback. tearDown puts that callback back and stops the backend, so a test may replace
 * the callback freely. pay starts a payment for "order-1" with method wechat_pay_app and the fixed
 * price, and returns a RecordingListener whose events, done flag and error the tests inspect.
 */
package com.taptap.payment.wechat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Process
import backend.PaymentBackend
import com.taptap.payment.core.RecordingListener
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.api.pay
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.core.startPayment
import com.taptap.payment.core.waitFor
import com.taptap.payment.protocol.bean.PaymentMethodAvailability.Available
import com.taptap.payment.protocol.bean.PaymentMethodAvailability.Reason
import com.taptap.payment.protocol.bean.PaymentMethodAvailability.Unavailable
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.login.TapTapLogin
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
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

@RunWith(RobolectricTestRunner::class)
class WechatPaymentTest {
    private lateinit var backend: PaymentBackend
    private lateinit var app: Application
    private lateinit var game: Activity
    /**
     * The callback held before the test, so tearDown can restore it even if a test replaced it.
     */
    private var previous: WechatResultInternalCallback? = null
    /**
     * A fixed CNY price sent with every payment this file starts.
     */
    private val price = TapTapPriceBean(formatPrice = "¥6.00", currency = "CNY", amount = 60000)

    @Before
    fun setUp() {
        startPayment().let { (b, a) -> backend = b; app = a }
        System.setProperty(TapTapLogin.ACCOUNT_PROPERTY, "player-1")
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        previous = getWechatResultCallback()
    }

    @After
    fun tearDown() {
        setWechatResultCallback(previous)
        backend.stop()
    }

    /** Installs a WeChat app signed as the WeChat SDK expects. */
    private fun installWechat() {
        // Registers the package only in Robolectric's package manager; until this is called the
        // WeChat app counts as absent, which the first availability check and the not-installed
        // test rely on.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(WECHAT_SIGNATURE))
        })
    }

    /**
     * Returns the listener straight away; the payment then runs on its own, and tests wait on
     * listener.done.
     */
    private fun pay(): RecordingListener = RecordingListener().also {
        TapTapPayment.pay(TapTapPayInfoBean(game, null, "order-1", method = "wechat_pay_app", price = price), it)
    }

    @Test
    fun availabilityFollowsSandboxAndInstallation() {
        // Before the install, the method is reported as APP_NOT_INSTALLED.
        assertEquals(Unavailable(Reason.APP_NOT_INSTALLED), PaymentManager.checkPaymentMethodAvailability("wechat_pay_app"))
        installWechat()
        // PaymentManager matches the method name regardless of case.
        assertEquals(Available, PaymentManager.checkPaymentMethodAvailability("WECHAT_PAY_APP"))
        // The h5 method is asked of WechatPayment directly, which reports it as unsupported.
        assertEquals(Unavailable(Reason.UNSUPPORTED), WechatPayment().checkPaymentMethodAvailability("wechat_pay_h5"))
        // Once the application's uid differs from the running process's uid, the check reports
        // SANDBOX_NOT_SUPPORTED even with the app installed.
        app.applicationInfo.uid = Process.myUid() + 1
        assertEquals(Unavailable(Reason.SANDBOX_NOT_SUPPORTED), PaymentManager.checkPaymentMethodAvailability("wechat_pay_app"))
    }

    @Test
    fun paymentWithoutWechatEndsNotInstalled() {
        val listener = pay()
        // The payment first opens WechatPayActivity from the game activity.
        val intent = waitFor { shadowOf(game).nextStartedActivity }
        assertEquals(WechatPayActivity::class.java.name, intent.component?.className)
        val transactionId = intent.getStringExtra(WechatPayment.ARG_TRANSACTION_KEY)
        // The prepay id in the intent is "prepay_" followed by the transaction id the backend
        // issued.
        assertEquals("prepay_$transactionId", intent.getStringExtra(WechatPayment.WECHAT_PREPAY_ID))
        val page = Robolectric.buildActivity(WechatPayActivity::class.java, intent).setup()

        // The listener saw created, then process, then failure; the page finished itself once the
        // app was found missing.
        waitFor { listener.done }
        assertTrue(page.get().isFinishing)
        page.destroy()
        assertEquals(listOf("created", "process", "failure"), listener.events)
        assertEquals(ErrorCode.PAYMENT_WECHAT_NOT_INSTALLED, listener.error?.code)
    }

    @Test
    fun payResponseIsMatchedToTheRequest() {
        installWechat()
        val results = mutableListOf<Throwable?>()
        // Replaces the global result callback so each response's error can be collected; tearDown
        // restores the previous one.
        setWechatResultCallback(object : WechatResultInternalCallback {
            override fun onResult(error: Throwable?) {
                results += error
            }
        })
        // Opens a page for app id wx_app and prepay p1, delivers the response through
        // WechatHandler, and reports whether the page finished before destroying it.
        fun respond(resp: PayResp): Boolean {
            val intent = Intent(app, WechatPayActivity::class.java)
                .putExtra(WechatPayment.WECHAT_APP_ID, "wx_app").putExtra(WechatPayment.WECHAT_PREPAY_ID, "p1")
            val page = Robolectric.buildActivity(WechatPayActivity::class.java, intent).setup()
            WechatHandler.sendPayResult(resp)
            val finishing = page.get().isFinishing
            page.destroy()
            return finishing
        }
        // A response defaults to success with the extension tag the page expects; errStr is "wx
        // says " followed by the code.
        fun resp(prepay: String, code: Int = BaseResp.ErrCode.ERR_OK, ext: String? = "taptap_payment_wechat_pay_ext_data") =
            PayResp().apply { prepayId = prepay; errCode = code; errStr = "wx says $code"; extData = ext }

        // A successful response for the matching prepay id reports no error.
        assertTrue(respond(resp("p1")))
        assertNull(results.removeAt(0))
        // A response for another prepay id still closes the page but reports PAYMENT_FAILED.
        assertTrue(respond(resp("p2")))
        assertEquals(ErrorCode.PAYMENT_FAILED, (results.removeAt(0) as PaymentException).code)
        // A user cancel reports the response's errStr as the exception message; the code is -2
        // here.
        assertTrue(respond(resp("p1", BaseResp.ErrCode.ERR_USER_CANCEL)))
        assertEquals("wx says -2", (results.removeAt(0) as PaymentException).message)
        // Without the extension tag the response is ignored: the page stays open and the callback
        // is never called.
        assertFalse(respond(resp("p1", ext = null)))
        assertTrue(results.isEmpty())
    }

    @Test
    fun missingOrUndecodableProviderParamsFailBeforeAnyActivity() {
        val create = backend.routes.getValue("POST /checkout/v1/create")
        // Two bad cases: provider_params removed from the create answer, or replaced by a string.
        for (params in listOf<JsonElement?>(null, JsonPrimitive("not an object"))) {
            // Wraps the create route to drop provider_params from the real answer and put the
            // given value back only when it is not null.
            backend.routes["POST /checkout/v1/create"] = { call ->
                val answer = create(call).jsonObject - "provider_params"
                JsonObject(params?.let { answer + ("provider_params" to it) } ?: answer)
            }
            val listener = pay()
            waitFor { listener.done }
            assertEquals(ErrorCode.PAYMENT_PARAMS_ERROR, listener.error?.code)
            // The payment fails with PAYMENT_PARAMS_ERROR before any activity is started from the
            // game.
            assertNull(shadowOf(game).nextStartedActivity)
        }
    }

    private companion object {
        /** WeChat's signing certificate, which the WeChat SDK checks an installed app against. */
        const val WECHAT_SIGNATURE =
            "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302" +
            "383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355" +
            "040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564" +
            "313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f" +
            "706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a17" +
            "0d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f" +
            "6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f" +
            "6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e742047" +
            "75616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e06035504" +
            "03130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb13" +
            "23670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859" +
            "e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c37355" +
            "0ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c" +
            "8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad" +
            "341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93e" +
            "ce5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
    }
}
