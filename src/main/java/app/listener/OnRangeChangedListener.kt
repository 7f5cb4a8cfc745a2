package app.listener

/**
 * Reports a changed span between two positions, or one removed position.
 */
interface OnRangeChangedListener {
    fun onRangeChanged(from: Int, to: Int)
    fun onItemRemoved(position: Int)
}
