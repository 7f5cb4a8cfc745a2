/*
 * Adds 8dp of space above the first item in a RecyclerView and zero offsets around every other
 * item.
 */
package app.popup

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemSpacingDecoration(private val context: Context) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // 默认不留间距
        outRect.set(0, 0, 0, 0)

        // 获取 ViewHolder 对应的位置
        val position = parent.getChildLayoutPosition(view)
        // 第一个item顶部留出8dp间距
        if (position == 0) {
            // Converts 8dp to pixels with rounding; at density 1.5, 12 + 0.5 truncates to 12.
            outRect.top = (8 * context.resources.displayMetrics.density + 0.5f).toInt()
            outRect.bottom = 0
            outRect.left = 0
            outRect.right = 0
        }
    }
}
