package com.symetro.passenger.network

import g.f.a.a.f
import g.f.a.a.p_2

@f(fieldVisibility = f.a.ANY, getterVisibility = f.a.NONE)
@p_2(ignoreUnknown = true)
data class TextSearchResponse(val status: String,
                              val candidates: Array<Map<String, Any>>) {

    constructor() : this("", emptyArray())

    /**
     * Only the exact text "OK" counts as success. An empty status fails.
     */
    val isSucceed: Boolean
        get() = "OK" == status
}
