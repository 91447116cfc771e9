/*
 * Shows the checkout sheet inside the payment activity. It reads the checkout parameters from the
 * activity intent, asks a fragment-scoped view model for the list of products and payment methods,
 * and shows that list through a RecyclerView adapter. The view model's pageState drives the
 * loading, content and failure handling. Tapping a method row selects it and enables the pay
 * button, and pay routes either to a card-entry page or to the pay page. Cancel and failure
 * results go to the activity-scoped view model, and on view destruction the adapter's list is
 * handed back to the page view model so a rebuilt view can reuse it without a new request.
 */
package com.taptap.payment.checkout.page.checkout

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.PaymentActivityViewModel
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.checkout.page.checkout.adapter.PaymentMethodAdapter
import com.taptap.payment.checkout.page.checkout.adapter.TapLinearItemDecoration
import com.taptap.payment.checkout.page.widget.LoadingWidget
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.utils.DensityUtils
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.R as ProtocolResources
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.report
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.servicemanager.ServiceManager

import kotlinx.coroutines.flow.collectLatest

/**
 * The base class inflates the layout passed to its constructor. The view references below are
 * nullable because they are set in onCreateView or initView, not at construction.
 */
class CheckOutPage : BaseFragment(R.layout.tc_page_purchase) {
    /**
     * Read once, on first access, from the hosting activity's intent. It is null when the extra is
     * missing or there is no activity, and onViewCreated treats that as a failed checkout.
     */
    private val checkOutParams by lazy(LazyThreadSafetyMode.NONE) {
        activity?.intent?.getParcelableExtra<TapTapCheckOutParams>("checkout_params")
    }

    /**
     * Scoped to this fragment rather than the activity. The factory receives the params, which may
     * be null, so the first access must come after the fragment is attached.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(
            this, CheckOutPageViewModel.Factory(
                checkOutParams
            )
        )[CheckOutPageViewModel::class.java]
    }

    /**
     * Shared with the host activity and used here only to send cancel or failure results.
     */
    private val activityViewModel by activityViewModels<PaymentActivityViewModel>()

    private var rootView: View? = null
    private var payView: TextView? = null
    private var termsView: TextView? = null
    private var closeView: ImageView? = null

    private var loadingWidget: LoadingWidget? = null

    var paymentDetailsView: RecyclerView? = null

    /**
     * Looked up lazily through the service manager. If it is null, the ?. check in the pay handler
     * is not true, so every method goes to the pay page.
     */
    private val stripeCapacity by lazy {
        ServiceManager.getService(IStripeCapacity::class.java)
    }

