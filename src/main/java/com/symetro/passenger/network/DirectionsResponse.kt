package com.symetro.passenger.network

import g.f.a.a.f
import g.f.a.a.p_2

@f(fieldVisibility = f.a.ANY, getterVisibility = f.a.NONE)
@p_2(ignoreUnknown = true)
data class DirectionsResponse(val status: String,
                              val routes: Array<Map<String, Any>>) {

    /**
     * With an empty status, isSucceed is false and routes holds nothing.
     */
    constructor() : this("", emptyArray())

    /**
     * Only the exact text "OK" counts as success. Case and blanks matter.
     */
    val isSucceed: Boolean
        get() = "OK" == status
}
