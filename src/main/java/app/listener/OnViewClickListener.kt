/*
 * Callback interface reporting a clicked view together with an Int position.
 */
package app.listener

import android.view.View

interface OnViewClickListener {
    fun onViewClicked(view: View, position: Int)
}
