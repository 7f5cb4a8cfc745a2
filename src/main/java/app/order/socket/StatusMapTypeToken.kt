package app.order.socket

import com.fasterxml.jackson.core.type.TypeReference

/**
 * Socket 回傳 JSON 解析用 type token。
 */
internal class StatusMapTypeToken : TypeReference<Map<String, Any>>()
