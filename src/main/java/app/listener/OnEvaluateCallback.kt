package app.listener

/**
 * Reports either a chosen position with its text, or a cancellation.
 */
interface OnItemSelectedListener {
    fun onItemSelected(position: Int, text: String)
    fun onCancel()
}
