/*
 * Holds process-wide state for the payment core. A one-time init stores a weak context and the
 * client id, then initializes the coroutine scope, tracking and TapTapPayment in that order. The
 * other members read from the stored context, build content provider URIs from its package name
 * and cache an integer api level read from the payment provider. When the context is gone or data
 * is missing they fall back to "unknown" or 0.
 */
package com.taptap.payment.core.initializer

import android.content.Context
import android.net.Uri
import android.os.Process
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.utils.PaymentCoroutineScope
import com.taptap.payment.protocol.track.PaymentTrackManager
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import java.lang.ref.WeakReference

object TapPaymentCoreStarter {
    const val TAG = "TapPaymentInternal"

    /**
     * Weakly held, so once the context is collected currentContext and the helpers below see null.
     */
    var context: WeakReference<Context> = WeakReference(null)

    val currentContext: Context?
        get() = context.get()

    private var clientId = ""

    @Volatile
    private var hasInit = false

    fun hasInit() = hasInit

    fun init(context: Context, clientId: String,paymentNetExternal:IPaymentNetExternal,openlog: ITapOpenlog) {
        // Later calls are logged and ignored, so the first caller's context and client id stay in
        // effect.
        if (hasInit) {
            TapLogger.logd(TAG,"$TAG has been inited")
            return
        }
        hasInit = true
        this.context = WeakReference(context)
        this.clientId = clientId
        PaymentCoroutineScope.init()
        PaymentTrackManager.init(openlog)
        TapTapPayment.init(context,paymentNetExternal)
    }

    /**
     * Built once on first access and cached; if the context was null at that moment the host part
     * contains "null" and keeps it.
     */
    private val TAP_SDK_CONFIG_PROVIDER_URI: Uri by lazy(LazyThreadSafetyMode.NONE) {
        Uri.parse("content://${context.get()?.packageName}.tap_config.provider")
    }

    internal val PAYMENT_PROVIDER_URI: Uri by lazy(LazyThreadSafetyMode.NONE) {
        Uri.parse("content://${context.get()?.packageName}.tap_payment.provider")
    }

    fun getDeviceID(): String {
        return context.get()?.let {
            TapIdentifierUtil.getDeviceId(it) ?: "unknown"
        } ?: "unknown"
    }

    fun getPackageName(): String {
        return currentContext?.packageName ?: "unknown"
    }

    /**
     * Queried once and cached; a null context leaves the cursor null, which logs and yields 0.
     */
    val api: Int by lazy {
        context.get()?.contentResolver?.query(
            PAYMENT_PROVIDER_URI.buildUpon().appendPath("api").build(),
            null, null, null, null
        ).use { cursor ->
            if (cursor == null) {
                TapLogger.loge(TAG, "api cursor is null")
                return@use 0
            }
            // Only the first row is read, and a missing "data" column also gives 0.
            if (cursor.moveToFirst()) {
                val dataIndex = cursor.getColumnIndex("data")
                if (dataIndex >= 0) {
                    cursor.getInt(dataIndex)
                } else {
                    0
                }
            } else {
                TapLogger.logd(TAG,"pid:${Process.myPid()}:Get api No Records Found")
                0
            }
        }
    }
}
