/*
 * Debounces clicks by keeping per-view state in view tags. clickWithTrigger stores the interval
 * under one tag key and installs the listener. The listener records each click time under another
 * key and runs the action only when enough time has passed since the previous click.
 */
package app.util

import android.view.View

/**
 * Sets a click listener on this view that ignores a tap coming less than [time] ms after the last.
 */
@Suppress("UNCHECKED_CAST")
fun <T : View> T.clickWithTrigger(time: Long = 600, block: (T) -> Unit) {
    setTag(DebouncedClickListener.TagKeySecond, time)
    setOnClickListener(DebouncedClickListener(this) { block(it as T) })
}

class DebouncedClickListener(
    private val view: View,
    private val action: (View) -> Unit
) : View.OnClickListener {

    override fun onClick(v: View?) {

        // 距上次点击不足设定时长时忽略本次点击
        val currentTimeStamp = System.currentTimeMillis()

        val lastTimeStamp = view.getTag(TagKeyFirst) as Long? ?: TAP_TIME
        val canTap = (currentTimeStamp - lastTimeStamp) >= (view.getTag(TagKeySecond) as Long?
            ?: MIN_DURATION)

        // The time is stored even for ignored clicks, so rapid repeated taps keep extending the
        // quiet period.
        view.setTag(TagKeyFirst, currentTimeStamp)

        if (canTap) {
            action(v as View)
        }
    }

    companion object {
        private const val TagKeyFirst = 1123460103
        internal const val TagKeySecond = TagKeyFirst + 1020
        private const val TAP_TIME = -601L
        private const val MIN_DURATION = 600L
    }
}
