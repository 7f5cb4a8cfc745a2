// Stand-in for the Google Places SDK for Android (not served): Places entry point.
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.libraries.places.api.net.HkPlacesClient
import com.google.android.libraries.places.api.net.PlacesClient
import java.util.Locale

object Places {
    private var apiKey: String? = null
    private var locale: Locale? = null

    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, apiKey: String, locale: Locale? = null) {
        // Context and locale are unused here, while the real SDK localises its results by locale.
        this.apiKey = apiKey
        this.locale = locale
    }

    @JvmStatic
    fun isInitialized(): Boolean = apiKey != null

    /** Like the real SDK, fails when initialize has not run. */
    @JvmStatic
    fun createClient(context: Context): PlacesClient {
        check(isInitialized()) { "Places must be initialized first." }
        return HkPlacesClient()
    }
}
