// Stand-in for Android-PickerView (not served): called whenever the user moves a wheel.
package com.bigkoo.pickerview.listener

fun interface OnOptionsSelectChangeListener {
    fun onOptionsSelectChanged(options1: Int, options2: Int, options3: Int)
}
