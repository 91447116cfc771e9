/*
 * Builds the list of products a details query asks for, each a product id and type, through nested
 * builders reached by newBuilder(). Nothing is checked, so the list and both fields may be null.
 */
package com.taptap.payment.iap.api

class QueryProductDetailsParams private constructor(val productList: List<Product>?) {

    class Product private constructor(val productId: String?, val productType: String?) {
        class Builder {
            private var productId: String? = null
            private var productType: String? = null

            fun setProductId(productId: String?) = apply { this.productId = productId }

            fun setProductType(productType: String?) = apply { this.productType = productType }

            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList: List<Product>? = null

        /**
         * Keeps the caller's list reference, so changes to that list before build show in the
         * params.
         */
        fun setProductList(productList: List<Product>?) = apply { this.productList = productList }

        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
