/*
 * Starts a checkout by launching the payment page for one set of order parameters. The Builder
 * returns null, after logging an error, when the checkout starter is not initialized or no
 * parameters were set; otherwise it wraps the parameters. Calling open records business and
 * technology start events for the order, registers the caller's listener as the checkout result
 * callback, and then starts PaymentActivity with the parameters in the Intent.
 */
package com.taptap.payment.checkout.api

import android.app.Activity
import android.content.Intent

import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.setTapCheckoutResultCallback
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class TapTapCheckOut private constructor(
    private val checkOutParams: TapTapCheckOutParams
) {

    fun open(activity: Activity, listener: TapCheckResultCallback) {
        CheckOutBusinessTrack.paymentStart(
            orderId = checkOutParams.orderId,
            businessType = checkOutParams.businessType
        )
        CheckOutTechnologyTrack.paymentStart(
            referenceOrderId = checkOutParams.orderId,
            businessType = checkOutParams.businessType
        )
        // The listener is registered before the page is started, so it is in place by the time the
        // page reports a result.
        setTapCheckoutResultCallback(
            OpenResultCallback(listener)
        )
        val intent = Intent(activity, PaymentActivity::class.java)
        // putExtra only accepts an object here if TapTapCheckOutParams is Parcelable or
        // Serializable.
        intent.putExtra("checkout_params", checkOutParams)
        // Launching on MainScope runs startActivity on the main thread. open returns before the
        // page starts.
        MainScope().launch {
            activity.startActivity(intent)
        }
    }

    class Builder {
        private var checkOutParams: TapTapCheckOutParams? = null
        fun params(checkOutParams: TapTapCheckOutParams): Builder {
            this.checkOutParams = checkOutParams
            return this
        }

        fun build(): TapTapCheckOut? {
            // The initialization check comes first, so an uninitialized SDK yields null even when
            // parameters were given.
            return when {
                !TapCheckoutStarter.hasInited() -> {
                    TapLogger.loge(
                        TAG,
                        "TapTapCheckOut not init",
                        TapSdkNotInitializedException("TapTapCheckOut not init")
                    )
                    null
                }

                checkOutParams == null -> {
                    TapLogger.loge(
                        TAG,
                        "checkOutParams is null",
                        IllegalArgumentException("checkOutParams is null")
                    )
                    null
                }

                else -> {
                    // The field is a var, so Kotlin cannot smart-cast it. The branch above has
                    // already handled null.
                    TapTapCheckOut(checkOutParams!!)
                }
            }
        }
    }

    companion object {
        private const val TAG = "TapTapCheckOut"
    }
}
