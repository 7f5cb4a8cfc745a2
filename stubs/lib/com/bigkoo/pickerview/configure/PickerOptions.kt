// Stand-in for Android-PickerView (not served): the picker's options, as public fields.
package com.bigkoo.pickerview.configure

import android.content.Context
import android.view.ViewGroup
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener

class PickerOptions(@JvmField val buildType: Int) {
    @JvmField var optionsSelectListener: OnOptionsSelectListener? = null
    @JvmField var optionsSelectChangeListener: OnOptionsSelectChangeListener? = null
    @JvmField var customListener: CustomListener? = null
    @JvmField var context: Context? = null
    @JvmField var decorView: ViewGroup? = null
    /**
     * Starts at 0 here; the library's constructor instead sets it to its own options or time
     * layout, chosen by buildType.
     */
    @JvmField var layoutRes: Int = 0
    @JvmField var isDialog: Boolean = false

    @JvmField var option1: Int = 0
    @JvmField var option2: Int = 0
    @JvmField var option3: Int = 0
    @JvmField var cyclic1: Boolean = false
    @JvmField var cyclic2: Boolean = false
    @JvmField var cyclic3: Boolean = false

    // Appearance settings: kept, not drawn by the stand-in wheel.
    @JvmField var textSizeContent: Int = 18
    @JvmField var dividerColor: Int = 0
    @JvmField var lineSpacingMultiplier: Float = 1.6f
    @JvmField var itemsVisibleCount: Int = 9

    companion object {
        const val TYPE_PICKER_OPTIONS = 1
    }
}
