/*
 * Builds the about screen: it sets the title and back button, shows the installed version name,
 * and renders the introduction text with its email addresses turned into tappable links. The first
 * linked address is also tinted blue.
 */
package com.symetro.passenger.ui.setting

import android.content.pm.PackageInfo
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.util.Linkify
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.symetro.passenger.R.id as ViewIds
import app.ui.base.BaseActivity
import app.ui.setting.AboutUsCloseListener
import com.symetro.passenger.R

/**
 * 关于我们
 */
class AboutUsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)

        // 设置标题
        findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.about_us)

        // 返回按钮
        findViewById<ImageView>(ViewIds.ivLeftBack).setOnClickListener(AboutUsCloseListener(activity = this))

        // 获取当前版本号
        val pm = context.packageManager
        // Flag 0 asks for no extra package details, because only versionName is read below and
        // passed into the current_version format string.
        val pgInfo: PackageInfo = pm.getPackageInfo(context.packageName, 0)

        val tvVersion = findViewById<TextView>(ViewIds.tvVersion)
        tvVersion.text = getString(R.string.current_version, pgInfo.versionName)

        // 设置Spannable
        val introduce = getString(R.string.introduce1)
        val spannableStringBuilder = SpannableString(introduce)
        // Linkify adds a URLSpan in place for each email address it finds in the introduction
        // string. The string resource is expected to contain at least one address, because urls[0]
        // is read below without a check.
        Linkify.addLinks(spannableStringBuilder, Linkify.EMAIL_ADDRESSES)
        val urls: Array<android.text.style.URLSpan> =
            spannableStringBuilder.getSpans(0, introduce.length, android.text.style.URLSpan::class.java)
        // Only the first link's range gets the colour span. Any further addresses stay clickable
        // but keep the default link colour.
        spannableStringBuilder.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue)),
            spannableStringBuilder.getSpanStart(urls[0]),
            spannableStringBuilder.getSpanEnd(urls[0]),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val tvIntroduce = findViewById<TextView>(ViewIds.tvIntroduce)
        // Without a LinkMovementMethod the URLSpans are drawn but do not react to taps.
        tvIntroduce.movementMethod = LinkMovementMethod.getInstance()
        // A fully transparent highlight means no coloured background flashes over a link when it
        // is pressed.
        tvIntroduce.highlightColor = Color.parseColor("#00000000")
        tvIntroduce.text = spannableStringBuilder
    }
}
