/*
 * Updates the popup's tip text to match the star rating. Whole ratings from 0 through 5 each
 * select their own string resource. Any other value, such as 2.5 from a half-star step, matches no
 * branch and leaves the previous tip unchanged.
 */
package app.popup

import com.symetro.passenger.R
import per.wsj.library.AndRatingBar

internal class RatingChangeListener(val owner: AppraisePopup) : AndRatingBar.OnRatingChangeListener {
    override fun onRatingChanged(ratingBar: AndRatingBar?, rating: Float) {
        if (rating == 0f) {
            owner.appraiseTip.text = owner.context.getString(R.string.star0_appraise)
        } else if (rating == 1f) {
            owner.appraiseTip.text = owner.context.getString(R.string.star1_appraise)
        } else if (rating == 2f) {
            owner.appraiseTip.text = owner.context.getString(R.string.star2_appraise)
        } else if (rating == 3f) {
            owner.appraiseTip.text = owner.context.getString(R.string.star3_appraise)
        } else if (rating == 4f) {
            owner.appraiseTip.text = owner.context.getString(R.string.star4_appraise)
        } else if (rating == 5f) {
            owner.appraiseTip.text = owner.context.getString(R.string.star5_appraise)
        }
    }

}
