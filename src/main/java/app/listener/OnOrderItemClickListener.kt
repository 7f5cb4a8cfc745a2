/*
 * Callbacks an order list row uses to report taps, passing the row's position to the host.
 */
package app.listener

/**
 * Order row clicks: onItemClicked gets action 0 to open the row and 1 to resend (reorder) it;
 * onCommentClicked is the comment tap.
 */
interface OnOrderItemClickListener {
    fun onItemClicked(position: Int, action: Int)
    fun onCommentClicked(position: Int)
}
