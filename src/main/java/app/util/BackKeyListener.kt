/*
 * Dialog key listener that consumes back key events whose repeat count is zero, so the first back
 * press does not close the dialog.
 */
package app.util

import android.content.DialogInterface
import android.view.KeyEvent

object BackKeyListener : DialogInterface.OnKeyListener
{
    override fun onKey(di: DialogInterface?, i: Int, event: KeyEvent?): Boolean {
        return i == KeyEvent.KEYCODE_BACK && event != null && event.repeatCount == 0
    }

}
