/*
 * Shows an ad's web page in an embedded WebView, taking the title and address from the
 * "para_title" and "para_url" intent extras, either of which becomes empty when absent. A back
 * press reports RESULT_OK to whichever activity started this one.
 */
package com.symetro.passenger.ui.loading

import android.app.Activity
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebViewClient
import app.ui.ads.AdsCloseListener
import app.ui.base.BaseActivity
import com.symetro.passenger.R
import kotlinx.android.synthetic.main.activity_ads_web.*

class AdsWebActivity : BaseActivity() {

    private var url: String = ""
    private var title: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ads_web)

        title = intent?.getStringExtra("para_title") ?: ""
        url = intent?.getStringExtra("para_url") ?: ""

        tvTitle.text = title
        wvAds.settings.javaScriptCanOpenWindowsAutomatically = true
        wvAds.settings.setLoadsImagesAutomatically(true)
        wvAds.settings.loadWithOverviewMode = true
        wvAds.settings.setDomStorageEnabled(true)
        wvAds.settings.mediaPlaybackRequiresUserGesture = true
        wvAds.settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW)

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        wvAds.webViewClient = WebViewClient()
        wvAds.loadUrl(url)

        ivLeftBack.setOnClickListener(AdsCloseListener(this))
    }

    override fun onBackPressed() {
        // The result has to be set before super, because super finishes the activity and the
        // result is delivered then.
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }
}
