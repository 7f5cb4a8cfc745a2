/*
 * Decodes a place-detail reply whose JSON keys match the field names, and keeps the single result
 * as an untyped map.
 */
package com.symetro.passenger.network

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class PlaceDetailResponse(val status: String,
                               val result: Map<String, Any>) {

    /**
     * An empty status and an empty result map, so isSucceed stays false until Jackson fills the
     * fields.
     */
    constructor() : this("", emptyMap())

    val isSucceed: Boolean
        get() = "OK" == status
}
