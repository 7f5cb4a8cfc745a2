/*
 * Runs a screen for moving an account to a new phone number: the user enters the number, requests
 * a verification code, then types the code and a password and confirms. Three views share one
 * listener class, which picks its action from an integer code. Sending a code and confirming both
 * check the inputs and the network before starting a coroutine on the activity. Confirm stops
 * while codeSent is false. The message handler counts the send-code label down and clears it when
 * the screen is destroyed.
 */
package com.symetro.passenger.ui.profile

import android.os.Bundle
import android.os.Handler
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.R.id as ViewIds
import app.ui.base.BaseActivity
import app.profile.member.CloseClickListener
import app.profile.member.RebindPhoneCoroutine
import app.profile.member.SendCodeCoroutine
import app.util.Base64Util
import app.util.LoginTokenStore
import app.util.NetworkHelper
import kotlinx.coroutines.launch

class ChangePhoneActivity : BaseActivity() {
    /**
     * Public, and only read in this class; the confirm path shows a toast and returns while it is
     * false.
     */
    var codeSent = false
    private var passwordVisible = false
    /**
     * Seconds left on the send-code label; the handler lowers it each tick and sets it back to 60
     * once it reaches zero.
     */
    private var countdownSeconds = 60

    private val togglePwdListener = ClickListener(ChangePhoneListener.PASSWORD_VISIBLE, this)
    private val sendCodeListener = ClickListener(ChangePhoneListener.SEND_CODE, this)
    private val confirmListener = ClickListener(ChangePhoneListener.CONFIRM, this)

    // Ticks the "send code" countdown once per second until it reaches zero
    val countdownHandler = Handler(Handler.Callback { msg ->
        if (msg.what == 999) {
            // At zero the label is enabled again, the count goes back to 60 and the label text is
            // restored. No new message is posted, so the ticking stops here.
            if (countdownSeconds <= 0) {
                findViewById<TextView>(ViewIds.tvSendCode).isEnabled = true
                countdownSeconds = 60
                findViewById<TextView>(ViewIds.tvSendCode).text = getString(R.string.send_identify_code)
            } else {
                // The current count is shown before it is lowered. The label reads 60, 59 and so
                // on down to 1, each one second apart. The next tick finds zero and resets.
                findViewById<TextView>(ViewIds.tvSendCode).text = getString(R.string.count_down_60, countdownSeconds)
                countdownSeconds--
                msg.target.sendEmptyMessageDelayed(999, 1000)
            }
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        false
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_phone)
        findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.change_phone)
        findViewById<TextView>(ViewIds.tvSendCode).setOnClickListener(sendCodeListener)
        findViewById<ImageView>(ViewIds.ivLeftBack).setOnClickListener(CloseClickListener(this))
        findViewById<Button>(ViewIds.btnConfirm).setOnClickListener(confirmListener)
        findViewById<ImageView>(ViewIds.ivPwdVisible).setOnClickListener(togglePwdListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any queued countdown message, so the callback never touches views after the
        // activity is gone.
        countdownHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Action codes passed to ClickListener to choose which branch of onClick runs.
     */
    private object ChangePhoneListener {
        const val CONFIRM = 0
        const val PASSWORD_VISIBLE = 1
        const val SEND_CODE = 2
    }

    /**
     * Each button gets its own instance. It keeps a reference to the activity so it can read views
     * and change the activity's private state.
     */
    private class ClickListener(private val type: Int, private val activity: ChangePhoneActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (type) {
                ChangePhoneListener.PASSWORD_VISIBLE -> {
                    activity.passwordVisible = !activity.passwordVisible
                    val pwdEdit = activity.findViewById<EditText>(ViewIds.edt_psw)
                    // The caret position is saved before the transformation method is swapped and
                    // restored afterwards, so the cursor stays where the user left it.
                    val cursor = pwdEdit.selectionStart
                    if (activity.passwordVisible) pwdEdit.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    else pwdEdit.transformationMethod = PasswordTransformationMethod.getInstance()
                    pwdEdit.postInvalidate()
                    pwdEdit.setSelection(cursor)
                    val eyeIv = activity.findViewById<ImageView>(ViewIds.ivPwdVisible)
                    if (activity.passwordVisible) eyeIv.setImageResource(R.drawable.ic_eye_on)
                    else eyeIv.setImageResource(R.drawable.ic_eye_off)
                }
                ChangePhoneListener.SEND_CODE -> {
                    // Trimmed, so a number made only of spaces counts as empty and gets the toast.
                    val newPhone = activity.findViewById<EditText>(ViewIds.edt_phone_num).text.toString().trim()
                    if (newPhone.isEmpty()) {
                        Toast.makeText(KTApplication.getInstance(), R.string.input_new_psw_pls, Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (NetworkHelper.isNetworkAvailable(activity.context, true)) {
                        activity.launch { SendCodeCoroutine(activity, newPhone)() }
                    }
                }
                // The checks run in a fixed order: phone, code requested, code entered, password.
                // Only the first failure is reported, then the method returns.
                ChangePhoneListener.CONFIRM -> {
                    val newPhone = activity.findViewById<EditText>(ViewIds.edt_phone_num).text.toString().trim()
                    val identifyCode = activity.findViewById<EditText>(ViewIds.edt_identify_code).text.toString().trim()
                    val password = activity.findViewById<EditText>(ViewIds.edt_psw).text.toString().trim()
                    if (newPhone.isEmpty()) {
                        Toast.makeText(KTApplication.getInstance(), R.string.input_new_psw_pls, Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (!activity.codeSent) {
                        Toast.makeText(KTApplication.getInstance(), R.string.pls_send_code, Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (identifyCode.isEmpty()) {
                        Toast.makeText(KTApplication.getInstance(), R.string.identify_code_holder, Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (password.isEmpty()) {
                        Toast.makeText(KTApplication.getInstance(), R.string.hkt_member_password_holder, Toast.LENGTH_SHORT).show()
                        return
                    }
                    val token = LoginTokenStore.getAccessToken()
                    // The password is AES-encrypted with a key made by Base64-decoding the stored
                    // access token. Newlines are removed from the result before it is passed on.
                    val aes = Base64Util.encryptAes(password, Base64Util.decode(token)).replace("\n", "")
                    if (NetworkHelper.isNetworkAvailable(activity.context, true)) {
                        // Starts only when the network check passes; otherwise nothing is sent and
                        // the form keeps its input.
                        activity.launch { RebindPhoneCoroutine(activity, newPhone, aes, identifyCode)() }
                    }
                }
            }
        }
    }
}
