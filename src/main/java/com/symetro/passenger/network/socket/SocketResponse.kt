/*
 * Models a socket reply as Jackson reads it: a result code, a description, a message ID and type,
 * a SocketHeader head and a free-form Json body. Unknown keys are skipped, and the JSON names come
 * from the field annotations.
 */
package com.symetro.passenger.network.socket

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Collections

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
data class SocketResponse(@field:JsonProperty("Code") val code: String,
                          @field:JsonProperty("Desc") val desc: String,
                          @field:JsonProperty("Msg_ID") val msg_ID: String,
                          @field:JsonProperty("Msg_Type") val msg_Type: Int,
                          @field:JsonProperty("Head") val head: SocketHeader,
                          @field:JsonProperty("Json") val json: Any) {

    /**
     * Defaults are empty strings, type 0, an empty header and a one-entry map as the body.
     */
    constructor() : this("", "","", 0, SocketHeader(), Collections.singletonMap("", ""))

    /**
     * True only for the exact code "00"; every other code counts as failure.
     */
    fun isSucceed(): Boolean {
        return code == "00"
    }
}
