/*
 * Holds a route's polyline, distance and duration, each as text and number.
 */
package com.symetro.passenger.entity

data class ClsRoute(
    var polyline: String,
    var distanceText: String,
    val distanceValue: Int,
    var durationText: String,
    var durationValue: Int
)
