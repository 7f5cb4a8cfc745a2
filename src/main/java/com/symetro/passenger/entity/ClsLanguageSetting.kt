/*
 * Plain holder for one setting, empty until a saved value is set.
 */
package com.symetro.passenger.entity

/**
 * The app language saved in SystemSetting/LocalLanguage: "CN", "ZH", "ENG", or "" for the system's.
 */
class ClsLanguageSetting {
    var localLanguage: String = ""
}
