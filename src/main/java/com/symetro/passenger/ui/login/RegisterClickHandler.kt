/*
 * Dispatches register-screen clicks by an action code fixed at construction: 0 closes the screen,
 * 1 runs doRegister, 2 sends a verification code for the entered phone, and 3 flips agreeChecked
 * and swaps the radio icon to match.
 */
package com.symetro.passenger.ui.login

import android.view.View
import android.widget.Toast
import app.ui.login.RegisterSendCodeCoroutine
import app.util.NetworkHelper
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.coroutines.launch

class RegisterClickHandler(
    private val action: Int,
    obj: Any
) : View.OnClickListener {


    private val target: Any? = obj

    override fun onClick(v: View?) {
        when (action) {
            0 -> (target as RegisterActivity).finish()
            1 -> RegisterActivity.doRegister(target as RegisterActivity)
            2 -> {//发送验证码
                val phone = (target as RegisterActivity).etPhone.text.toString().trim()
                // A phone made only of spaces counts as empty, since it is trimmed first.
                if (phone.isEmpty()) {
                    Toast.makeText(KTApplication.getInstance(), R.string.member_phone_holder, Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                // The cast above also smart-casts the val target, so activity is typed
                // RegisterActivity without another cast.
                val activity = target
                if (NetworkHelper.isNetworkAvailable(activity.context, true)) {
                    activity.launch {
                        RegisterSendCodeCoroutine(activity, phone)()
                    }
                }
            }
            3 -> {
                val activity = target as RegisterActivity
                activity.agreeChecked = !activity.agreeChecked
                if (activity.agreeChecked) {
                    activity.ib_Agree.setImageResource(R.drawable.icon_radio2)
                } else {
                    activity.ib_Agree.setImageResource(R.drawable.icon_radio1)
                }
            }
        }
    }
}
