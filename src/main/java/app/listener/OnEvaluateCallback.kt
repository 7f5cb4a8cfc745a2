/*
 * Callback for the rating popup: submitted stars and text, or cancellation.
 */
package app.listener

/**
 * Reports a submitted rating, its stars with the comment text, or a cancellation.
 */
interface OnEvaluateCallback {
    fun onEvaluate(star: Int, text: String)
    fun onCancel()
}
