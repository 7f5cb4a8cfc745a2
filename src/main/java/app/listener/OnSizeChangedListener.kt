package app.listener

/**
 * Receives the new width and height as plain integer values.
 */
interface OnSizeChangedListener {
    fun onSizeChanged(w: Int, h: Int)
}
