package com.symetro.passenger.network

import g.f.a.a.f
import g.f.a.a.p_2
import java.util.Collections

@f(fieldVisibility = f.a.ANY, getterVisibility = f.a.NONE)
@p_2(ignoreUnknown = true)
data class ApiResponse<T>(
    val Status: String,
    val ErrorCode: String,
    val ErrorMsg: String,
    val JsonResult: T
) {
    /**
     * The placeholder JsonResult is a one-entry map. Because the cast is unchecked, a non-map T
     * fails only when used.
     */
    @Suppress("UNCHECKED_CAST")
    constructor() :this("", "", "", Collections.singletonMap("","") as T)

    val isSucceed: Boolean
        get() = "1" == Status

    val isTokenInvalid: Boolean
        get() = "2" == Status

    val isAccountLock: Boolean
        get() = "311" == Status || "312" == Status

}
