/*
 * Handles the submit tap. The rating is truncated to an Int, so 0.5 becomes 0. A rating of at
 * least one star sends the rating and comment to the evaluate callback, and otherwise a toast
 * shows the zero-star tip.
 */
package app.popup

import android.view.View
import android.widget.Toast
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R

internal class SubmitClickListener(val owner: AppraisePopup) : View.OnClickListener {
    override fun onClick(v: View?) {
        val rating = owner.ratingBar.rating.toInt()

        if (rating >= 1) {
            val value = owner.evaluateInput.text.toString()
            owner.iOnEvaluateCallback.onEvaluate(rating, value)
        } else {
            Toast.makeText(KTApplication.getInstance(), R.string.star0_appraise, Toast.LENGTH_SHORT).show()
        }
    }
}
