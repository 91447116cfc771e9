package com.taptap.payment.checkout.page.base

import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity

/**
 * Sets [layoutId] as its content in onCreate.
 */
open class BaseActivity(@LayoutRes layoutId: Int) : FragmentActivity(layoutId)
