// Stand-in for Android-PickerView (not served): called with the inflated custom layout.
package com.bigkoo.pickerview.listener

import android.view.View

fun interface CustomListener {
    fun customLayout(v: View)
}
