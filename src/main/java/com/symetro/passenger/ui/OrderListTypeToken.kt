/*
 * Jackson type token letting loadOrderList convert orders into ArrayList<ClsOrder>.
 */
package com.symetro.passenger.ui

import com.symetro.passenger.entity.ClsOrder
import com.fasterxml.jackson.core.type.TypeReference

class OrderListTypeToken : TypeReference<ArrayList<ClsOrder>>() {
}
