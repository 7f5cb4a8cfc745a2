/*
 * Shows a legal page in a WebView. The page is chosen by the int extra "para_privacy_type": 1 is
 * the privacy policy, 2 is the user agreement, and any other value uses the clause title with the
 * privacy page. The activity's pause, resume and destroy callbacks are forwarded to the WebView.
 */
package com.symetro.passenger.ui.setting

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.symetro.passenger.R.id as ViewIds
import app.ui.base.BaseActivity
import app.ui.setting.PrivacyCloseListener
import com.symetro.passenger.R

/**
 * 隐私协议/ 用户协议/ 条款
 */
class PrivacyActivity : BaseActivity() {
    /**
     * Stays 1 when the intent carries no such extra, so the privacy page is the default.
     */
    private var privacyType = 1
    private var url = ""

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_privacy)

        // 获取传递过来的类型
        intent?.let {
            privacyType = it.getIntExtra("para_privacy_type", 1)
        }

        when (privacyType) {
            1 -> {
                findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.register_teams_2)
                // The file name is appended to html_host with no separator added, so that host
                // string must end with the path separator itself.
                url = getString(R.string.html_host) + "Privacy.html"
            }
            2 -> {
                findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.register_teams_1)
                url = getString(R.string.html_host) + "UserProtocol.html"
            }
            else -> {
                findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.clause)
                // The clause entry reuses Privacy.html and differs from type 1 only in its title;
                // SettingClickHandler opens this branch with type 3.
                url = getString(R.string.html_host) + "Privacy.html"
            }
        }

        // 配置 WebView
        val webView = findViewById<WebView>(ViewIds.wvPrivacy)
        // A plain WebChromeClient is set before the URL is loaded.
        webView.webChromeClient = WebChromeClient()
        findViewById<WebView>(ViewIds.wvPrivacy).loadUrl(url)

        // 返回按钮
        val ivLeftBack: ImageView = findViewById(ViewIds.ivLeftBack)
        ivLeftBack.setOnClickListener(PrivacyCloseListener(activity = this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the WebView's resources when the screen is destroyed.
        findViewById<WebView>(ViewIds.wvPrivacy).destroy()
    }

    override fun onPause() {
        super.onPause()
        // Pausing and resuming are forwarded so the WebView's own processing stops and restarts
        // along with the screen.
        findViewById<WebView>(ViewIds.wvPrivacy).onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(ViewIds.wvPrivacy).onResume()
    }
}
