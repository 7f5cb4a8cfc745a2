/*
 * Password-reset screen that checks the phone number, verification code and new password entered
 * twice, encrypts the password, and then runs ForgetPswCoroutine in the activity's coroutine
 * scope. A second action asks for a verification code through SendCodeCoroutine. Both actions
 * start only when the phone number is non-empty and NetworkHelper reports a network. The eye icons
 * share a single visibility flag that governs both password fields. The public countdownHandler
 * relabels the send-code button once per second from 60 down, then restores the button.
 */
package com.symetro.passenger.ui.login

import android.os.Bundle
import android.os.Handler
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Toast
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import java.util.regex.Pattern
import kotlinx.coroutines.launch
import app.ui.base.BaseActivity
import app.ui.login.ForgetPswCloseListener
import app.ui.login.ForgetPswCoroutine
import app.ui.login.SendCodeCoroutine
import app.util.Base64Util
import app.util.NetworkHelper
import kotlinx.android.synthetic.main.activity_forget_psw.*

class ForgetPswActivity : BaseActivity() {

    // Shared by both eye icons, so the two password fields always switch visibility together.
    private var passwordVisible = false
    // Seconds shown on the send-code button. It is reset to 60 when it reaches zero, so each new
    // countdown starts full.
    private var countdownSeconds = 60

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_psw)

        tvTitle.text = getString(R.string.forget_password)
        tvSendCode.setOnClickListener(ForgetPswClickListener(2))
        ivLeftBack.setOnClickListener(ForgetPswCloseListener(this))
        btnConfirm.setOnClickListener(ForgetPswClickListener(0))
        ivPwdVisible.setOnClickListener(ForgetPswClickListener(1))
        ivPwdVisible1.setOnClickListener(ForgetPswClickListener(1))
    }

    // Dropping queued ticks stops the handler from touching views after the activity is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        countdownHandler.removeCallbacksAndMessages(null)
    }

    // index 0 confirms the reset, 1 toggles password visibility, and 2 requests a code.
    inner class ForgetPswClickListener(private var index: Int) : View.OnClickListener {

        override fun onClick(p0: View?) {
            when (index) {
                // Confirm
                0 -> {
                    val phoneNum: String = edt_phone_num.text.toString().trim()
                    val identifyCode: String = edt_identify_code.text.toString().trim()
                    val psw: String = edt_psw.text.toString().trim()
                    val newPsw: String = edt_psw_c.text.toString().trim()
                    // The checks run in order, and only the first one that fails shows a toast, so
                    // each tap gives at most one message.
                    if (phoneNum.isEmpty()) {
                        Toast.makeText(KTApplication.getInstance(), R.string.pls_enter_register_phone_num, Toast.LENGTH_SHORT).show()
                    } else if (identifyCode.isEmpty()) {
                        Toast.makeText(KTApplication.getInstance(), R.string.identify_code_holder, Toast.LENGTH_SHORT).show()
                    } else if (psw.isEmpty()) {
                        Toast.makeText(KTApplication.getInstance(), R.string.pls_input_pwd, Toast.LENGTH_SHORT).show()
                    } else if (!Pattern.matches("[0-9A-Za-z]{6,16}$", psw)) {
                        Toast.makeText(KTApplication.getInstance(), R.string.pwd_formate, Toast.LENGTH_SHORT).show()
                    } else if (newPsw.isEmpty()) {
                        Toast.makeText(KTApplication.getInstance(), R.string.pls_enter_confirm_new_password, Toast.LENGTH_SHORT).show()
                    } else if (psw != newPsw) {
                        Toast.makeText(KTApplication.getInstance(), R.string.pwd_not_same, Toast.LENGTH_SHORT).show()
                    } else {
                        // Base64-encoded AES key
                        val aesKey = getString(R.string.aes_key)
                        // Only the encrypted form of the password is sent, with any newlines
                        // removed from the encrypted string.
                        val encryptPwd: String = Base64Util.encryptAes(psw, Base64Util.decode(aesKey)).replace("\n", "")
                        if (NetworkHelper.isNetworkAvailable(context,true)) {
                            this@ForgetPswActivity.launch {
                                ForgetPswCoroutine(this@ForgetPswActivity,phoneNum,identifyCode,encryptPwd).run()
                            }
                        }
                    }
                }
                // Visible
                1 -> {
                    var selection: Int

                    passwordVisible = !passwordVisible

                    // The caret position is read before the transformation changes and set again
                    // afterwards, so the caret stays where it was.
                    selection = edt_psw.getSelectionStart()
                    if (passwordVisible) {
                        edt_psw.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                    } else {
                        edt_psw.setTransformationMethod(PasswordTransformationMethod.getInstance())
                    }
                    edt_psw.postInvalidate()
                    edt_psw.setSelection(selection)

                    when (passwordVisible) {
                        true -> ivPwdVisible.setImageResource(R.drawable.ic_eye_on)
                        false -> ivPwdVisible.setImageResource(R.drawable.ic_eye_off)
                    }

                    // The confirmation field receives the same treatment, driven by the same flag.
                    selection = edt_psw_c.getSelectionStart()
                    if (passwordVisible) {
                        edt_psw_c.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                    } else {
                        edt_psw_c.setTransformationMethod(PasswordTransformationMethod.getInstance())
                    }
                    edt_psw_c.postInvalidate()
                    edt_psw_c.setSelection(selection)

                    when (passwordVisible) {
                        true -> ivPwdVisible1.setImageResource(R.drawable.ic_eye_on)
                        false -> ivPwdVisible1.setImageResource(R.drawable.ic_eye_off)
                    }
                }
                // Send Code
                2 -> {
                    val phoneNum: String = edt_phone_num.text.toString().trim()
                    if (phoneNum.isEmpty()) {
                        Toast.makeText(KTApplication.getInstance(), R.string.pls_enter_register_phone_num, Toast.LENGTH_SHORT).show()
                    } else {
                        if (NetworkHelper.isNetworkAvailable(context,true)) {
                            this@ForgetPswActivity.launch {
                                SendCodeCoroutine(this@ForgetPswActivity,phoneNum).run()
                            }
                        }
                    }
                }
            }
        }
    }

    // Nothing in this file posts the first 999 message, so the countdown runs only once a caller
    // outside this file sends one.
    val countdownHandler: Handler = Handler(
        Handler.Callback { msg ->

            val what = msg.what
            when (what) {
                999 -> {
                    // When the count reaches zero, the button is re-enabled and its label is
                    // restored. From 60, the button shows 60 down to 1 over about sixty seconds
                    // before this branch runs.
                    if (countdownSeconds <= 0) {
                        tvSendCode.isEnabled = true
                        countdownSeconds = 60
                        tvSendCode.text = getString(R.string.send_identify_code)
                    } else {
                        tvSendCode.text = getString(R.string.count_down_60, countdownSeconds)
                        countdownSeconds--
                        msg.target.sendEmptyMessageDelayed(999, 1000)
                    }
                }
            }

            // Returning false lets the Handler's own handleMessage also run.
            false
        }
    )

}
