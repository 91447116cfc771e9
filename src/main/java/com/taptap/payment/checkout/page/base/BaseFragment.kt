/*
 * Base fragment that inflates the layout its constructor is given.
 */
package com.taptap.payment.checkout.page.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Its view is [layoutId], inflated into the container without attaching.
 */
open class BaseFragment(@LayoutRes private val layoutId: Int) : Fragment(layoutId) {
    /**
     * False for attachToRoot leaves attaching to the fragment manager; attaching here as well
     * would give the view a parent twice and throw.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(layoutId, container, false)
}
