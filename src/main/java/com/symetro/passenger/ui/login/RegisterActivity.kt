/*
 * Collects the registration form, drives the verification-code countdown and sends the encrypted
 * form to ToRegisterCoroutine. Clicks reach RegisterClickHandler, which flips agreeChecked or
 * calls doRegister; the gender choice goes through a dialog that sets genderSelected and the text
 * in tvGender. doRegister validates fields in screen order and stops with a toast at the first
 * failure. It then maps the gender text to a code, requests a push token if none was stored, and
 * launches registration in the activity's scope. countdownHandler re-posts message 999 to itself
 * once a second, and onDestroy drops any pending message.
 */
package com.symetro.passenger.ui.login

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.text.TextPaint
import android.text.SpannableString
import android.text.Spanned
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.ui.base.BaseActivity
import app.ui.login.FinishClickListener
import app.ui.login.NotifyTokenCallback
import app.ui.login.ToRegisterCoroutine
import app.util.Base64Util
import app.util.NetworkHelper
import app.util.SharedPrefs
import app.util.notification.NotificationChannels
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.setting.PrivacyActivity
import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.coroutines.launch
import java.util.regex.Pattern

class RegisterActivity : BaseActivity() {


    /**是否选中同意协议*/
    var agreeChecked = false

    /**是否选择性别*/
    private var genderSelected = false

    /**倒计时*/
    private var countdownSeconds = 60

    /**推送Token*/
    var notifyToken = SharedPrefs("NOTIFY_TOKEN").getString("")

    /**跳转登录点击事件*/
    private val loginListener = RegisterClickHandler(0, this)

    /**协议同意点击事件*/
    private val agreeListener = RegisterClickHandler(3, this)

    /**发送验证码点击事件*/
    private val sendCodeListener = RegisterClickHandler(2, this)

    /**注册点击事件*/
    private val registerListener = RegisterClickHandler(1, this)

