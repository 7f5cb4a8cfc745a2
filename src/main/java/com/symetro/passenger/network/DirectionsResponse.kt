/*
 * Decodes a directions reply whose JSON keys match the field names, and keeps each route as an
 * untyped map.
 */
package com.symetro.passenger.network

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class DirectionsResponse(val status: String,
                              val routes: Array<Map<String, Any>>) {

    /**
     * An empty status and no routes, so isSucceed stays false until Jackson fills the fields.
     */
    constructor() : this("", emptyArray())

    val isSucceed: Boolean
        get() = "OK" == status
}
