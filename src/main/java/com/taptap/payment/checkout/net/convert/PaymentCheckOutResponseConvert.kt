/*
 * Turns the server's checkout response into the flat row list the checkout page shows.
 */
package com.taptap.payment.checkout.net.convert

import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.ProductEntity

/**
 * The page's rows: the product, then the payment methods with the first enabled one selected.
 */
object PaymentCheckOutResponseConvert {
    fun convert(checkoutBean: CheckoutBean): List<PaymentItem> {
        val product = checkoutBean.product
        val methods = checkoutBean.paymentMethods.map { PaymentMethodWrapper(it.paymentMethod, it.enabled) }
        // If no method is enabled, nothing is selected; for methods [disabled A, enabled B,
        // enabled C] only B is selected.
        methods.firstOrNull { it.enabled }?.selected = true
        // The product row starts with no original price and the product's formatted price.
        return listOf(
            ProductEntity(product.name, product.summary, product.appIcon, product.price.formatPrice, null)
        ) + methods
    }
}
