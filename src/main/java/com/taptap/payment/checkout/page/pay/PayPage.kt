/*
 * Shows the result of a checkout payment. When its view is created, the fragment asks its view
 * model to pay, then collects purchase status events and switches between progress, success and
 * error panels. Each status goes through updatePurchaseState to a handler. The handler updates the
 * UI, records tracking events and posts a CheckoutResult to the activity-scoped view model. Back,
 * close, got-it and the delayed-finish signal can only close the activity once the saved status is
 * a success or an error. After the view is built, the last saved status is replayed to restore the
 * matching panel.
 */
package com.taptap.payment.checkout.page.pay

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.checkout.page.PaymentActivityViewModel
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.error.toErrorText
import com.taptap.payment.protocol.utils.safeRun
import com.taptap.sdk.core.DBService
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

class PayPage : BaseFragment(R.layout.tc_page_payment_result) {
    /**
     * Resolved from ServiceManager on first use and may be null; when it is, the Stripe
     * card-result tracking in handleSucceed and handleError is skipped.
     */
    private val stripeCapacity: IStripeCapacity? by lazy {
        ServiceManager.getService(IStripeCapacity::class.java)
    }

    private val dbService: DBService? by lazy {
        ServiceManager.getService(DBService::class.java)
    }
    /**
     * Read from the fragment arguments under "checkout_params"; a null value is passed unchanged
     * to the view model factory.
     */
    private val checkOutParams by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<TapTapCheckOutParams>("checkout_params")
    }
    private val paymentMethod by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<PaymentMethodBean>("payment_method")
    }
    /**
     * Scoped to this fragment rather than its view, so the same instance and its
     * savePurchaseStatus outlive view recreation, which the replay in onViewCreated relies on.
     */
    private val viewModel: PayPageViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(
            this,
            PayPageViewModel.Factory(checkOutParams)
        ).get(PayPageViewModel::class.java)
    }
    /**
     * Shared with the host activity; checkout results are posted here rather than delivered from
     * this page directly.
     */
    private val activityViewModel by activityViewModels<PaymentActivityViewModel>()
    /**
     * These view references stay null until initView runs, so every refresh method is a no-op
     * before then.
     */
    private var rootView: View? = null
    private var paySucceedView: LottieAnimationView? = null
    private var closeView: ImageView? = null
    private var gotItView: TextView? = null
    private var errorTextView: TextView? = null
    private var progressGroup: View? = null
    private var succeedGroup: View? = null
    private var errorGroup: View? = null
    private var progress: LottieAnimationView? = null

    private fun confirmPaymentResult(transaction: TapTapTransaction?, method: PaymentMethodBean) {
        viewModel.confirm(requireContext(), transaction, method)
    }

    /**
     * A PaymentException supplies its own code; any other throwable, including null, is treated as
     * NETWORK_ERROR. The tracking, error text and reported result below all use that code.
     */
    private fun handleError(e: Throwable?, payMethod: PaymentMethodBean?) {
        CheckOutBusinessTrack.StatusPage.viewState("payment_failed_dialog")
        refreshFailedUI(e)
        val errorCode = if (e is PaymentException) {
            e.code
        } else {
            ErrorCode.NETWORK_ERROR
        }
        stripeCapacity?.let {
            if (it.isStripePaymentMethod(payMethod?.method)) {
                CheckOutBusinessTrack.StatusPage.addCardResult(false, errorCode.name)
            }
        }
        CheckOutBusinessTrack.StatusPage.paymentResult(
            payMethod?.method ?: "",
            false,
            errorCode.name
        )
        errorTextView?.text = errorCode.toErrorText(e?.message, requireContext())
        // The converted code is compared by value, so a cancellation is reported as Cancel while
        // every other code becomes Failed with the message or an empty string.
        val errorStateCode = errorCode.to()
        if (errorStateCode.value == TapPaymentResponseCode.USER_CANCELED.value) {
            sendCheckoutResult(CheckoutResult.Cancel())
        } else {
            sendCheckoutResult(CheckoutResult.Failed(errorStateCode, e?.message ?: ""))
        }
    }

    private fun handleProgressing() {
        CheckOutBusinessTrack.StatusPage.viewState("payment_loading_dialog")
        refreshProgressionUI()
    }

    private fun handleSucceed(transaction: TapTapTransaction, method: PaymentMethodBean) {
        CheckOutBusinessTrack.StatusPage.viewState("payment_successful_dialog")
        stripeCapacity?.let {
            if (it.isStripePaymentMethod(method.method)) {
                CheckOutBusinessTrack.StatusPage.addCardResult(true, "")
            }
        }
        CheckOutBusinessTrack.StatusPage.paymentResult(method.method ?: "", true, "")
        refreshSucceedUI()
        // The delayFinish collector in onViewCreated closes the page through paymentFinish when it
        // receives true.
        viewModel.startCountDown(2000L)
        sendCheckoutResult(CheckoutResult.Succeed(transaction))
        // The amount is divided by 10000 for tracking, e.g. 129900 becomes 12.99; a missing price
        // tracks 0.0.
        val tapTrackAmount = (transaction.price?.amount ?: 0L) / 10000.0
        dbService?.trackPaymentPurchase(
            TapTapPurchasedEvent(
                transaction.transactionId,
                transaction.referenceOrderId,
                tapTrackAmount,
                transaction.price?.currency,
                "TapTapPayment",
                null
            )
        )
    }

    private fun initView(view: View) {
        rootView = view.findViewById(R.id.root)
        paySucceedView = view.findViewById(R.id.pay_succeed)
        closeView = view.findViewById(R.id.close)
        gotItView = view.findViewById(R.id.got_it)
        errorTextView = view.findViewById(R.id.error_text)
        progressGroup = view.findViewById(R.id.progress_group)
        succeedGroup = view.findViewById(R.id.succeed_group)
        errorGroup = view.findViewById(R.id.error_group)
        progress = view.findViewById(R.id.progress)

        // Registered against viewLifecycleOwner, so it is removed with the view. It is always
        // enabled and consumes every back press, and paymentFinish then ignores the press while
        // the purchase is still in progress.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    paymentFinish()
                }
            }
        )

        // The success animation plays once, while the progress animation below loops until it is
        // cancelled.
        paySucceedView?.apply {
            setAnimation("tc_pay_succeed_anim.json")
            speed = 0.7f
            repeatCount = 0
        }

        progress?.apply {
            setAnimation("tc_pay_processing_anim.json")
            speed = 0.7f
            repeatCount = ValueAnimator.INFINITE
        }
        closeView?.setOnClickListener {
            paymentFinish()
        }
        gotItView?.setOnClickListener {
            paymentFinish()
        }
    }

    internal fun paymentFinish() {
        // Only a finished purchase (failed or succeeded) may close the page
        if (viewModel.savePurchaseStatus is PurchaseStatusEnum.PurchaseError ||
            viewModel.savePurchaseStatus is PurchaseStatusEnum.PurchaseSucceed
        ) {
            // When the fragment is detached, activity is null and nothing is finished; the call is
            // wrapped in safeRun.
            safeRun {
                activity?.finish()
            }
        }
    }

    /**
     * Uses the same error-code rule as handleError but only updates the UI, so restoring a saved
     * error neither re-tracks nor resends a result.
     */
    private fun refreshFailedUI(e: Throwable?) {
        val errorCode = if (e is PaymentException) {
            e.code
        } else {
            ErrorCode.NETWORK_ERROR
        }
        progress?.cancelAnimation()
        errorTextView?.text = errorCode.toErrorText(e?.message, requireContext())
        progressGroup?.visibility = View.GONE
        succeedGroup?.visibility = View.GONE
        errorGroup?.visibility = View.VISIBLE
    }

    private fun refreshProgressionUI() {
        progressGroup?.visibility = View.VISIBLE
        succeedGroup?.visibility = View.GONE
        errorGroup?.visibility = View.GONE
        // Playback is started here and cancelled by refreshSucceedUI, refreshFailedUI or
        // onDestroyView.
        progress?.playAnimation()
    }

    private fun refreshSucceedUI() {
        progressGroup?.visibility = View.GONE
        succeedGroup?.visibility = View.VISIBLE
        errorGroup?.visibility = View.GONE
        paySucceedView?.playAnimation()
        progress?.cancelAnimation()
    }

    private fun sendCheckoutResult(result: CheckoutResult) {
        activityViewModel.sendCheckoutResult(result)
    }

    /**
     * Init and processing both show the progress panel. Confirming only starts confirmation and
     * leaves the current panel as it is. Any other status is ignored.
     */
    internal fun updatePurchaseState(status: PurchaseStatusEnum) {
        if (status is PurchaseStatusEnum.PurchaseProcessing ||
            status == PurchaseStatusEnum.Init
        ) {
            handleProgressing()
        } else if (status is PurchaseStatusEnum.PurchaseSucceed) {
            handleSucceed(status.tapTapTransaction, status.channel)
        } else if (status is PurchaseStatusEnum.PurchaseError) {
            handleError(status.throwable, status.channel)
        } else if (status is PurchaseStatusEnum.PurchaseConfirming) {
            confirmPaymentResult(status.tapTapTransaction, status.channel)
        }
    }

    /**
     * Records the page time and stops both animations while the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        CheckOutBusinessTrack.StatusPage.pageTime()
        paySucceedView?.cancelAnimation()
        progress?.cancelAnimation()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs on every view creation, including when the view is rebuilt for an existing
        // view model.
        viewModel.pay(requireActivity(), paymentMethod)
        CheckOutBusinessTrack.StatusPage.pageView()
        initView(view)
        // Collection only runs while the view lifecycle is at least STARTED, so status events
        // never touch a stopped view.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.purchaseStateChangeEvent.collectLatest {
                updatePurchaseState(it)
            }
        }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.delayFinish.collectLatest {
                if (it) {
                    // paymentFinish finishes the activity, so it is switched to the main thread.
                    withContext(Dispatchers.Main) {
                        paymentFinish()
                    }
                }
            }
        }
        // Restore the UI for the last saved purchase status
        rootView?.post {
            // Posted to the root view, so this runs after onViewCreated returns and after initView
            // has bound the panels.
            viewModel.savePurchaseStatus.apply {
                when (this) {
                    is PurchaseStatusEnum.Init,
                    is PurchaseStatusEnum.PurchaseProcessing -> {
                        refreshProgressionUI()
                    }
                    is PurchaseStatusEnum.PurchaseSucceed -> {
                        refreshSucceedUI()
                    }
                    is PurchaseStatusEnum.PurchaseError -> {
                        refreshFailedUI(throwable)
                    }
                    is PurchaseStatusEnum.PurchaseConfirming -> {
                        // The progress panel is shown explicitly because updatePurchaseState does
                        // not change the UI for a confirming status, and confirmation is then
                        // started again.
                        refreshProgressionUI()
                        confirmPaymentResult(tapTapTransaction, channel)
                    }
                    else -> {
                    }
                }
            }
        }
    }
}
