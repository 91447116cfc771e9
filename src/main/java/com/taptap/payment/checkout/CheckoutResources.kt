package com.taptap.payment.checkout

/**
 * The resources PaymentActivity names, from this package's R. The navigation graph is an xml
 * resource, inflated by NavController.setGraph.
 */
object CheckoutResources {
    object layout {
        val tc_activity_payment = R.layout.tc_activity_payment
    }

    object id {
        val root = R.id.root
        val main = R.id.main
        val navigation_host_fragment = R.id.navigation_host_fragment
        val payment_result_page = R.id.payment_result_page
    }

    object navigation {
        val graph = R.xml.tc_checkout_graph
    }
}
