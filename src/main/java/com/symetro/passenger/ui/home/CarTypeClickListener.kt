/*
 * Handles taps on the car-type picker. An instance built with type 0 edits the activity's
 * selectedCarTypes list and repaints the options through setCarTypeSelected. An instance built
 * with type 1 returns that list as the activity result and closes the activity. Type 1 is
 * exclusive, while types 2, 3 and 4 can be combined two at a time. Each option's current state is
 * read from its container's isSelected flag, which setCarTypeSelected writes, so the list and the
 * views must be changed together.
 */
package com.symetro.passenger.ui.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import com.symetro.passenger.R.id as ViewIds
import com.symetro.passenger.R

/**
 * type picks the mode, and activity is read afresh on every click, so a list reassigned in
 * onCreate is still the one edited here.
 */
class CarTypeClickListener(val type:Int,val activity: SelectCarTypeActivity):View.OnClickListener{
    override fun onClick(view:View?) {
        when(type) {
            0 -> {
                when (view?.id){
                    // Tapping type 1 while it is unselected replaces any selection with just [1];
                    // tapping it again does nothing, so it cannot be cleared from here.
                    R.id.rl4Car->{
                        var rl4Car=activity.findViewById<RelativeLayout>(ViewIds.rl4Car)
                        if(!rl4Car.isSelected){
                            activity.selectedCarTypes.clear()
                            activity.selectedCarTypes.add(1)
                            activity.setCarTypeSelected(1,true)
                            activity.setCarTypeSelected(2,false)
                            activity.setCarTypeSelected(3,false)
                            activity.setCarTypeSelected(4,false)
                        }
                    }
                    R.id.rl5Car->{
                        var rl5Car=activity.findViewById<RelativeLayout>(ViewIds.rl5Car)
                        if(!rl5Car.isSelected){
                            // For an unselected option, a held type 1 is swapped out, e.g. [1]
                            // becomes [2]; otherwise the option is added only while fewer than two
                            // are chosen, so with [2,3] a tap on type 4 is ignored.
                            if(activity.selectedCarTypes.size>0&&activity.selectedCarTypes[0]==1){
                                activity.selectedCarTypes.clear()
                                activity.setCarTypeSelected(1,false)
                                activity.selectedCarTypes.add(2)
                                activity.setCarTypeSelected(2,true)
                            }
                            else if(activity.selectedCarTypes.size<2){
                                activity.selectedCarTypes.add(2)
                                activity.setCarTypeSelected(2,true)
                            }
                        }else{
                            //如果有两辆车则可以取消
                            if(activity.selectedCarTypes.size>=2){
                                // remove(2) removes the value 2, not index 2. Deselecting only
                                // when at least two are chosen keeps the list from going empty,
                                // e.g. [2,3] becomes [3], but a tap on the lone remaining 3 does
                                // nothing.
                                activity.selectedCarTypes.remove(2)
                                activity.setCarTypeSelected(2,false)
                            }
                        }
                    }
                    R.id.rlMixCar->{
                        var rlMixCar=activity.findViewById<RelativeLayout>(ViewIds.rlMixCar)
                        if(!rlMixCar.isSelected){
                            // Same swap-or-add rule as for type 2, applied to type 3.
                            if(activity.selectedCarTypes.size>0&&activity.selectedCarTypes[0]==1){
                                activity.selectedCarTypes.clear()
                                activity.setCarTypeSelected(1,false)
                                activity.selectedCarTypes.add(3)
                                activity.setCarTypeSelected(3,true)
                            }
                            else if(activity.selectedCarTypes.size<2){
                                activity.selectedCarTypes.add(3)
                                activity.setCarTypeSelected(3,true)
                            }
                        }else{
                            //如果有两辆车则可以取消
                            if(activity.selectedCarTypes.size>=2){
                                activity.selectedCarTypes.remove(3)
                                activity.setCarTypeSelected(3,false)
                            }
                        }
                    }
                    R.id.rlZBCar->{
                        var rlZBCar=activity.findViewById<RelativeLayout>(ViewIds.rlZBCar)
                        if(!rlZBCar.isSelected){
                            // Same swap-or-add rule as for type 2, applied to type 4.
                            if(activity.selectedCarTypes.size>0&&activity.selectedCarTypes[0]==1){
                                activity.selectedCarTypes.clear()
                                activity.setCarTypeSelected(1,false)
                                activity.selectedCarTypes.add(4)
                                activity.setCarTypeSelected(4,true)
                            }
                            else if(activity.selectedCarTypes.size<2){
                                activity.selectedCarTypes.add(4)
                                activity.setCarTypeSelected(4,true)
                            }
                        }else{
                            //如果有两辆车则可以取消
                            if(activity.selectedCarTypes.size>=2){
                                activity.selectedCarTypes.remove(4)
                                activity.setCarTypeSelected(4,false)
                            }
                        }
                    }
                }
            }
            1 -> {
                var data=Intent()
                // The key para_select_car_types is the same one SelectCarTypeActivity reads from
                // its launching intent.
                data.putExtra("para_select_car_types", activity.selectedCarTypes)
                activity.setResult(Activity.RESULT_OK, data)
                activity.finish()
            }
            else -> throw NullPointerException()
        }
    }

}
