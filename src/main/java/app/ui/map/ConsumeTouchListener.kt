/*
 * Returns true for every touch, so the view swallows all touch events.
 */
package app.ui.map

import android.view.MotionEvent
import android.view.View

/**
 * 拦截所有触摸事件
 */
object ConsumeTouchListener : View.OnTouchListener  {

    override fun onTouch(v: View, event: MotionEvent): Boolean = true

}
