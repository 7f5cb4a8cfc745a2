/*
 * Keeps the popup's counter current by showing the comment field's length over 100 after every
 * change. For example, 37 characters gives "37/100".
 */
package app.popup

import android.text.Editable
import android.text.TextWatcher

internal class CommentTextWatcher(val owner: AppraisePopup) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        owner.numberText.text = owner.evaluateInput.text.length.toString() + "/100"
    }

    override fun afterTextChanged(s: Editable?) {}
}
