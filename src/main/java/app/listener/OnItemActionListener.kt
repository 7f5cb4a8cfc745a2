/*
 * Callback through which a list row reports which of its controls was tapped.
 */
package app.listener

/**
 * Reports an action on the row at position: 0 row tap, 1 location icon, 2 delete icon.
 */
interface OnItemActionListener {
    fun onItemAction(position: Int, action: Int)
}
