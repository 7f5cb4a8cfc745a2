/*
 * Handles clicks for MainActivity, with the kind fixed at construction: 0 opens the drawer, 1
 * serves the tab bar, address fields and running-order badge, and 2 serves drawer items. Tab
 * clicks write orderType, restyle the tabs and call updateLocationButtonMargin. Both address
 * pickers open SelectAddressActivity with request code 116 and an address type of 3 for the start
 * or 4 for the destination, and MainActivity.onActivityResult uses that type to decide what the
 * returned address is. Phone items store a number in callPhoneNumber before callServicePhone reads
 * it.
 */
package com.symetro.passenger.ui

import android.content.Intent
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.widget.Toast
import app.db.RemarkDao
import app.util.LoginTokenStore
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.complaint.ComplaintRecordActivity
import com.symetro.passenger.ui.home.SelectAddressActivity
import com.symetro.passenger.ui.order.OrderListActivity
import com.symetro.passenger.ui.order.WaitDriverActivity
import com.symetro.passenger.ui.profile.PersonalActivity
import com.symetro.passenger.ui.setting.SettingActivity
import com.symetro.passenger.ui.sysmessage.SysMessageActivity
import kotlinx.android.synthetic.main.activity_main.*

class MenuClickListener(private val kind: Int, private val target: MainActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        // Any kind other than 0, 1 or 2 throws IllegalStateException on the first click.
        when (kind) {
            0 -> {
                // Opening in code works even though onCreate locks the drawer closed against
                // swipes.
                target.dlDrawerMenu.openDrawer(Gravity.LEFT)
            }
            1 -> {
                when (view.id) {
                    R.id.tvRealTime -> { // set first tab is selected state
                        target.orderType = 1
                        target.rlRealTime.isSelected = true
                        target.rlAppointment.isSelected = false
                        // The selected tab gets 18 sp text and the other 15 sp; real-time mode
                        // hides the appointment time field.
                        target.tvRealTime.textSize = 18F
                        target.tvAppointment.textSize = 15F
                        target.tvAppointmentTime.visibility = View.GONE
                        target.updateLocationButtonMargin()
                    }
                    R.id.tvAppointment -> { // set second tab is selected state
                        target.orderType = 2
                        target.rlRealTime.isSelected = false
                        target.rlAppointment.isSelected = true
                        target.tvRealTime.textSize = 15F
                        target.tvAppointment.textSize = 18F
                        // Appointment mode shows tvAppointmentTime, which the destination check
                        // below requires to be filled.
                        target.tvAppointmentTime.visibility = View.VISIBLE
                        target.updateLocationButtonMargin()
                    }
                    R.id.tvStartPoint -> {
                        //选择出发地址
                        val startIntent = Intent(target.context, SelectAddressActivity::class.java)
                        // The current start address, possibly null, goes to the picker along with
                        // type 3.
                        startIntent.putExtra(
                            "para_issue_address",
                            target.startAddress as? Parcelable
                        )
                        startIntent.putExtra(
                            "para_issue_address_type",
                            3
                        )
                        // The result comes back to MainActivity.onActivityResult under code 116.
                        target.startActivityForResult(startIntent, 116)
                    }
                    R.id.tvAppointmentTime ->{

                        // Tapping the appointment time opens the reservation time picker on that
                        // time, or on the default time when none is set.
                        target.pickAppointmentTime()
                    }
                    R.id.tvEndPoint -> {
                        //选择目的地址
                        if (target.startAddress == null) {
                            Toast.makeText(
                                KTApplication.getInstance(),
                                R.string.pls_start_point,
                                Toast.LENGTH_SHORT
                            ).show()
                        } else if (target.orderType == 2) {
                            if (!target.appointmentTime.isNullOrEmpty()) {
                                val endIntent = Intent(
                                    target.context,
                                    SelectAddressActivity::class.java
                                )
                                endIntent.putExtra(
                                    "para_issue_address_type",
                                    4
                                )
                                target.startActivityForResult(
                                    endIntent,
                                    116
                                )
                            } else {
                                Toast.makeText(
                                    KTApplication.getInstance(),
                                    R.string.pls_select_appointment_time,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            val endIntent = Intent(
                                target.context,
                                SelectAddressActivity::class.java
                            )
                            endIntent.putExtra(
                                "para_issue_address_type",
                                4
                            )
                            target.startActivityForResult(
                                endIntent,
                                116
                            )
                        }
                    }
                    R.id.llOrderCount -> {
                        // The badge is hidden when no orders are stored: exactly one order opens
                        // WaitDriverActivity with its tradeNO, and more open OrderListActivity
                        // filtered by the same status string loadOrderList requests.
                        val orders = LoginTokenStore.getOrders()
                        if (orders.size == 1) {
                            target.startActivity(
                                Intent(target.context, WaitDriverActivity::class.java)
                                    .apply {
                                        putExtra("para_order_detail", orders[0].tradeNO)
                                    }
                            )
                        } else {
                            target.startActivity(
                                Intent(target.context, OrderListActivity::class.java)
                                    .apply {
                                        putExtra(
                                            "para_order_status",
                                            "21,3"
                                        )
                                    }
                            )
                        }
                    }
                }
            }
            2 -> {
                // The drawer closes before any item acts.
                target.dlDrawerMenu.closeDrawer(target.nvMenu)
                when (view.id) {
                    R.id.llUserName -> target.startActivity(Intent(target.context, PersonalActivity::class.java))
                    R.id.tvOrders -> target.startActivity(Intent(target.context, OrderListActivity::class.java))
                    R.id.tvNews -> target.startActivity(Intent(target.context, SysMessageActivity::class.java))
                    R.id.tvReports -> target.startActivity(Intent(target.context, ComplaintRecordActivity::class.java))
                    R.id.tvCall -> { //服务电话
                        // The first ServiceTel row's value becomes the number; with no rows
                        // callPhoneNumber keeps what it held, and dialServicePhone skips an empty
                        // one.
                        val telephoneList = RemarkDao(target.context).queryByType("ServiceTel")
                        if (telephoneList.size > 0) {
                            target.callPhoneNumber = telephoneList[0].dicValue
                        }
                        MainActivity.callServicePhone(target)
                    }
                    R.id.tvHotLine -> { //挂失热线
                        // Same flow as the service line, using the first CusLossTel row.
                        val hotlineList = RemarkDao(target.context).queryByType("CusLossTel")
                        if (hotlineList.size > 0) {
                            target.callPhoneNumber = hotlineList[0].dicValue
                        }
                        MainActivity.callServicePhone(target)
                    }
                    R.id.tvSetting -> target.startActivity(Intent(target.context, SettingActivity::class.java))
                }
            }
            else -> throw IllegalStateException()
        }
    }

}
