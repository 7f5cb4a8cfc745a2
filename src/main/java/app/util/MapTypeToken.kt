/*
 * Captures Map<String, Any> as a generic type for Jackson deserialization.
 */
package app.util

import com.fasterxml.jackson.core.type.TypeReference

class MapTypeToken : TypeReference<Map<String, Any>>()
