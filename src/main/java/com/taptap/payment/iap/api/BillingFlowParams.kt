/*
 * Holds what a billing flow is launched with: one product's details and an account id. Callers
 * chain setters on newBuilder() and call build(), since the private constructors leave the
 * builders as the only way in. Nothing is checked, so any field may be null.
 */
package com.taptap.payment.iap.api

import com.taptap.payment.iap.api.bean.ProductDetails

class BillingFlowParams private constructor(
    val productDetailsParams: ProductDetailsParams?,
    val obfuscatedAccountId: String?,
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails?) {
        class Builder {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails?) =
                apply { this.productDetails = productDetails }

            /**
             * Builds even when no product details were set; the params then hold null.
             */
            fun build() = ProductDetailsParams(productDetails)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productDetailsParams: ProductDetailsParams? = null
        private var obfuscatedAccountId: String? = null

        fun setProductDetailsParams(productDetailsParams: ProductDetailsParams?) =
            apply { this.productDetailsParams = productDetailsParams }

        fun setObfuscatedAccountId(obfuscatedAccountId: String?) =
            apply { this.obfuscatedAccountId = obfuscatedAccountId }

        fun build() = BillingFlowParams(productDetailsParams, obfuscatedAccountId)
    }

    companion object {
        /**
         * As above, callable from Java as BillingFlowParams.newBuilder().
         */
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
