/*
 * Frame layout that switches its own direct children between three page states: while loading only
 * the Lottie animation shows, on failure only the retry text shows, and when completed every
 * direct child shows except those two. Callers drive it through switchState and register a retry
 * callback with setRetryListener. The animation loops until a non-loading state or detaching from
 * the window cancels it.
 */
package com.taptap.payment.checkout.page.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.taptap.payment.checkout.R

class LoadingWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Inflating with attachToRoot true adds the layout's views to this frame, so they are among
     * the children that the state methods toggle.
     */
    private val rootView = LayoutInflater.from(context)
        .inflate(R.layout.tc_loading_widget_layout, this, true)

    private val refresh = rootView.findViewById<TextView>(R.id.retry)
    private val loading = rootView.findViewById<LottieAnimationView>(R.id.loading)


    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // With infinite repeat the animation never stops on its own, so each path away from
        // loading calls cancelAnimation.
        loading.repeatCount = LottieDrawable.INFINITE
    }

    private fun showCompleted() {
        // The loop sets every direct child first and the lines below then override loading and
        // retry; swapping the order would undo those two settings.
        for (view: View in children) {
            view.visibility = View.VISIBLE
        }
        loading.cancelAnimation()
        loading.visibility = View.GONE
        refresh.visibility = View.GONE
    }

    private fun showFailed() {
        for (view: View in children) {
            view.visibility = View.GONE
        }
        loading.cancelAnimation()
        loading.visibility = View.GONE
        refresh.visibility = View.VISIBLE
    }

    private fun showLoading() {
        for (view: View in children) {
            view.visibility = View.GONE
        }
        loading.playAnimation()
        loading.visibility = View.VISIBLE
        refresh.visibility = View.GONE
    }

    override fun onDetachedFromWindow() {
        loading.cancelAnimation()
        super.onDetachedFromWindow()
    }


    fun setRetryListener(listener: () -> Unit) {
        refresh.setOnClickListener { listener() }
    }

    /**
     * Each state is a singleton object, so the is-checks act as identity tests; a new PageState
     * subclass would fall through every branch and change nothing.
     */
    fun switchState(pageState: PageState) {
        if (pageState is PageState.Loading) {
            showLoading()
            return
        }
        if (pageState is PageState.Failed) {
            showFailed()
            return
        }
        if (pageState is PageState.Completed) {
            showCompleted()
            return
        }
    }

    sealed class PageState {
        object Loading : PageState()
        object Failed : PageState()
        object Completed : PageState()
    }
}
