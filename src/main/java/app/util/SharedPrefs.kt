/*
 * Stores a single value in a private SharedPreferences file, using prefKey both as the file name
 * and as the entry's key, so each instance holds one value. get and put choose their path from the
 * runtime type of the default or value. Long, String, Int, Boolean and Float use the native
 * preference types. Any other type is Java-serialized, read as ISO-8859-1 text and URL-encoded
 * into a string entry. The default passed to get must be the same kind of value that put stored,
 * because its type decides how the entry is read.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import com.symetro.passenger.KTApplication
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset

class SharedPrefs(private val prefKey: String) {
    /**
     * Opened on first access through the application instance, so the application must exist
     * before then.
     */
    val prefs: SharedPreferences by lazy {
        KTApplication.getInstance().getSharedPreferences(prefKey, Context.MODE_PRIVATE)
    }

    val all: Map<String, *>
        get() = prefs.all

    fun getString(default: String): String = get(default)

    fun clear() = prefs.edit().clear().apply()

    @Suppress("UNCHECKED_CAST")
    fun <T> get(`default`: T): T {
        val key = prefKey
        // A default of any other type, such as a list, sends the read through deserialization. An
        // empty, malformed or non-serialized entry leaves obj null, so the default is returned.
        val res: Any? = when (`default`) {
            is Long -> prefs.getLong(key, `default`)
            is String -> prefs.getString(key, `default`) ?: ""
            is Int -> prefs.getInt(key, `default`)
            is Boolean -> prefs.getBoolean(key, `default`)
            is Float -> prefs.getFloat(key, `default`)
            else -> {
                // Other types are stored as a URL-encoded, ISO-8859-1 serialized object
                val serialized = prefs.getString(key, "") ?: ""
                var obj: Any? = null
                try {
                    val data = URLDecoder.decode(serialized, "UTF-8")
                    // ISO-8859-1 maps each char back to exactly one byte, which reverses the
                    // byte-to-char step in put.
                    val bArray = data.toByteArray(Charset.forName("ISO-8859-1"))
                    val bis = ByteArrayInputStream(bArray)
                    val ois = ObjectInputStream(bis)
                    obj = ois.readObject()
                    ois.close()
                    bis.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                obj ?: `default`
            }
        }
        return res as T
    }

    fun <T> put(value: T) {
        val key = prefKey
        with(prefs.edit()) {
            when (value) {
                is Long -> putLong(key, value)
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                is Float -> putFloat(key, value)
                else -> {
                    var data = ""
                    try {
                        val bos = ByteArrayOutputStream()
                        val oos = ObjectOutputStream(bos)
                        oos.writeObject(value)
                        // ISO-8859-1 turns every byte into one char, so the binary serialized data
                        // survives as a String; URL-encoding then turns it into an ASCII-only
                        // string.
                        val raw = bos.toString("ISO-8859-1")
                        data = try {
                            URLEncoder.encode(raw, "UTF-8")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            raw
                        }
                        oos.close()
                        bos.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // If serialization throws, data stays empty and an empty string is stored,
                    // which get later reads back as its default.
                    putString(key, data)
                }
            }.apply()
        }
    }
}
