/*
 * Dispatches login-screen clicks by an action code fixed at construction: 2 toggles password
 * visibility and the eye icon, 0 opens ForgetPswActivity, 3 opens RegisterActivity, and 1 calls
 * LoginActivity.doLogin. Any other code does nothing.
 */
package com.symetro.passenger.ui.login

import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import com.symetro.passenger.R
import kotlinx.android.synthetic.main.activity_login.*

/**
 * 描述：登录点击事件处理
 */
class LoginClickHandler(private val action: Int, obj: Any) : View.OnClickListener {

    private val target: Any? = obj

    override fun onClick(v: View?) {
        // The target must be a LoginActivity; any other object makes this cast throw on the first
        // click.
        val activity = target as LoginActivity
        when (action) {
            2 -> {//明暗文转换
                activity.passwordVisible = !activity.passwordVisible
                val editText = activity.etPassword
                val cursorIndex = editText.selectionStart
                if (activity.passwordVisible) {
                    editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    editText.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                editText.postInvalidate()
                // Setting a transformation method resets the displayed text, so the cursor
                // position saved above is put back here.
                editText.setSelection(cursorIndex)
                if (activity.passwordVisible) {
                    activity.ivPwdVisible.setImageResource(R.drawable.ic_eye_on)
                } else {
                    activity.ivPwdVisible.setImageResource(R.drawable.ic_eye_off)
                }
            }
            0 -> {//找回密码
                activity.startActivity(Intent(activity.context, ForgetPswActivity::class.java))
            }
            3 -> {//注册
                activity.startActivity(Intent(activity.context, RegisterActivity::class.java))
            }
            1 -> {//登录点击事件
                LoginActivity.doLogin(activity)
            }
        }
    }
}
