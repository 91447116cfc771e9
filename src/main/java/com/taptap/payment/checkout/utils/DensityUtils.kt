/*
 * Converts dp to pixels and reads the screen height in pixels.
 */
package com.taptap.payment.checkout.utils

import android.content.Context
import android.content.res.Resources

object DensityUtils {
    /**
     * System metrics: 8dp at density 2.75 gives 22px.
     */
    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
