// Stand-in for AndRatingBar (not served): a plain RatingBar (taps, rating, numStars, stepSize are
// inherited) that reports every rating change to its OnRatingChangeListener.
package per.wsj.library

import android.content.Context
import android.util.AttributeSet
import android.widget.RatingBar

class AndRatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.ratingBarStyle
) : RatingBar(context, attrs, defStyleAttr) {

    fun interface OnRatingChangeListener {
        fun onRatingChanged(ratingBar: AndRatingBar?, rating: Float)
    }

    private var ratingChangeListener: OnRatingChangeListener? = null

    init {
        super.setOnRatingBarChangeListener { _, rating, _ -> ratingChangeListener?.onRatingChanged(this, rating) }
    }

    fun setOnRatingChangeListener(listener: OnRatingChangeListener?) {
        ratingChangeListener = listener
    }
}
