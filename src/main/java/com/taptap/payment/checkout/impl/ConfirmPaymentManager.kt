/*
 * Runs a confirm-or-cancel step for a payment transaction and suspends the caller until the
 * outcome is known. confirmPaid records tracking and rejects an empty transaction id. It then
 * hands a CompletableDeferred to retryConfirmPurchase, which shows ConfirmPaymentDialog; each
 * dialog button launches a TapTapPayment call on the shared IO scope, and that call completes the
 * deferred. A failed confirm, or a dialog that cannot be shown, goes through confirmError, which
 * cancels the transaction and picks the failure code by whether the cancel worked.
 */
package com.taptap.payment.checkout.impl

import android.content.Context
import android.text.TextUtils
import com.taptap.payment.checkout.page.pay.dialog.ConfirmPaymentDialog
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ConfirmPaymentManager {
    /**
     * Shared by every launched call below; SupervisorJob keeps one failed coroutine from
     * cancelling the others, and Dispatchers.IO runs the transaction calls off the caller's
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Tries to cancel the transaction, then completes the deferred with a failure whose code
     * depends on the cancel's outcome while errorMsg is kept as the message. Example: a confirm
     * error "timeout" followed by a successful cancel yields PAYMENT_DOUBLE_CONFIRM_ERROR with
     * "timeout"; a failed cancel yields PAYMENT_FAILED with "timeout".
     */
    private fun confirmError(
        params: Params, completableDeferred: CompletableDeferred<Result<Boolean>>,
        errorMsg: String
    ) {
        scope.launch {
            // A failed cancel result counts as failure here, as a thrown exception does
            val result = runCatching {
                TapTapPayment.cancelTransaction(
                    merchantId = params.merchantId,
                    transactionId = params.transactionId,
                    orderId = params.orderId
                ).getOrThrow()
            }

            // Exactly one of this branch and the next runs, since a Result is either a failure or
            // a success.
            if (result.isFailure) {
                ErrorCode.PAYMENT_FAILED.let {
                    CheckOutTechnologyTrack.ConfirmPayment.error(
                        false,
                        errorMsg,
                        it.toString()
                    )
                    completableDeferred.complete(Result.failure(PaymentException(it, errorMsg)))
                }
            }

            if (result.isSuccess) {
                ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR.let {
                    CheckOutTechnologyTrack.ConfirmPayment.error(
                        false,
                        errorMsg,
                        it.toString()
                    )
                    completableDeferred.complete(Result.failure(PaymentException(it, errorMsg)))
                }
            }
        }
    }

    /**
     * Shows the confirmation dialog and wires its two buttons so each click finishes the deferred
     * from its own coroutine. The deferred is never completed here directly; the only direct
     * outcome is a call to confirmError when the dialog cannot be shown.
     */
    private fun retryConfirmPurchase(
        context: Context,
        params: Params,
        completableDeferred: CompletableDeferred<Result<Boolean>>
    ) {
        CheckOutTechnologyTrack.ConfirmPayment.doubleCheckStart()
        // A throw from construction or show() is caught and turned into a failed Result, so the
        // caller's await still ends through confirmError instead of the exception escaping
        // confirmPaid; the dialog view is tracked only after show() returns.
        val showDialogResult = try {
            ConfirmPaymentDialog(context,
                // 点击确认
                {
                    CheckOutBusinessTrack.StatusPage.clickConfirmDialogSureButton(params.transactionId)
                    scope.launch {
                        val result = TapTapPayment.confirmTransaction(
                            merchantId = params.merchantId,
                            transactionId = params.transactionId,
                            orderId = params.orderId
                        )
                        // A successful confirm result, with its Boolean, is exactly what
                        // confirmPaid returns.
                        if (result.isSuccess) {
                            completableDeferred.complete(result)
                            CheckOutTechnologyTrack.ConfirmPayment.succeed()
                        }

                        // Non-null only for a failed confirm; its message, or the fixed fallback
                        // when the message is null, becomes errorMsg, so the transaction is
                        // cancelled before the failure is reported.
                        result.exceptionOrNull()?.let {
                            confirmError(
                                params = params,
                                completableDeferred = completableDeferred,
                                errorMsg = it.message ?: "confirm order failed, confirm error"
                            )
                        }
                    }
                },
                // 点击取消
                {
                    CheckOutBusinessTrack.StatusPage.clickConfirmDialogCancelButton(params.transactionId)
                    CheckOutTechnologyTrack.ConfirmPayment.cancel()

                    // Cancelling from the dialog never yields success to the caller: a working
                    // cancel reports PAYMENT_CANCEL and a failed one PAYMENT_FAILED.
                    scope.launch {
                        val result = TapTapPayment.cancelTransaction(
                            merchantId = params.merchantId,
                            transactionId = params.transactionId,
                            orderId = params.orderId
                        )
                        if (result.isFailure) {
                            completableDeferred.complete(
                                Result.failure(
                                    PaymentException(
                                        ErrorCode.PAYMENT_FAILED,
                                        "cancel order failed"
                                    )
                                )
                            )
                        }
                        if (result.isSuccess) {
                            completableDeferred.complete(
                                Result.failure(
                                    PaymentException(
                                        ErrorCode.PAYMENT_CANCEL,
                                        "confirm order failed, user cancel"
                                    )
                                )
                            )
                        }
                    }
                }
            ).show()
            CheckOutBusinessTrack.StatusPage.viewConfirmPaymentDialog(params.transactionId)
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure<Unit>(e)
        }

        if (showDialogResult.isFailure) {
            confirmError(
                params = params,
                completableDeferred = completableDeferred,
                errorMsg = "confirm order failed, dialog show error"
            )
        }
    }

    /**
     * Suspends until one of the dialog paths completes the deferred and returns that Result; a
     * successful confirm after the confirm button is tapped is the only path that returns success.
     */
    suspend fun confirmPaid(
        context: Context,
        params: Params
    ): Result<Boolean> {
        // 埋点
        CheckOutTechnologyTrack.ConfirmPayment.apply {
            confirmOrderStart()
            // A missing method, provider or transaction id is tracked as an empty string, so
            // tracking starts even for a request rejected just below.
            setPaymentMethod(params.method?.method ?: "", params.method?.provider ?: "")
            setTransactionId(params.transactionId ?: "")
        }

        val completableDeferred = CompletableDeferred<Result<Boolean>>()

        // TextUtils.isEmpty treats null as empty, so a null or blank id returns here before any
        // dialog is shown, and the fresh deferred is left unused.
        if (TextUtils.isEmpty(params.transactionId)) {
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "confirm order failed, purchaseId is empty"
                )
            )
        }

        // retryConfirmPurchase returns once the dialog is up; the await is what holds the caller
        // until a button or confirmError completes the deferred.
        retryConfirmPurchase(context, params, completableDeferred)
        return completableDeferred.await()
    }

    /**
     * Passed unchanged to confirmTransaction and cancelTransaction; only transactionId is checked,
     * and method is used only for tracking.
     */
    data class Params(
        val orderId: String?,
        val method: PaymentMethodBean?,
        val transactionId: String?,
        val merchantId: String?,
    )
}
