/*
 * Process-wide holder for the language setting, which stays null until LocaleHelper first loads
 * it.
 */
package app.util

import com.symetro.passenger.entity.ClsLanguageSetting

object LanguageStore {
    var setting: ClsLanguageSetting? = null
}
