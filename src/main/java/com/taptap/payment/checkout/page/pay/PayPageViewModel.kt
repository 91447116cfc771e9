/*
 * Tracks one payment page's purchase through PurchaseStatusEnum states. pay starts a payment with
 * TapTapPayment only while the state is still Init, and turns the listener's callbacks into
 * states. confirm asks ConfirmPaymentManager whether a transaction was paid and turns its Result
 * into a success or error state. Each state change made here is stored in savePurchaseStatus and
 * emitted on purchaseStateChangeEvent for the page to collect. startCountDown separately flips
 * delayFinish after a delay, and Factory hands the checkout params to the constructor so their
 * merchantId and uniqKey reach the requests.
 */
package com.taptap.payment.checkout.page.pay

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.ConfirmPaymentManager
import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.OtherException
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class PayPageViewModel constructor(private val checkOutParams: TapTapCheckOutParams?) :
    ViewModel() {

    private val confirmPaymentManager = ConfirmPaymentManager()

    private var confirmJob: Job? = null

    /**
     * Only Init lets pay go ahead, so any stored state, including an error, makes later pay calls
     * return at once; nothing here sets it back to Init.
     */
    var savePurchaseStatus: PurchaseStatusEnum = PurchaseStatusEnum.Init

    /**
     * Starts false and becomes true once a startCountDown delay ends; nothing here sets it back to
     * false.
     */
    var delayFinish = MutableStateFlow(false)

    /**
     * There is no replay, so a state emitted while nothing collects is not kept. tryEmit never
     * suspends, and with one extra slot and DROP_OLDEST a newer pending state pushes out an older
     * one, so a slow collector sees the latest state.
     */
    var purchaseStateChangeEvent =
        MutableSharedFlow<PurchaseStatusEnum>(
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

    /**
     * Any failure that is not a PaymentException is reported as NETWORK_ERROR with the throwable's
     * message, or an empty message when it has none.
     */
    private fun handleFailedStatus(e: Throwable, paymentMethodBean: PaymentMethodBean) {
        val exception = if (e is PaymentException) {
            e
        } else {
            OtherException(code = ErrorCode.NETWORK_ERROR, msg = e.message ?: "")
        }
        val purchaseError =
            PurchaseStatusEnum.PurchaseError(exception, paymentMethodBean = paymentMethodBean)
        savePurchaseStatus = purchaseError
        purchaseStateChangeEvent.tryEmit(purchaseError)
    }

    private fun handleSucceedStatus(
        transaction: TapTapTransaction,
        paymentMethodBean: PaymentMethodBean
    ) {
        val purchaseSucceed =
            PurchaseStatusEnum.PurchaseSucceed(transaction, paymentMethodBean = paymentMethodBean)
        savePurchaseStatus = purchaseSucceed
        purchaseStateChangeEvent.tryEmit(purchaseSucceed)
    }

    fun confirm(context: Context, transaction: TapTapTransaction?, paymentMethod: PaymentMethodBean) {
        // A missing transaction fails at once with PAYMENT_FAILED and launches no confirm work.
        if (transaction == null) {
            handleFailedStatus(
                PaymentException(ErrorCode.PAYMENT_FAILED, "Transaction is empty"),
                paymentMethod
            )
            return
        }

        // A recreated page confirms again; the confirm of the page before it no longer answers.
        confirmJob?.cancel()
        confirmJob = viewModelScope.launch {
            val confirmPayResult = confirmPaymentManager.confirmPaid(
                context,
                ConfirmPaymentManager.Params(
                    transaction.referenceOrderId,
                    paymentMethod,
                    transaction.transactionId,
                    checkOutParams?.merchantId
                )
            )
            // Only one of onFailure and onSuccess runs for a Result; a successful call that
            // answers false still counts as a failed payment with PAYMENT_FAILED.
            confirmPayResult.onFailure {
                handleFailedStatus(it, paymentMethod)
            }

            confirmPayResult.onSuccess { success ->
                if (success) {
                    handleSucceedStatus(transaction, paymentMethod)
                } else {
                    handleFailedStatus(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "Confirm payment failed"
                        ), paymentMethod
                    )
                }
            }
        }
    }

    /**
     * count is in milliseconds, as delay takes it; for example startCountDown(3000) sets
     * delayFinish to true about three seconds later. Each call starts its own timer.
     */
    fun startCountDown(count: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            delay(count)
            delayFinish.value = true
        }
    }

    fun pay(activity: Activity, bean: PaymentMethodBean?) {
        if (savePurchaseStatus !is PurchaseStatusEnum.Init) {
            return
        }
        // A null bean or one with an empty method stores an error that carries the bean as given,
        // which may be null.
        if (bean == null || TextUtils.isEmpty(bean.method)) {
            savePurchaseStatus = PurchaseStatusEnum.PurchaseError(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Payment method is empty"
                ), paymentMethodBean = bean
            )
            // Posted like the processing state below, so the page's collector is there to get it.
            viewModelScope.launch(Dispatchers.Main) {
                purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
            }
            return
        }
        viewModelScope.launch(Dispatchers.Main) {
            CheckOutTechnologyTrack.SessionDuration.setMethod(bean.method)
            CheckOutTechnologyTrack.SessionDuration.setProvider(bean.provider)
            // Processing is stored and emitted before TapTapPayment.pay is called, so the page
            // shows it while the payment runs.
            savePurchaseStatus = PurchaseStatusEnum.PurchaseProcessing
            purchaseStateChangeEvent.tryEmit(
                PurchaseStatusEnum.PurchaseProcessing
            )
            // Without checkout params the request gets an empty uniqKey.
            TapTapPayment.pay(activity, TapTapQueryInfoRequestBean(checkOutParams?.uniqKey ?: "",bean.method,bean.type,bean.methodHash,bean.stripeNewCardParams), object : TapTapPaymentListener {
                // Only logs; a created transaction does not change the stored state.
                override fun onCreated(transaction: TapTapTransaction) {
                    TapLogger.logd("PayPageViewModel", "onCreated: $transaction")
                }

                override fun onFailure(transaction: TapTapTransaction?, e: PaymentException) {
                    // Only a cancel becomes PurchaseError; any other failure becomes
                    // PurchaseConfirming with the transaction, which may be null, rather than an
                    // error.
                    if (e.code == ErrorCode.PAYMENT_CANCEL) {
                        savePurchaseStatus = PurchaseStatusEnum.PurchaseError(
                            e,
                            paymentMethodBean = bean
                        )
                    } else {
                        savePurchaseStatus = PurchaseStatusEnum.PurchaseConfirming(
                            transaction,
                            paymentMethodBean = bean
                        )
                    }
                    purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
                }

                override fun onProcess(transaction: TapTapTransaction) {
                    TapLogger.logd("PayPageViewModel", "onProcess: $transaction")
                }

                // Stores and emits PurchaseSucceed with the paid transaction and the chosen
                // method.
                override fun onSuccess(transaction: TapTapTransaction) {
                    handleSucceedStatus(transaction, bean)
                }

            })

        }


    }

    /**
     * Every model it creates gets the same checkout params; the cast is unchecked because it
     * returns a PayPageViewModel whatever class is asked for.
     */
    class Factory(private val checkOutParams: TapTapCheckOutParams?) :
        ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PayPageViewModel(checkOutParams) as T
        }
    }
}
