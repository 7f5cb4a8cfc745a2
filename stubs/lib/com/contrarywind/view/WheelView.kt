// Stand-in for Android-PickerView's wheel (not served): a NumberPicker whose displayed values are
// the items; a user change of the value reports the new index to the item-selected listener.
package com.contrarywind.view

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NumberPicker(context, attrs) {
    private var cyclic = false
    private var itemSelectedListener: ((Int) -> Unit)? = null

    init {
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        // Reports each value change at once, whereas the library's wheel reports the index only
        // after scrolling settles.
        setOnValueChangedListener { _, _, newVal -> itemSelectedListener?.invoke(newVal) }
    }

    /** Replaces the items, keeping the current index where it still fits. */
    fun setItems(items: List<*>) {
        val current = value
        displayedValues = null
        minValue = 0
        maxValue = maxOf(items.size - 1, 0)
        if (items.isNotEmpty()) displayedValues = items.map { it.toString() }.toTypedArray()
        wrapSelectorWheel = cyclic
        currentItem = current
    }

    /** Out-of-range indexes (e.g. -1) are clamped. */
    var currentItem: Int
        get() = value
        set(index) {
            value = index.coerceIn(minValue, maxValue)
        }

    fun setCyclic(cyclic: Boolean) {
        this.cyclic = cyclic
        wrapSelectorWheel = cyclic
    }

    fun setOnItemSelectedListener(listener: ((Int) -> Unit)?) {
        itemSelectedListener = listener
    }
}
