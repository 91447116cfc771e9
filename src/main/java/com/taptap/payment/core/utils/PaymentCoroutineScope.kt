package com.taptap.payment.core.utils

import com.taptap.payment.protocol.utils.report
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The scope payment work runs in; one failed job does not cancel the others, and what a job
 * throws is reported.
 */
internal object PaymentCoroutineScope {
    val scope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> e.report() })
    }

    fun init() {
        scope
    }
}

internal val paymentScope: CoroutineScope
    get() = PaymentCoroutineScope.scope
