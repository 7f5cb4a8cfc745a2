/*
 * Toggles one option row on click. It flips the view's selected state, copies that state into the
 * remarks entry at the captured index, and shows a check icon at the row's end only while the row
 * is selected.
 */
package app.home.select

import android.view.View
import android.widget.TextView
import com.symetro.passenger.R
import com.symetro.passenger.ui.home.SelectOthersActivity

class OtherOptionClickListener(
    private val activity: SelectOthersActivity,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        v!!.isSelected = !v.isSelected
        activity.remarks[position].isSelect = v.isSelected
        val drawable = activity.getDrawable(R.drawable.icon_check)
        // setCompoundDrawables draws nothing unless the drawable has bounds, so the icon is sized
        // to 50 by 50 pixels first.
        drawable?.setBounds(0, 0, 50, 50)
        if (v.isSelected) {
            (v as TextView).setCompoundDrawables(null, null, drawable, null)
        } else {
            (v as TextView).setCompoundDrawables(null, null, null, null)
        }
    }
}
