/*
 * Shows a checkout page where the user enters a new credit card, under an optional product
 * summary. The card form comes from a Stripe capability fetched through ServiceManager. The page
 * reads its product, payment method, checkout params and height lazily from the fragment
 * arguments. The card widget's validity callback enables or dims the pay button. On pay, the
 * widget's fields are validated, the card parameters are stored on the payment method bean, and
 * the page navigates to the purchase result page with that bean and the checkout params.
 */
package com.taptap.payment.checkout.page.newcard

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.checkout.page.checkout.adapter.PaymentProductDetailView
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.utils.DensityUtils
import com.taptap.payment.protocol.INewCreditCardWidget
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.sdk.kit.internal.utils.getDip
import com.taptap.sdk.servicemanager.ServiceManager

class CreateNewCardPage : BaseFragment(R.layout.tc_page_create_new_card) {

    /**
     * Looked up once, on first access. If no implementation is registered this is null, no card
     * form is added, and tapping pay does nothing because createNewCardView stays null.
     */
    private val stripeCapacity: IStripeCapacity? by lazy {
        ServiceManager.getService(IStripeCapacity::class.java)
    }

    private var closeView: ImageView? = null
    private var productDetailView: PaymentProductDetailView? = null
    private var payView: TextView? = null
    private var createNewCardView: INewCreditCardWidget? = null
    private val productDetails by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<ProductEntity?>("product_detail")
    }

    /**
     * Only applied in portrait, where the page is sized as a sheet of this height instead of
     * filling its parent.
     */
    private val layoutHeight by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getInt("layout_height")?: DensityUtils.dpToPx(200f).toInt()
    }

    private val paymentMethod by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<PaymentMethodBean?>("payment_method")
    }

    private val checkOutParams by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<TapTapCheckOutParams?>("checkout_params")
    }

    override fun onCreateView(
        inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, parent, savedInstanceState)
        // Portrait is treated as the dialog presentation and keeps the fixed height from the
        // arguments. Landscape stretches the root to match its parent.
        val isDialog =
            requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        if (isDialog) {
            view.layoutParams?.let {
                it.height = layoutHeight
            }
        } else {
            view.layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
        }


        return view
    }

    override fun onDestroyView() {
        // The page-time tracking event is sent before the base class tears down the view.
        CheckOutBusinessTrack.CreateNewPage.pageTime()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeView = view.findViewById(R.id.close)
        productDetailView = view.findViewById(R.id.product_detail)
        payView = view.findViewById(R.id.pay)

        // The widget's view gets a fixed id and is added to the content ConstraintLayout. It is
        // constrained below add_card_info_bg, so that view must exist in the layout.
        stripeCapacity?.newCreditCardWidget?.let { newWidget ->
            createNewCardView = newWidget
            //添加卡信息view
            newWidget.getView(requireContext())?.apply {
                id = R.id.tc_create_new_card_view
                background = ResourcesCompat.getDrawable(
                    this.resources, R.drawable.tc_payment_stripe_create_card_bg, null
                )

                val cardParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginStart = getDip(16)
                    marginEnd = getDip(16)
                }
                // The 12dp inner padding sits inside the 16dp side margins set above; the extra
                // 24dp bottom padding spaces the form from what follows.
                setPadding(getDip(12), 0, getDip(12), getDip(24))
                cardParams.topToBottom = R.id.add_card_info_bg
                view.findViewById<ConstraintLayout>(R.id.content).addView(this, cardParams)
            }
        }

        CheckOutBusinessTrack.CreateNewPage.pageView()
        CheckOutBusinessTrack.CreateNewPage.viewDialog()

        // The product summary is hidden when no product_detail argument was passed.
        if (productDetails == null) {
            productDetailView?.visibility = View.GONE
        } else {
            productDetailView?.visibility = View.VISIBLE
            productDetailView?.update(productDetails!!)
        }

        closeView?.setOnClickListener {
            findNavController().navigateUp()
        }
        payView?.setOnClickListener {
            // If validation passes, the card parameters are written into the payment method bean
            // before the bundle is built from it, so the result page gets the bean with
            // stripeNewCardParams set. The successful clickBuy event is logged only when
            // paymentMethod is non-null, but navigation happens either way.
            createNewCardView?.let { widget ->
                if (widget.validateAllFields()) {
                    paymentMethod?.apply {
                        stripeNewCardParams = widget.creditCardParams
                        CheckOutBusinessTrack.CreateNewPage.clickBuy(true)
                    }
                    findNavController().navigate(
                        R.id.newCardToPurchaseResultPage, bundleOf(
                            "checkout_params" to checkOutParams,
                            "payment_method" to paymentMethod
                        )
                    )
                } else {
                    CheckOutBusinessTrack.CreateNewPage.clickBuy(false)
                }
            }
        }
        // Each validity change from the widget updates the pay button. While the fields are
        // invalid, the button is disabled and drawn at half opacity.
        createNewCardView?.setCardValidCallback {
            payView?.alpha = if (it) 1f else 0.5f
            payView?.isEnabled = it
        }
    }
}
