/*
 * Adds a pay entry point to TapTapPayment that requires a logged-in user before paying. Without a
 * login it starts the login flow with the caller's activity and continues only if login succeeds;
 * with a login it goes straight on. Either way the payment runs in paymentScope on the IO
 * dispatcher, refreshing the config before calling PaymentManager.pay.
 */
package com.taptap.payment.core.api

import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun TapTapPayment.pay(payInfo: TapTapPayInfoBean, listener: TapTapPaymentListener) {
    if (TapPaymentLoginUtils.hasLogin().not()) {
        //账号相关
        TapPaymentLoginUtils.login(
            payInfo.activity,
            object : TapTapCallback<String> {
                override fun onSuccess(result: String) {
                    paymentScope.launch(Dispatchers.IO) {
                        PaymentManager.refreshConfig()
                        PaymentManager.pay(payInfo, listener)
                    }
                }

                override fun onFail(exception: TapTapException) {
                    exception.printStackTrace()
                    // Login errors reach the listener as NOT_LOGIN with a null first argument, and
                    // a fixed text stands in when the exception has no message.
                    listener.onFailure(
                        null,
                        PaymentException(ErrorCode.NOT_LOGIN, exception.message ?: "User login error")
                    )
                }

                override fun onCancel() {
                    // A cancelled login is reported as a payment cancel, so no payment is
                    // attempted.
                    listener.onFailure(null, PaymentException(ErrorCode.PAYMENT_CANCEL, "User login cancel"))
                }
            }
        )
    } else {
        paymentScope.launch(Dispatchers.IO) {
            PaymentManager.refreshConfig()
            PaymentManager.pay(payInfo, listener)
        }
    }
}
