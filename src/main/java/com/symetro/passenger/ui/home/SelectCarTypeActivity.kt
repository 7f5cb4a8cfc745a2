/*
 * Shows four car-type options and seeds their state from the launching intent. All click handling
 * goes to two CarTypeClickListener instances: one shared by the four option containers and one on
 * the confirm icon. selectedCarTypes is the shared state; the listener reads and edits it, and
 * setCarTypeSelected keeps the views' selected look in step with it. onCreate must call
 * setContentView before any setCarTypeSelected call, because that method looks up its views each
 * time. The screen slides in from the bottom and slides back out on finish.
 */
package com.symetro.passenger.ui.home

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.home.select.CarTypeBackClickListener
import com.symetro.passenger.R.id as ViewIds
import app.ui.base.BaseActivity
import com.symetro.passenger.R

class SelectCarTypeActivity:BaseActivity(){
    /**
     * Holds the chosen type codes 1 to 4. onCreate replaces it with the list from the intent, and
     * the listeners still see the new list because they read this property on each click.
     */
    var selectedCarTypes=ArrayList<Int>()
    /**
     * Both listeners capture this activity at construction but touch views only when clicked,
     * which happens after onCreate.
     */
    val carTypeClickListener=CarTypeClickListener(0,this)
    val confirmClickListener=CarTypeClickListener(1,this)

    /**
     * Sets one option's look: the label and container selected state, the check mark shown or
     * gone, and the car image swapped between its _s and _n drawable. The container's isSelected
     * is what CarTypeClickListener reads as the option's state, and codes outside 1 to 4 change
     * nothing.
     */
    fun setCarTypeSelected(carType:Int,isSelected:Boolean){
        when(carType){
            1->{
                findViewById<TextView>(ViewIds.tvAll).isSelected=isSelected
                findViewById<RelativeLayout>(ViewIds.rl4Car).isSelected=isSelected
                var iv4Select=findViewById<ImageView>(ViewIds.iv4IsSelect)
                if(isSelected==true) {
                    iv4Select.visibility=View.VISIBLE
                    findViewById<ImageView>(ViewIds.iv4Car).setImageDrawable(getDrawable(R.drawable.icon_4car_s))
                }else{
                    iv4Select.visibility=View.GONE
                    findViewById<ImageView>(ViewIds.iv4Car).setImageDrawable(getDrawable(R.drawable.icon_4car_n))
                }
            }
            2->{
                findViewById<TextView>(ViewIds.tvFive).isSelected=isSelected
                findViewById<RelativeLayout>(ViewIds.rl5Car).isSelected=isSelected
                var iv5Select=findViewById<ImageView>(ViewIds.iv5IsSelect)
                if(isSelected==true) {
                    iv5Select.visibility=View.VISIBLE
                    findViewById<ImageView>(ViewIds.iv5Car).setImageDrawable(getDrawable(R.drawable.icon_5car_s))
                }else{
                    iv5Select.visibility=View.GONE
                    findViewById<ImageView>(ViewIds.iv5Car).setImageDrawable(getDrawable(R.drawable.icon_5car_n))
                }
            }
            3->{
                findViewById<TextView>(ViewIds.tvMix).isSelected=isSelected
                findViewById<RelativeLayout>(ViewIds.rlMixCar).isSelected=isSelected
                var ivMixSelect=findViewById<ImageView>(ViewIds.ivMixIsSelect)
                if(isSelected==true) {
                    ivMixSelect.visibility=View.VISIBLE
                    findViewById<ImageView>(ViewIds.ivMixCar).setImageDrawable(getDrawable(R.drawable.icon_hn_s))
                }else{
                    ivMixSelect.visibility=View.GONE
                    findViewById<ImageView>(ViewIds.ivMixCar).setImageDrawable(getDrawable(R.drawable.icon_hn_n))
                }
            }
            4->{
                findViewById<TextView>(ViewIds.tvZhen).isSelected=isSelected
                findViewById<RelativeLayout>(ViewIds.rlZBCar).isSelected=isSelected
                var ivZBSelect=findViewById<ImageView>(ViewIds.ivZBIsSelect)
                if(isSelected==true) {
                    ivZBSelect.visibility=View.VISIBLE
                    findViewById<ImageView>(ViewIds.ivZBCar).setImageDrawable(getDrawable(R.drawable.icon_zb_s))
                }else{
                    ivZBSelect.visibility=View.GONE
                    findViewById<ImageView>(ViewIds.ivZBCar).setImageDrawable(getDrawable(R.drawable.icon_zb_n))
                }
            }
        }
    }

    override fun finish() {
        super.finish()
        // The exit animation is applied after super.finish so it replaces the default closing
        // transition.
        overridePendingTransition(R.anim.anim_no, R.anim.anim_bottom_out)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called right after super.onCreate so the bottom-in slide replaces the default opening
        // animation.
        overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_no)
        setContentView(R.layout.activity_select_car_type)
        val tvTitle = findViewById<TextView>(ViewIds.tvTitle)
        tvTitle.text = resources.getString(R.string.car_type)

        val ivLeftBack = findViewById<ImageView>(ViewIds.ivLeftBack)
        ivLeftBack.setOnClickListener(CarTypeBackClickListener(this))

        val rl4Car = findViewById<RelativeLayout>(ViewIds.rl4Car)
        rl4Car.setOnClickListener(carTypeClickListener)

        val rl5Car = findViewById<RelativeLayout>(ViewIds.rl5Car)
        rl5Car.setOnClickListener(carTypeClickListener)

        val rlMixCar = findViewById<RelativeLayout>(ViewIds.rlMixCar)
        rlMixCar.setOnClickListener(carTypeClickListener)

        val rlZBCar = findViewById<RelativeLayout>(ViewIds.rlZBCar)
        rlZBCar.setOnClickListener(carTypeClickListener)

        val ivRightIcon = findViewById<ImageView>(ViewIds.ivRightIcon)
        ivRightIcon.setOnClickListener(confirmClickListener)

        // A missing extra gives an empty list.
        selectedCarTypes= intent.getIntegerArrayListExtra("para_select_car_types") ?: ArrayList<Int>()
        // An empty list, or one holding 1, shows only type 1 as chosen, and an empty list gets 1
        // added, e.g. [] becomes [1]. A list such as [1,2] is kept as it is, with only type 1
        // drawn selected.
        if(selectedCarTypes.size==0||selectedCarTypes.contains(1))
        {
            setCarTypeSelected(1,true)
            if(selectedCarTypes.size==0)
            {
                selectedCarTypes.add(1)
            }
        }
        else
        {
            // Otherwise each 2, 3 or 4 found is drawn selected, e.g. [2,4] marks two options; any
            // other value is skipped.
            for(type in selectedCarTypes)
            {
                when(type)
                {
                    2-> setCarTypeSelected(2,true)
                    3-> setCarTypeSelected(3,true)
                    4-> setCarTypeSelected(4,true)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