    private val paymentMethodAdapter: PaymentMethodAdapter by lazy(LazyThreadSafetyMode.NONE) {
        // Remember the previous choice and switch to the tapped payment method
        PaymentMethodAdapter(itemClickListener = object : PaymentMethodAdapter.OnItemClickListener {
            // Deselect first, then select. The previous wrapper is cleared and its row refreshed
            // at its index in dataList, then the tapped wrapper is marked and refreshed at the
            // given position. Tapping the row that is already selected clears and then re-marks
            // the same wrapper, so it ends up selected.
            override fun onPaymentChannelClick(view: View, data: PaymentMethodWrapper, position: Int) {
                lastSelectedPaymentMethod = currentSelectedPaymentMethod
                lastSelectedPaymentMethod?.let {
                    it.selected = false
                    paymentMethodAdapter.notifyPaymentChannelCheck(paymentMethodAdapter.dataList.indexOf(it), it)
                }
                data.selected = true
                paymentMethodAdapter.notifyPaymentChannelCheck(position, data)
                // Besides storing the choice, this pushes the method's price into the adapter, so
                // the shown price follows the selection.
                updateCurrentPaymentMethod(data)
                payView?.alpha = 1f
                payView?.isEnabled = true
            }

            // View-all rows are ignored on this page.
            override fun onViewAllPaymentChannelClick(view: View, data: PaymentViewAllChannelEntity, position: Int) {}
        })
    }
    private fun initView(view: View) {
        rootView = view.findViewById(R.id.root)
        paymentDetailsView = view.findViewById(R.id.payment_details)
        payView = view.findViewById(R.id.pay)
        termsView = view.findViewById(R.id.terms)
        closeView = view.findViewById(R.id.close)
        // Bound to the view lifecycle, so the callback goes away with the view. While it is
        // active, back acts like the close button: it sends Cancel and finishes the activity.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            purchaseCancel()
        }
        paymentDetailsView?.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = paymentMethodAdapter
            addItemDecoration(
                TapLinearItemDecoration(
                    ContextCompat.getColor(
                        requireContext(),
                        ProtocolResources.color.tc_TapInternational_Color_Divider
                    )
                )
            )
        }
        closeView?.setOnClickListener {
            purchaseCancel()
        }
        // When a method is selected, the Stripe check picks the route and the handler returns.
        // Only when nothing is selected does it track a failed buy with an empty method and show
        // the select-a-method toast.
        payView?.setOnClickListener {
            currentSelectedPaymentMethod?.paymentMethod?.let {
                if (stripeCapacity?.isStripePaymentMethod(it.method) == true) {
                    //开始stripe支付
                    navToCreateNewCardPage(it)
                } else {
                    navToPayPage(it)
                }
                return@setOnClickListener
            }
            CheckOutBusinessTrack.CheckoutPage.clickBuy("", false)
            getString(R.string.tc_page_purchase_select_a_payment_method).showToast()
        }
        // loadingWidget is assigned in onCreateView, which runs before this, so the listener
        // attaches. Retry simply reruns the checkout request.
        loadingWidget?.setRetryListener {
            requestData()
        }
        updatePaymentTerms()
    }

    /**
     * The product row is found by type in the adapter's current list, and product_detail is null
     * if there is none. The root view's height is passed as layout_height, or 0 if the root view
     * is missing.
     */
    private fun navToCreateNewCardPage(bean: PaymentMethodBean) {
        CheckOutBusinessTrack.CheckoutPage.navToCreateNewPage(true)
        //跳转到新建信用卡页面
        val productDetail =
            paymentMethodAdapter.dataList.firstOrNull { it is ProductEntity } as? ProductEntity
        findNavController().navigate(
            R.id.toCreateNewCardPage,
            bundleOf(
                "product_detail" to productDetail,
                "layout_height" to (rootView?.height ?: 0),
                "payment_method" to bean,
                "checkout_params" to checkOutParams,
            )
        )
    }

    private fun navToPayPage(bean: PaymentMethodBean) {
        CheckOutBusinessTrack.CheckoutPage.clickBuy(bean.method, true)
        findNavController().navigate(
            R.id.toPayPage,
            bundleOf(
                "checkout_params" to checkOutParams,
                "payment_method" to bean
            )
        )
    }

    private fun observeData() {
        // Collects only while started, and only for this view. collectLatest drops handling of an
        // older state once a newer one arrives.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.pageState.collectLatest {
                when (it) {
                    is CheckOutPageViewModel.UIState.Success -> {
                        // A non-empty list saved by onDestroyView wins over the state's data. A
                        // rebuilt view therefore shows the earlier adapter contents, with their
                        // selected flags, instead of the response list.
                        showContent(viewModel.savedRestoreData.ifEmpty { it.data })
                    }
                    is CheckOutPageViewModel.UIState.Loading -> {
                        loadingWidget?.switchState(LoadingWidget.PageState.Loading)
                    }
                    is CheckOutPageViewModel.UIState.Failed -> {
                        // Every failure is reported and the widget switches to its failed state.
                        // Only a PaymentException whose code is not NETWORK_ERROR is also sent to
                        // the activity as a Failed result, so network errors leave the user on the
                        // retry screen.
                        it.error.report()
                        loadingWidget?.switchState(LoadingWidget.PageState.Failed)
                        if (it.error is PaymentException) {
                            if (it.error.code != ErrorCode.NETWORK_ERROR) {
                                purchaseError(it.error)
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Shared by the close button and back. The Cancel result is sent before the activity finishes.
     */
    private fun purchaseCancel() {
        activityViewModel.sendCheckoutResult(CheckoutResult.Cancel())
        requireActivity().finish()
    }

    /**
     * Unlike cancel, this leaves the activity open. The code is converted with to(), and a null
     * message becomes an empty string.
     */
    private fun purchaseError(e: PaymentException) {
        activityViewModel.sendCheckoutResult(
            CheckoutResult.Failed(
                e.code.to(),
                e.message ?: ""
            )
        )
    }

    private fun requestData() {
        viewModel.checkOut()
    }

    /**
     * Set only through updateCurrentPaymentMethod. The last selection is kept only so the next tap
     * can deselect it.
     */
    private var currentSelectedPaymentMethod: PaymentMethodWrapper? = null
    private var lastSelectedPaymentMethod: PaymentMethodWrapper? = null

    /**
     * Runs on every Success state and replaces the adapter's whole list. Current selection comes
     * from the wrappers' selected flags, not from the earlier field value.
     */
    private fun showContent(
        list:List<PaymentItem>
    ) {
        loadingWidget?.switchState(LoadingWidget.PageState.Completed)
        paymentMethodAdapter.setList(list)

        // Only the first wrapper marked selected is used. With none selected, the pay button is
        // dimmed to half alpha and disabled until a method is tapped.
        list.filterIsInstance<PaymentMethodWrapper>()
            .firstOrNull { it.selected }?.let { currentPayMethod ->
                updateCurrentPaymentMethod(currentPayMethod)

                payView?.alpha = 1f
                payView?.isEnabled = true
            } ?: run {
                payView?.alpha = 0.5f
                payView?.isEnabled = false
            }
        // A page view is tracked each time content is shown, including when a rebuilt view shows
        // saved data.
        CheckOutBusinessTrack.CheckoutPage.pageView()
    }

    private fun updateCurrentPaymentMethod(currentSelectedPaymentMethod: PaymentMethodWrapper) {
        this.currentSelectedPaymentMethod = currentSelectedPaymentMethod
        paymentMethodAdapter.notifyPrice(
            currentSelectedPaymentMethod.paymentMethod.price
        )
    }

    /**
     * In the CN region the terms line is hidden and no text is built. Elsewhere it becomes one
     * sentence: the prefix, a terms link, the suffix padded with spaces, then a refund policy
     * link.
     */
    private fun updatePaymentTerms() {
        val isRegionCn =
            (TapCheckoutStarter.region == RegionType.CN)
        if (isRegionCn) {
            termsView?.visibility = View.GONE
        } else {
            termsView?.visibility = View.VISIBLE
        }
        // Both spans open the same web activity with a title and a fixed address. Each also draws
        // in the white body colour with an underline instead of the default link style.
        val termsListener = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(requireActivity(), PaymentWebViewActivity::class.java)
                intent.putExtra(
                    PaymentWebViewActivity.INTENT_PARAMS_TITLE,
                    requireContext().getString(R.string.tc_page_payment_terms_title)
                )
                intent.putExtra(
                    PaymentWebViewActivity.INTENT_PARAMS_URL,
                    "https://www.payment-portal.example/doc/terms/"
                )
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.apply {
                    color =
                        ContextCompat.getColor(
                            requireContext(),
                            ProtocolResources.color.tc_TapInternational_Color_White_Body
                        )
                    isUnderlineText = true
                }
            }
        }

        val refundListener = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(requireActivity(), PaymentWebViewActivity::class.java)
                intent.putExtra(
                    PaymentWebViewActivity.INTENT_PARAMS_TITLE,
                    requireContext().getString(R.string.tc_page_payment_refund_policy_title)
                )
                intent.putExtra(
                    PaymentWebViewActivity.INTENT_PARAMS_URL,
                    "https://support.payment-portal.example/in-app/v1/products/checkout/articles/refund-policy"
                )
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.apply {
                    color =
                        ContextCompat.getColor(
                            requireContext(),
                            ProtocolResources.color.tc_TapInternational_Color_White_Body
                        )
                    isUnderlineText = true
                }
            }
        }

        if (!isRegionCn) {
            // Without LinkMovementMethod, taps on the TextView would not reach the spans' onClick.
            termsView?.movementMethod = LinkMovementMethod.getInstance()
            termsView?.let {
                val spannableStringBuilder = SpannableStringBuilder()
                spannableStringBuilder.append(getString(R.string.tc_page_payment_terms_refund_policy_pefix))

                spannableStringBuilder.apply {
                    // Each span covers exactly the text just appended: start is the length before
                    // the append and end is the length after it. For example, a 10-character
                    // prefix and a 5-character title give a terms span from 10 to 15.
                    var start = this.length
                    this.append(getString(R.string.tc_page_payment_terms_title))
                    this.setSpan(termsListener, start, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    this.append(" ${getString(R.string.tc_page_payment_terms_refund_policy_suffix)} ")

                    start = this.length
                    this.append(getString(R.string.tc_page_payment_refund_policy_title))
                    this.setSpan(refundListener, start, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }

                // The builder is copied into an immutable SpannedString before it is set as the
                // text.
                it.text = SpannedString(spannableStringBuilder)
            }
        }
    }

    /**
     * Inflation is left to the base class, and only the loading widget is sized here. In portrait
     * it gets 70% of the screen height, so a 2000 px screen gives 1400 px; in other orientations
     * it fills its parent.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        loadingWidget = view.findViewById(R.id.loading_widget)
        if (view.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            loadingWidget?.layoutParams?.let {
                it.height = (DensityUtils.getScreenHeight((requireContext())) * 0.7f).toInt()
            }
        } else {
            loadingWidget?.layoutParams?.let {
                it.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
        return view
    }

    /**
     * Page time is tracked first. Saving the adapter list lets onViewCreated skip the request when
     * the view is rebuilt while this fragment, and so its view model, is kept.
     */
    override fun onDestroyView() {
        CheckOutBusinessTrack.CheckoutPage.pageTime()
        viewModel.saveRestoreData(paymentMethodAdapter.dataList)
        super.onDestroyView()
    }

    /**
     * Order matters. initView attaches the adapter before observeData can deliver a state into it,
     * and a request is made only when nothing was saved, so returning to this page keeps the
     * earlier list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CheckOutBusinessTrack.CheckoutPage.viewDialog()
        // Without params, a Failed result with ILLEGAL_ARGUMENT is sent and setup stops. No views
        // are wired and no request is made.
        if (checkOutParams == null) {
            activityViewModel.sendCheckoutResult(
                CheckoutResult.Failed(
                    TapPaymentResponseCode.ILLEGAL_ARGUMENT,
                    "Illegal argument \$checkOutParams: ${checkOutParams}"
                )
            )
            return
        }
        initView(view)
        observeData()
        if (viewModel.savedRestoreData.isEmpty()) {
            requestData()
        }
    }
}
