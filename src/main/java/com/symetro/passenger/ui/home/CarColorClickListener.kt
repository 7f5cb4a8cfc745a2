/*
 * Handles clicks on the car color screen, and the constructor's kind decides what a click does.
 * With kind 0, a click on one of the three color tiles marks that tile, its label and its check
 * icon as selected and swaps its car icon to the white taxi drawable. It also resets the other two
 * tiles to their colored icons and records a color code in the activity's selectedColor. With kind
 * 1, a click returns that stored code to the caller and closes the screen. The listener keeps no
 * state of its own; selectedColor on the shared activity carries the choice from the tile clicks
 * to the confirm click.
 */
package com.symetro.passenger.ui.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.symetro.passenger.R

/**
 * kind is a mode switch: 0 for tile selection and 1 for confirm, and any other value makes onClick
 * do nothing. Views are looked up on every click, so the listener can be built before the
 * activity's layout is set, as long as clicks arrive only after setContentView.
 */
class CarColorClickListener(private val kind: Int, private val activity: SelectCarColorActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                // v is force-unwrapped, so a null view throws here. A click from a view whose id
                // matches none of the three tiles falls through and changes nothing.
                when (v!!.id) {
                    // Each branch writes all three tiles rather than only the clicked one, so
                    // exactly one tile ends up selected whatever the previous state was.
                    R.id.rlRedCar -> {
                        activity.findViewById<RelativeLayout>(R.id.rlRedCar).isSelected = true
                        activity.findViewById<TextView>(R.id.tvRed).isSelected = true
                        activity.findViewById<ImageView>(R.id.ivRedIsSelect).visibility = View.VISIBLE
                        activity.findViewById<ImageView>(R.id.ivRedCar).setImageDrawable(activity.getDrawable(R.drawable.icon_book_taxi_white))

                        activity.findViewById<RelativeLayout>(R.id.rlGreenCar).isSelected = false
                        activity.findViewById<TextView>(R.id.tvGreen).isSelected = false
                        activity.findViewById<ImageView>(R.id.ivGreenIsSelect).visibility = View.GONE
                        activity.findViewById<ImageView>(R.id.ivGreenCar).setImageDrawable(activity.getDrawable(R.drawable.icon_book_green))

                        activity.findViewById<RelativeLayout>(R.id.rlBlueCar).isSelected = false
                        activity.findViewById<TextView>(R.id.tvBlue).isSelected = false
                        activity.findViewById<ImageView>(R.id.ivBlueIsSelect).visibility = View.GONE
                        activity.findViewById<ImageView>(R.id.ivBlueCar).setImageDrawable(activity.getDrawable(R.drawable.icon_book_blue))

                        // The codes are 1 for red, 2 for green and 3 for blue, the same values
                        // onCreate reads back from the launching intent.
                        activity.selectedColor = 1
                    }
                    R.id.rlGreenCar -> {
                        activity.findViewById<RelativeLayout>(R.id.rlRedCar).isSelected = false
                        activity.findViewById<TextView>(R.id.tvRed).isSelected = false
                        activity.findViewById<ImageView>(R.id.ivRedIsSelect).visibility = View.GONE
                        activity.findViewById<ImageView>(R.id.ivRedCar).setImageDrawable(activity.getDrawable(R.drawable.icon_book_red))

                        activity.findViewById<RelativeLayout>(R.id.rlGreenCar).isSelected = true
                        activity.findViewById<TextView>(R.id.tvGreen).isSelected = true
                        activity.findViewById<ImageView>(R.id.ivGreenIsSelect).visibility = View.VISIBLE
                        activity.findViewById<ImageView>(R.id.ivGreenCar).setImageDrawable(activity.getDrawable(R.drawable.icon_book_taxi_white))

                        activity.findViewById<RelativeLayout>(R.id.rlBlueCar).isSelected = false
                        activity.findViewById<TextView>(R.id.tvBlue).isSelected = false
                        activity.findViewById<ImageView>(R.id.ivBlueIsSelect).visibility = View.GONE
                        activity.findViewById<ImageView>(R.id.ivBlueCar).setImageDrawable(activity.getDrawable(R.drawable.icon_book_blue))

                        activity.selectedColor = 2
                    }
                    R.id.rlBlueCar -> {
                        activity.findViewById<RelativeLayout>(R.id.rlRedCar).isSelected = false
                        activity.findViewById<TextView>(R.id.tvRed).isSelected = false
                        activity.findViewById<ImageView>(R.id.ivRedIsSelect).visibility = View.GONE
                        activity.findViewById<ImageView>(R.id.ivRedCar).setImageDrawable(activity.getDrawable(R.drawable.icon_book_red))

                        activity.findViewById<RelativeLayout>(R.id.rlGreenCar).isSelected = false
                        activity.findViewById<TextView>(R.id.tvGreen).isSelected = false
                        activity.findViewById<ImageView>(R.id.ivGreenIsSelect).visibility = View.GONE
                        activity.findViewById<ImageView>(R.id.ivGreenCar).setImageDrawable(activity.getDrawable(R.drawable.icon_book_green))

                        activity.findViewById<RelativeLayout>(R.id.rlBlueCar).isSelected = true
                        activity.findViewById<TextView>(R.id.tvBlue).isSelected = true
                        activity.findViewById<ImageView>(R.id.ivBlueIsSelect).visibility = View.VISIBLE
                        activity.findViewById<ImageView>(R.id.ivBlueCar).setImageDrawable(activity.getDrawable(R.drawable.icon_book_taxi_white))

                        activity.selectedColor = 3
                    }

                }
            }
            // For example, after a tap on the green tile selectedColor is 2, so the caller
            // receives 2 under para_select_car_color together with RESULT_OK.
            1 -> {
                val intent = Intent()
                intent.putExtra("para_select_car_color", activity.selectedColor)
                activity.setResult(Activity.RESULT_OK, intent)
                // This goes through the activity's finish override, which also plays the slide-out
                // animation.
                activity.finish();
            }

        }
    }

}
