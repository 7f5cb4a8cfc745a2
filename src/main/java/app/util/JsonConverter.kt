/*
 * Converts any object to the given class through a fresh Jackson ObjectMapper, printing the stack
 * trace and returning null on any failure.
 */
package app.util

import com.fasterxml.jackson.databind.ObjectMapper

object JsonConverter {
    fun <T> convertValue(obj: Any?, clazz: Class<T>?): T? = toObj(obj, clazz)

    fun <T> toObj(obj: Any?, clazz: Class<T>?): T? {
        try {
            val mapper = ObjectMapper()
            return mapper.convertValue(obj, clazz)
        } catch (e: Throwable) {
            e.printStackTrace()
            return null
        }
    }
}
