package com.symetro.passenger.network

import g.f.a.a.f
import g.f.a.a.p_2

@f(fieldVisibility = f.a.ANY, getterVisibility = f.a.NONE)
@p_2(ignoreUnknown = true)
data class PlaceDetailResponse(val status: String,
                               val result: Map<String, Any>) {

    /**
     * The default has an empty status, so isSucceed is false.
     */
    constructor() : this("", emptyMap())

    val isSucceed: Boolean
        get() = "OK" == status
}