    /**性别选择点击事件*/
    private val genderListener = View.OnClickListener {
        // Index 0 picks male and 1 picks female; any other index shows the secrecy text. Every
        // choice sets genderSelected.
        AlertDialog.Builder(context).setItems(R.array.gender_array) { _, which ->
            when (which) {
                0 -> {//男性
                    tvGender.text = getString(R.string.gender_male)
                }
                1 -> {//女性
                    tvGender.text = getString(R.string.gender_female)
                }
                else -> {//保密
                    tvGender.text = getString(R.string.gender_secrecy)
                }
            }
            genderSelected = true
        }.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        tvTitle.text = getString(R.string.user_register)

        //登录文字
        tvLogin.paint.apply { flags = Paint.UNDERLINE_TEXT_FLAG }
        //查看服务条款与隐私协议
        val registerTeamsSpanned =
            SpannableString(this@RegisterActivity.getString(R.string.register_teams))

        // Two span objects are made because setting the same span instance again only moves it to
        // the new range instead of adding a second one.
        val colorTeams = ForegroundColorSpan(
            ContextCompat.getColor(
                context, R.color.color_app
            )
        )
        val colorPrivacy = ForegroundColorSpan(
            ContextCompat.getColor(
                context, R.color.color_app
            )
        )
        //服务条款 类型 2
        val privacyLinkSpanTeams = PrivacyLinkSpan(context, 1)
        //隐私协议 类型 1
        val privacyLinkSpanPrivacy = PrivacyLinkSpan(context, 2)
        // The ranges are character indices in the register_teams string: 7 up to but not including
        // 13, and 14 to the end. A string shorter than 14 characters makes these calls throw, so
        // any translation must keep both link parts at these positions.
        registerTeamsSpanned.setSpan(
            colorTeams,
            7, 13,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        registerTeamsSpanned.setSpan(
            privacyLinkSpanTeams,
            7, 13,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        registerTeamsSpanned.setSpan(
            colorPrivacy,
            14, registerTeamsSpanned.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        registerTeamsSpanned.setSpan(
            privacyLinkSpanPrivacy,
            14, registerTeamsSpanned.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // LinkMovementMethod is what makes ClickableSpan.onClick fire on taps; without it the
        // spans are only coloured.
        tvTeams.movementMethod = LinkMovementMethod.getInstance()
        // A fully transparent highlight hides the background normally drawn behind a pressed link.
        tvTeams.highlightColor = Color.parseColor("#00000000")
        tvTeams.text = registerTeamsSpanned

        //左上角返回点击事件
        ivLeftBack.setOnClickListener(FinishClickListener(this))
        tvLogin.setOnClickListener(loginListener)
        ib_Agree.setOnClickListener(agreeListener)
        btnRegister.setOnClickListener(registerListener)
        tvGender.setOnClickListener(genderListener)
        tvSendCode.setOnClickListener(sendCodeListener)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Drops pending countdown messages so the loop stops and no longer updates views of a
        // destroyed activity.
        countdownHandler.removeCallbacksAndMessages(null)
    }

    /**
     * 方法描述：发送验证码倒计时
     *
     */
    val countdownHandler =
        Handler { msg ->
            if (msg.what == 999) {
                // With countdownSeconds at 60, the first message shows 60 and schedules the next.
                // Later messages show 59 down to 1, and the one after the counter reaches 0
                // re-enables the button, restores the send text and resets the counter to 60 for
                // the next run.
                if (countdownSeconds <= 0) {//已经完成倒计时啦
                    tvSendCode.isEnabled = true
                    countdownSeconds = 60
                    tvSendCode.text = getString(R.string.send_identify_code)
                } else {//未完成倒计时，继续迭代
                    tvSendCode.text = getString(R.string.count_down_60, countdownSeconds)
                    --countdownSeconds
                    // msg.target is this same handler, so the next tick comes back to this
                    // callback one second later.
                    msg.target.sendEmptyMessageDelayed(
                        999,
                        DateUtils.SECOND_IN_MILLIS
                    )
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback as
            // well.
            false
        }

    /**
     * 协议链接，点击打开对应的协议页面
     */
    class PrivacyLinkSpan(private val context: Context, private val type: Int) : ClickableSpan() {

        override fun onClick(widget: View) {
            val intent = Intent(context, PrivacyActivity::class.java)
            // The type numbers are swapped on the way out: the terms span, made with type 1, opens
            // the page with para_privacy_type 2. The privacy span, made with 2, or any other
            // value, sends 1.
            if (type == 1) {
                intent.putExtra("para_privacy_type", 2)
            } else {
                intent.putExtra("para_privacy_type", 1)
            }
            context.startActivity(intent)
        }

        override fun updateDrawState(ds: TextPaint) {
            // Only turns off the underline; the link colour comes from the separate
            // ForegroundColorSpan set on the same range.
            ds.isUnderlineText = false
        }
    }

    companion object {

        /**
         * 方法描述：注册
         *
         */
        fun doRegister(activity: RegisterActivity) {
            if (NetworkHelper.isNetworkAvailable(activity.context, true)) {
                val nickName = activity.etNickname.text.trim().toString()
                val phone = activity.etPhone.text.trim().toString()
                val identifyCode = activity.etIdentifyCode.text.trim().toString()
                val password = activity.etPassword.text.trim().toString()
                val confirmPassword = activity.etConfirmPassword.text.trim().toString()

                if (nickName.isEmpty()) {
                    Toast.makeText(KTApplication.getInstance(), R.string.pls_enter_nickname, Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                // The whole nickname must be ASCII letters, digits, whitespace or characters in
                // the U+4E00 to U+9FA5 range. Trimming has already removed outer spaces, so only
                // inner ones remain; a nickname containing an underscore is rejected.
                if (!Pattern.matches("^[a-zA-Z\\u4E00-\\u9FA5\\d\\s]*$", nickName)) {
                    Toast.makeText(KTApplication.getInstance(), R.string.nickname_error_format, Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                //判断是否选择性别
                if (!activity.genderSelected) {
                    Toast.makeText(KTApplication.getInstance(), R.string.pls_select_gender, Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                //获取性别
                var gender = ""
                val genderText = activity.tvGender.text
                // The code is derived from the shown text, so it matches only while tvGender holds
                // exactly the resource strings the dialog wrote. Male gives M, female gives F, and
                // the secrecy text leaves the code empty.
                if (genderText == activity.getString(R.string.gender_male)) {
                    gender = "M"
                } else if (genderText == activity.getString(R.string.gender_female)) {
                    gender = "F"
                }
                if (phone.isEmpty()) {
                    Toast.makeText(KTApplication.getInstance(), R.string.pls_enter_phone, Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                if (identifyCode.isEmpty()) {
                    Toast.makeText(KTApplication.getInstance(), R.string.pls_enter_verify_code, Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                if (password.isEmpty()) {
                    Toast.makeText(KTApplication.getInstance(), R.string.pls_enter_pwd, Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                // Pattern.matches needs the whole string to match, so the password must be 6 to 16
                // ASCII letters or digits: abc12 (5 characters) and abc_123 fail, while abc123
                // passes.
                if (!Pattern.matches("[0-9A-Za-z]{6,16}$", password)) {
                    Toast.makeText(KTApplication.getInstance(), R.string.pwd_formate, Toast.LENGTH_SHORT)
                        .show()
                    return
                }

                if (confirmPassword.isEmpty()) {
                    Toast.makeText(KTApplication.getInstance(), R.string.pls_enter_confirm_pwd, Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                // Both values were trimmed, so entries that differ only in outer spaces count as
                // equal.
                if (password != confirmPassword) {     //新密码和确认密码不一致
                    Toast.makeText(
                        KTApplication.getInstance(),
                        R.string.new_password_not_equals_confirm_password,
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                if (!activity.agreeChecked) {
                    Toast.makeText(KTApplication.getInstance(), R.string.pls_select_teams, Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                //重新获取NotifyToken
                if (activity.notifyToken.isEmpty()) {
                    // This only starts the token request; the code below goes on to launch
                    // registration in the same call either way.
                    val notifyTokenCallback = NotifyTokenCallback(activity)
                    NotificationChannels.getPushToken(
                        activity.context.applicationContext,
                        notifyTokenCallback
                    )
                }
                //密码加密
                val aesKey = Base64Util.decode(activity.getString(R.string.aes_key))
                // Same encryption as login: the key is decoded from the aes_key resource and line
                // breaks are removed from the result.
                val encryptAes = Base64Util.encryptAes(password, aesKey).replace("\n", "")
                //调用注册接口
                activity.launch {
                    ToRegisterCoroutine(activity, phone, encryptAes, nickName, gender, identifyCode).run()
                }
            }
        }
    }
}
