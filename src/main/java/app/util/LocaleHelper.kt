/*
 * Chooses and applies the app language. applyLocale caches the saved choice in LanguageStore,
 * falls back to the system locale when that choice is empty, maps the code to a Locale and pushes
 * it into the context's resources, the system resources and the default locale. setLanguage saves
 * a new code, applies it to both the given context and the application context, and then sends a
 * local broadcast so listeners can refresh.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import android.util.DisplayMetrics
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.symetro.passenger.KTApplication
import com.symetro.passenger.entity.ClsLanguageSetting
import java.util.Locale

object LocaleHelper {
    fun applyLocale(context: Context?): Context? {
        // The preference is read only when no setting is cached, so later calls reuse the first
        // value, which is empty if the first context was null.
        LanguageStore.setting ?: ClsLanguageSetting().apply {
            LanguageStore.setting = this
            localLanguage = context?.getSharedPreferences(
                "SystemSetting", Context.MODE_PRIVATE
            )?.getString("LocalLanguage", "") ?: ""
        }
        val language = LanguageStore.setting?.localLanguage.takeUnless { TextUtils.isEmpty(it) } ?: run {
            val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Resources.getSystem().configuration.locales.get(0)
            else
                Locale.getDefault()
            "${locale.language}_${locale.country}".run {
                // The system fallback is never saved, so it is worked out again on each call. For
                // example, zh_TW with no script gives ZH, zh_HK with script Hans gives CN, and any
                // non-Chinese locale gives ENG.
                if (this == "zh_CN")
                    "CN"
                else if (setOf("zh_HK", "zh_MO", "zh_TW", "zh_SG").contains(this))
                    when (locale.script) {
                        "Hans" -> "CN"
                        "Hant" -> "ZH"
                        else -> "ZH"
                    }
                else "ENG"
            }
        }
        // Any code other than CN or ZH, including ENG, selects English.
        val locale =
                when (language) {
                    "CN" -> Locale.SIMPLIFIED_CHINESE
                    "ZH" -> Locale.TRADITIONAL_CHINESE
                    else -> Locale.ENGLISH
                }
        var newContext: Context? = null
        var dm: DisplayMetrics? = null
        context?.resources?.let { resources ->
            dm = resources.displayMetrics
            resources.configuration?.apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val locales = LocaleList(locale)
                    LocaleList.setDefault(locales)
                    setLocales(locales)
                    // From Android N on, a new configuration context is built and returned; below
                    // N, the given context is returned with its resources updated in place.
                    newContext = context?.createConfigurationContext(this)
                    Locale.setDefault(locale)
                } else
                    setLocale(locale)
                resources.updateConfiguration(this, dm)
            }
        }
        Resources.getSystem().configuration?.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val locales = LocaleList(locale)
                LocaleList.setDefault(locales)
                setLocales(locales)
                Locale.setDefault(locale)
            } else
                setLocale(locale)
            Resources.getSystem().updateConfiguration(this, dm)
        }
        return newContext ?: context
    }

    fun setLanguage(context: Context, language: String) {
        LanguageStore.setting ?: ClsLanguageSetting().apply {
            LanguageStore.setting = this
            localLanguage = context.getSharedPreferences(
                "SystemSetting", Context.MODE_PRIVATE
            ).getString("LocalLanguage", "").toString()
        }
        LanguageStore.setting?.run {
            localLanguage = language
            LanguageStore.setting = this

            context.getSharedPreferences("SystemSetting", Context.MODE_PRIVATE).also { cache ->
                cache.edit().apply {
                    putString("LocalLanguage", localLanguage)
                    // apply writes the preference in the background, while the in-memory setting
                    // is already updated.
                    apply()
                }
            }
            applyLocale(context)
            // The returned contexts are discarded; only the in-place resource and default-locale
            // updates made by these calls remain.
            applyLocale(context.applicationContext)
            val innerIntent = Intent("com.example.changeLanguage")
            LocalBroadcastManager.getInstance(KTApplication.getInstance()).sendBroadcast(innerIntent)
        }
    }
}
