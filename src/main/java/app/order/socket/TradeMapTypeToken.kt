/*
 * A type token that lets Jackson read a JSON object into a string-keyed Map.
 */
package app.order.socket

import com.fasterxml.jackson.core.type.TypeReference

internal class TradeMapTypeToken : TypeReference<Map<String, Any>>()
