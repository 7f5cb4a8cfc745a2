// Stand-in for Android-PickerView (not served): a three-wheel, non-linked options picker built from
// PickerOptions.layoutRes, whose wheels are R.id.options1/2/3 (com.contrarywind.view.WheelView).
package com.bigkoo.pickerview.view

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bigkoo.pickerview.configure.PickerOptions
import com.contrarywind.view.WheelView
import com.symetro.passenger.R

class OptionsPickerView<T>(private val options: PickerOptions) {
    private val context = checkNotNull(options.context) { "PickerOptions.context is not set" }
    /**
     * Always inflates layoutRes, which must hold the three wheel ids; the library inflates it only
     * when customListener is set, and otherwise uses its own layout.
     */
    private val contentView: View = LayoutInflater.from(context).inflate(options.layoutRes, null)
    private val wheel1: WheelView = contentView.findViewById(R.id.options1)
    private val wheel2: WheelView = contentView.findViewById(R.id.options2)
    private val wheel3: WheelView = contentView.findViewById(R.id.options3)
    private var dialog: Dialog? = null

    init {
        options.customListener?.customLayout(contentView)
        wheel1.setCyclic(options.cyclic1)
        wheel2.setCyclic(options.cyclic2)
        wheel3.setCyclic(options.cyclic3)
        for (wheel in listOf(wheel1, wheel2, wheel3)) {
            wheel.setOnItemSelectedListener { onItemSelected() }
        }
    }

    /** Three independent (non-linked) lists; a null list hides its wheel. */
    fun setNPicker(options1Items: List<T>?, options2Items: List<T>?, options3Items: List<T>?) {
        wheel1.setItems(options1Items.orEmpty())
        wheel1.currentItem = 0
        wheel2.setItems(options2Items.orEmpty())
        wheel2.visibility = if (options2Items == null) View.GONE else View.VISIBLE
        wheel3.setItems(options3Items.orEmpty())
        wheel3.visibility = if (options3Items == null) View.GONE else View.VISIBLE
        reSetCurrentItems()
    }

    fun setSelectOptions(option1: Int, option2: Int, option3: Int) {
        options.option1 = option1
        options.option2 = option2
        options.option3 = option3
        reSetCurrentItems()
    }

    /** Hands the current wheel positions to the select listener. */
    fun returnData() {
        options.optionsSelectListener?.onOptionsSelect(wheel1.currentItem, wheel2.currentItem, wheel3.currentItem, null)
    }

    fun show() {
        if (options.isDialog) {
            val shown = dialog ?: Dialog(context).also { it.setContentView(contentView); dialog = it }
            shown.show()
        } else if (!isShowing()) {
            // Without decorView this stub falls back to the activity's content view, where the
            // library uses the window's decor view; show and dismiss also skip the library's slide
            // animations.
            val parent = options.decorView
                ?: (context as? Activity)?.findViewById(android.R.id.content)
                ?: throw IllegalStateException("PickerOptions.decorView is not set")
            parent.addView(
                contentView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
            )
            contentView.requestFocus()
        }
    }

    fun dismiss() {
        if (options.isDialog) {
            dialog?.dismiss()
        } else {
            (contentView.parent as? ViewGroup)?.removeView(contentView)
        }
    }

    fun isShowing(): Boolean = if (options.isDialog) dialog?.isShowing == true else contentView.parent != null

    private fun reSetCurrentItems() {
        wheel1.currentItem = options.option1
        wheel2.currentItem = options.option2
        wheel3.currentItem = options.option3
    }

    /** The library's item-selected path: reports all three current positions. */
    private fun onItemSelected() {
        options.optionsSelectChangeListener?.onOptionsSelectChanged(wheel1.currentItem, wheel2.currentItem, wheel3.currentItem)
    }
}
