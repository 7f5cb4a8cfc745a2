/*
 * Column-name constants of the advertisement table, so every reader spells them the same way.
 */
package com.symetro.passenger.entity

/**
 * Column names of the Advertisement table.
 */
object AdsTB {
    const val AD_ID = "AdID"
    const val APP_ID = "AppID"
    const val PIC = "Pic"
    const val REMARK = "Remark"
    const val URL = "Url"
    const val UPDATE_DATE = "Update_Date"
}
