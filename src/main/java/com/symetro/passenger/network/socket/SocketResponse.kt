package com.symetro.passenger.network.socket

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.util.Collections

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
data class SocketResponse(val Code: String,
                          val Desc: String,
                          val Msg_ID: String,
                          val Msg_Type: Int,
                          val Head: SocketHeader,
                          val Json: Any) {

    /**
     * Json defaults to a non-null map when the payload has no Json key.
     */
    constructor() : this("", "","", 0, SocketHeader(), Collections.singletonMap("", ""))

    fun isSucceed(): Boolean {
        // Only the exact code "00" counts as success; any other code fails.
        return Code == "00"
    }
}
