// Stand-in for the Google Places SDK for Android (not served): one autocomplete prediction.
package com.google.android.libraries.places.api.model

import android.text.SpannableString
import android.text.Spanned
import android.text.style.CharacterStyle

/** Primary text = place name, secondary = address, full = "香港" + address. */
class AutocompletePrediction(
    val placeId: String,
    private val primaryText: String,
    private val secondaryText: String,
    private val fullText: String,
    private val query: String
) {
    fun getPrimaryText(matchStyle: CharacterStyle?): SpannableString = styled(primaryText, matchStyle)

    fun getSecondaryText(matchStyle: CharacterStyle?): SpannableString = styled(secondaryText, matchStyle)

    fun getFullText(matchStyle: CharacterStyle?): SpannableString = styled(fullText, matchStyle)

    /** Applies the style to the first match of the query, as the real SDK marks matched text. */
    private fun styled(text: String, style: CharacterStyle?): SpannableString {
        val result = SpannableString(text)
        // Only the first case-insensitive occurrence of the whole query is marked, while real
        // predictions can mark several matched ranges.
        val start = if (query.isEmpty()) -1 else text.indexOf(query, ignoreCase = true)
        if (style != null && start >= 0) {
            result.setSpan(CharacterStyle.wrap(style), start, start + query.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return result
    }
}
