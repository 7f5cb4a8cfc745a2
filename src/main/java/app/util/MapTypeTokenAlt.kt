/*
 * Captures the same generic Map<String, Any> type as a second Jackson type token.
 */
package app.util

import com.fasterxml.jackson.core.type.TypeReference

class MapTypeTokenAlt : TypeReference<Map<String, Any>>()
