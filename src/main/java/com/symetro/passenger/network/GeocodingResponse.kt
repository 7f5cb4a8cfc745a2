/*
 * Decodes a geocoding reply whose JSON keys match the field names, and keeps each result as an
 * untyped map.
 */
package com.symetro.passenger.network

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class GeocodingResponse(val status: String,
                             val results: Array<Map<String, Any>>) {

    /**
     * An empty status and no results, so isSucceed stays false until Jackson fills the fields.
     */
    constructor() : this("", emptyArray())

    val isSucceed: Boolean
        get() = "OK" == status
}
