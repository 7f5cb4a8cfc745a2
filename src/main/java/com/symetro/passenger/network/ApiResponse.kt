/*
 * Wraps a reply from the app's own server: Jackson fills the four capitalized fields, and the
 * boolean getters sort the reply by its status code.
 */
package com.symetro.passenger.network

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Collections

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ApiResponse<T>(
    @field:JsonProperty("Status") val status: String,
    @field:JsonProperty("ErrorCode") val errorCode: String,
    @field:JsonProperty("ErrorMsg") val errorMsg: String,
    @field:JsonProperty("JsonResult") val jsonResult: T
) {
    /**
     * The map cast to T is unchecked under erasure, so a wrong T only shows up where jsonResult is
     * used.
     */
    @Suppress("UNCHECKED_CAST")
    constructor() :this("", "", "", Collections.singletonMap("","") as T)

    val isSucceed: Boolean
        get() = "1" == status

    val isTokenInvalid: Boolean
        get() = "2" == status

    /**
     * Either of the two codes counts as a locked account.
     */
    val isAccountLock: Boolean
        get() = "311" == status || "312" == status

}
