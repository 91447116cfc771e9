package com.taptap.payment.checkout.net.entity

import android.os.Parcelable
import com.taptap.payment.protocol.bean.PaymentMethodBean
import kotlinx.parcelize.Parcelize

/**
 * One row of the checkout page's list.
 */
interface PaymentItem

/**
 * The product row; its prices follow the selected payment method.
 */
@Parcelize
data class ProductEntity(
    val name: String?,
    val summary: String?,
    val appIcon: String?,
    var formatPrice: String?,
    var originPrice: String?,
) : PaymentItem, Parcelable

class PaymentMethodWrapper(
    val paymentMethod: PaymentMethodBean,
    val enabled: Boolean,
    var selected: Boolean = false,
) : PaymentItem

class PaymentViewAllChannelEntity : PaymentItem

/**
 * [offer] is a percentage.
 */
class OfferEntity(val offer: Int) : PaymentItem
