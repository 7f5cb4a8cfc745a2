/*
 * Holds the sender ID, receiver ID and token from a socket message's head, which Jackson reads
 * directly from the fields as named.
 */
package com.symetro.passenger.network.socket

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
data class SocketHeader(val From_ID: String,
                        val To_ID: String,
                        val Token: String) {
    /**
     * No-argument constructor that gives Jackson an instance with all three values empty, ready to
     * fill from JSON.
     */
    constructor() : this("", "","")
}
