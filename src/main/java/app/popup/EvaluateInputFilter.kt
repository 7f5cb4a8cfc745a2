/*
 * Stateless text filter that one shared instance applies to free-text inputs, checking each
 * inserted character on its own.
 */
package app.popup

import android.text.InputFilter
import android.text.Spanned

/**
 * Input filter for comments, reasons and remarks: drops emoji and other pictographs (characters
 * outside the Basic Multilingual Plane and symbol characters), keeping letters, digits, CJK text
 * and punctuation.
 */
class EvaluateInputFilter private constructor() : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = StringBuilder()
        var changed = false
        for (i in start until end) {
            val c = source[i]
            val type = Character.getType(c)
            // An emoji arrives as two surrogate chars, so both halves are dropped, while a symbol
            // inside the BMP is caught by the OTHER_SYMBOL type.
            if (type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt()) {
                changed = true
            } else {
                kept.append(c)
            }
        }
        // Returning null keeps the source unchanged; pasting "ok" followed by an emoji returns
        // just "ok".
        return if (changed) kept else null
    }

    companion object {
        private val instance = EvaluateInputFilter()

        fun getInstance(): InputFilter = instance
    }
}
