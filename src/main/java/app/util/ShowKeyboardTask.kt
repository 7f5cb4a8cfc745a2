/*
 * Timer task that asks the input method manager to show the soft keyboard for an EditText. It
 * prints the stack trace of any exception instead of passing it on.
 */
package app.util

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.util.TimerTask

class ShowKeyboardTask(private val context: Context, private val text: EditText) : TimerTask() {
    override fun run() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        try {
            imm.showSoftInput(text, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
