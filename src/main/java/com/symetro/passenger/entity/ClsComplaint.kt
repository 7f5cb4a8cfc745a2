/*
 * Complaint record as the server sends it, read by Jackson field by field. The JSON names are
 * capitalised and differ from the Kotlin names, so each field carries its own JsonProperty.
 * Getters are ignored and unknown keys skipped, so extra server fields do not break parsing.
 * Serializable lets it be passed as a Serializable extra.
 */
package com.symetro.passenger.entity

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * A complaint about an order, in the record list and in its detail.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClsComplaint(
    @field:JsonProperty("ComplaintID") var complaintID: String,
    @field:JsonProperty("TradeNO") var tradeNO: String,
    @field:JsonProperty("Comment") var comment: String,
    @field:JsonProperty("CreateDateTime") var createDateTime: String,
    @field:JsonProperty("Status") var status: Int,
    @field:JsonProperty("SendOrderTime") var sendOrderTime: String,
    @field:JsonProperty("StartPoint") var startPoint: String,
    @field:JsonProperty("EndPoint") var endPoint: String,
    @field:JsonProperty("MidPoint") var midPoint: String,
    @field:JsonProperty("DriverPlateNO") var driverPlateNO: String,
    @field:JsonProperty("TaxiType") var taxiType: Int,
    @field:JsonProperty("ProcessResult") var processResult: String,
    @field:JsonProperty("UpdateDateTime") var updateDateTime: String
) : Serializable {
    /**
     * The no-argument constructor gives Jackson a blank object to fill; keys absent from the JSON
     * keep these empty values.
     */
    constructor() : this("", "", "", "", 0, "", "", "", "", "", 0, "", "")
}
