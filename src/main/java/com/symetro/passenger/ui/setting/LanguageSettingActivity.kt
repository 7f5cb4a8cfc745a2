/*
 * Lets the user pick the app language. The three language text views share one listener that maps
 * the tapped view id to an index. The companion switchLanguage turns that index into a code for
 * LocaleHelper.setLanguage and then closes this screen.
 */
package com.symetro.passenger.ui.setting

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.symetro.passenger.R.id as ViewIds
import app.ui.base.BaseActivity
import app.ui.setting.LanguageCloseListener
import app.util.LocaleHelper
import com.symetro.passenger.R

/**
 * 支持中文 繁体 英文
 */
class LanguageSettingActivity : BaseActivity() {
    /**
     * Index 1 is tvCN, 2 is tvMacao and 3 is tvEN. Any other id gives 4, which switchLanguage
     * treats the same as 3.
     */
    private val languageClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val languageIndex = when (v.id) {
                R.id.tvCN -> 1
                R.id.tvMacao -> 2
                R.id.tvEN -> 3
                else -> 4
            }
            switchLanguage(this@LanguageSettingActivity, languageIndex)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_setting)
        // 标题
        val tvTitle: TextView = findViewById(ViewIds.tvTitle)
        tvTitle.text = getString(R.string.language_setting)

        val toolbar = findViewById<View>(ViewIds.toolbar)
        // The toolbar background is set to white here in code, on top of whatever the layout gives
        // it.
        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        // 返回按钮
        val ivLeftBack: ImageView = findViewById(ViewIds.ivLeftBack)
        ivLeftBack.setOnClickListener(LanguageCloseListener(activity = this))

        findViewById<TextView>(ViewIds.tvCN).setOnClickListener(languageClickListener)
        findViewById<TextView>(ViewIds.tvMacao).setOnClickListener(languageClickListener)
        findViewById<TextView>(ViewIds.tvEN).setOnClickListener(languageClickListener)

    }

    companion object {
        // 静态工具方法
        fun switchLanguage(activity: LanguageSettingActivity, languageIndex: Int) {
        // Codes passed to LocaleHelper: 1 → "CN", 2 → "ZH", and 3 or any other index → "ENG".
        when (languageIndex) {
            1 -> LocaleHelper.setLanguage(activity.context, "CN")
            2 -> LocaleHelper.setLanguage(activity.context, "ZH")
            3 -> LocaleHelper.setLanguage(activity.context, "ENG")
            else -> LocaleHelper.setLanguage(activity.context, "ENG")
        }
            // The activity closes right after the language is saved, which returns the user to the
            // previous screen.
            activity.finish()
    }
    }
}
