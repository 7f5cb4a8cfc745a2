/*
 * Message record that Jackson fills from the server's capitalised keys, reading fields directly
 * and skipping unknown keys; the traffic loader converts whole lists of it.
 */
package com.symetro.passenger.entity

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * A system or traffic message, in the list and in its detail.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClsMsg(
    @field:JsonProperty("ID") var ID: String,
    @field:JsonProperty("Title") var title: String,
    @field:JsonProperty("ReleaseTime") var releaseTime: String,
    @field:JsonProperty("Content") var content: String,
    @field:JsonProperty("Location") var location: String,
    @field:JsonProperty("Latitude") var latitude: Double,
    @field:JsonProperty("Longitude") var longitude: Double,
    @field:JsonProperty("Pic") var pic: String
) : Serializable {
    /**
     * Jackson needs this no-argument constructor; missing keys leave empty strings and 0.0
     * coordinates.
     */
    constructor() : this("", "", "", "", "", 0.0, 0.0, "")
}
