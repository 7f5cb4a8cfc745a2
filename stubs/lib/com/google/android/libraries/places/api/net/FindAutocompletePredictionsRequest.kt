// Stand-in for the Google Places SDK for Android (not served): autocomplete request and its builder.
package com.google.android.libraries.places.api.net

import com.google.android.gms.tasks.CancellationToken
import com.google.android.libraries.places.api.model.AutocompleteSessionToken

class FindAutocompletePredictionsRequest private constructor(
    val query: String?,
    val countries: List<String>,
    val sessionToken: AutocompleteSessionToken?,
    val cancellationToken: CancellationToken?
) {
    class Builder {
        private var query: String? = null
        private var countries: List<String> = emptyList()
        private var sessionToken: AutocompleteSessionToken? = null
        private var cancellationToken: CancellationToken? = null

        fun setQuery(query: String?): Builder = apply { this.query = query }
        fun setCountries(vararg countries: String): Builder = apply { this.countries = countries.toList() }
        fun setCountries(countries: List<String>): Builder = apply { this.countries = countries.toList() }
        fun setSessionToken(sessionToken: AutocompleteSessionToken?): Builder = apply { this.sessionToken = sessionToken }
        fun setCancellationToken(cancellationToken: CancellationToken?): Builder =
            apply { this.cancellationToken = cancellationToken }

        fun build(): FindAutocompletePredictionsRequest =
            FindAutocompletePredictionsRequest(query, countries, sessionToken, cancellationToken)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
