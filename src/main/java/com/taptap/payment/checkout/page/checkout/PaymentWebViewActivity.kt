/*
 * Shows a single web page in a full-screen activity with a title bar and a close button, taking
 * the title and URL from intent extras keyed by the companion constants. onCreate inflates the
 * layout before any lazily found view is touched, loads the URL only when one was given and then
 * sets up the WebView. The back key walks the page history before leaving the activity, and
 * onDestroy releases the WebView.
 */
package com.taptap.payment.checkout.page.checkout

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.taptap.payment.checkout.R

import kotlin.LazyThreadSafetyMode

class PaymentWebViewActivity : Activity() {


    companion object {
        const val INTENT_PARAMS_TITLE = "intent_params_title"
        const val INTENT_PARAMS_URL = "intent_params_url"
    }

    /**
     * Looked up on first access, so these are only usable after setContentView in onCreate.
     */
    private val closeView: ImageView by lazy { findViewById(R.id.close) }
    private val titleView: TextView by lazy { findViewById(R.id.title) }
    private val webView: WebView by lazy { findViewById(R.id.web_view) }


    private val intentTitle: String? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(INTENT_PARAMS_TITLE)
    }

    private val intentUrl: String? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(INTENT_PARAMS_URL)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        val contentView =
            LayoutInflater.from(this).inflate(R.layout.tc_activity_payment_webview, null)
        setContentView(contentView)
        closeView.setOnClickListener {
            finish()
        }
        titleView.text = intentTitle
        if (!TextUtils.isEmpty(intentUrl)) {
            // orEmpty only satisfies the non-null parameter; the check above already ensures a
            // non-empty URL.
            webView.loadUrl(intentUrl.orEmpty())
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Wide viewport with overview mode zooms out so a page wider than the screen fits its
        // width.
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true

        webView.settings.run {
            javaScriptEnabled = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes Back; with no history the default handling finishes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
