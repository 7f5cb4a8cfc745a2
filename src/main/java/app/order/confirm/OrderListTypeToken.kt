/*
 * Captures List<ClsOrder> for Jackson so that converted elements become ClsOrder.
 */
package app.order.confirm

import com.symetro.passenger.entity.ClsOrder
import com.fasterxml.jackson.core.type.TypeReference

class OrderListTypeToken : TypeReference<List<ClsOrder>>()
