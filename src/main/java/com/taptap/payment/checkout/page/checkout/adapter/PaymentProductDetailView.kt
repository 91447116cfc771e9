/*
 * Shows the product summary row of the checkout list. It inflates its layout into itself and
 * displays the app name, icon, product name and prices. update fills everything and ends with
 * updatePrice, which the adapter also calls alone for price-only changes. The original price
 * appears struck through, and only when it is non-empty.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible

import coil.load

import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.widget.setCornerRadius
import com.taptap.payment.checkout.utils.DensityUtils

class PaymentProductDetailView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * These are lazy because the views exist only after init inflates the layout. Their first
     * access in init comes after the inflate.
     */
    private val originPriceView by lazy { findViewById<AppCompatTextView>(R.id.origin_price) }
    private val appNameView by lazy { findViewById<AppCompatTextView>(R.id.app_name) }
    private val iconView by lazy { findViewById<ImageView>(R.id.icon) }
    private val productNameView by lazy { findViewById<AppCompatTextView>(R.id.product_name) }
    private val realPriceView by lazy { findViewById<AppCompatTextView>(R.id.real_price) }

    init {
        LayoutInflater.from(context).inflate(R.layout.tc_payment_product_detail_item, this, true)

        // Assigning flags replaces all paint flags, anti-aliasing included, with strike-through
        // alone. That is why isAntiAlias is set again afterwards.
        with(originPriceView.paint) {
            flags = Paint.STRIKE_THRU_TEXT_FLAG
            isAntiAlias = true
        }
        // The adapter creates this view without inflating it, so it sets its own params to fill
        // the row's width.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        iconView.setCornerRadius(DensityUtils.dpToPx(12F))
    }

    fun update(productEntity: ProductEntity) {
        appNameView.text = productEntity.summary
        // A null or empty icon hides the ImageView instead of loading anything.
        if (productEntity.appIcon.isNullOrEmpty()) {
            iconView.isVisible = false
        } else {
            iconView.isVisible = true
            iconView.load(productEntity.appIcon ?: "") {
                crossfade(true)
            }
        }
        productNameView.text = productEntity.name

        updatePrice(productEntity.formatPrice, productEntity.originPrice)
    }

    fun updatePrice(formatPrice: String?, originPrice: String?) {
        realPriceView.text = formatPrice
        // A null or empty original price hides the view. For example, notifyPrice with
        // discountRate 0 passes null here.
        if (originPrice.isNullOrEmpty()) {
            originPriceView.isVisible = false
        } else {
            originPriceView.isVisible = true
            originPriceView.text = originPrice
        }
    }
}
