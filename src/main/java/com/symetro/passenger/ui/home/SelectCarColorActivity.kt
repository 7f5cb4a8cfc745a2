/*
 * Shows the car color picker with red, green and blue tiles and preselects the tile whose code
 * arrives in the launching intent. Tile clicks and the confirm click go to two
 * CarColorClickListener instances that share this activity's selectedColor. The confirm icon sends
 * that code back as the result, and opening and closing use bottom slide animations.
 */
package com.symetro.passenger.ui.home

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.home.select.CarColorBackClickListener
import app.ui.base.BaseActivity
import com.symetro.passenger.R

//用于选择车辆颜色的页面
class SelectCarColorActivity : BaseActivity() {

    /**
     * Holds the current color code: 1 for red, 2 for green, 3 for blue. onCreate overwrites it
     * from the intent, tile clicks overwrite it again, and the confirm click returns it.
     */
    var selectedColor = 1

    //颜色选择的事件,其中 0是选择颜色 ，1 是确定
    var carSelectListener: View.OnClickListener = CarColorClickListener(0, this)
    val confirmSelectListener: View.OnClickListener = CarColorClickListener(1, this)
    
    override fun finish() {
        super.finish()
        // The exit transition is set after super.finish so that it replaces the default close
        // animation.
        overridePendingTransition(R.anim.anim_no, R.anim.anim_bottom_out)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Slides the screen in from the bottom, matching the slide-out that finish plays.
        overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_no)

        setContentView(R.layout.activity_select_car_color)

        //设置标题
        val tvTitle = findViewById<TextView>(R.id.tvTitle);
        tvTitle.setText(resources.getString(R.string.car_color))

        //返回按钮的事件
        val btnBack = findViewById<ImageView>(R.id.ivLeftBack);
        btnBack.setOnClickListener(CarColorBackClickListener(this))

        findViewById<RelativeLayout>(R.id.rlRedCar).setOnClickListener(carSelectListener)
        findViewById<RelativeLayout>(R.id.rlGreenCar).setOnClickListener(carSelectListener)
        findViewById<RelativeLayout>(R.id.rlBlueCar).setOnClickListener(carSelectListener)
        findViewById<ImageView>(R.id.ivRightIcon).setOnClickListener(confirmSelectListener)


        // A missing extra defaults to 1, which is red. A value of 0 also highlights red but leaves
        // selectedColor at 0, so confirming without tapping a tile returns 0. A value outside 0 to
        // 3 highlights no tile. Only the matching tile is set here, and the other tiles keep
        // whatever state the layout gives them.
        selectedColor = intent.getIntExtra("para_select_car_color", 1)
        when (selectedColor) {
            0, 1 -> {
                findViewById<RelativeLayout>(R.id.rlRedCar).isSelected = true
                findViewById<TextView>(R.id.tvRed).isSelected = true
                findViewById<ImageView>(R.id.ivRedIsSelect).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivRedCar).setImageDrawable(getDrawable(R.drawable.icon_book_taxi_white))
            }
            2 -> {
                findViewById<RelativeLayout>(R.id.rlGreenCar).isSelected = true
                findViewById<TextView>(R.id.tvGreen).isSelected = true
                findViewById<ImageView>(R.id.ivGreenIsSelect).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivGreenCar).setImageDrawable(getDrawable(R.drawable.icon_book_taxi_white))
            }
            3 -> {
                findViewById<RelativeLayout>(R.id.rlBlueCar).isSelected = true
                findViewById<TextView>(R.id.tvBlue).isSelected = true
                findViewById<ImageView>(R.id.ivBlueIsSelect).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivBlueCar).setImageDrawable(getDrawable(R.drawable.icon_book_taxi_white))
            }
        }
    }

}
