/*
 * Shows the login screen, fills in a remembered phone number, and routes its four clickable views
 * through LoginClickHandler instances that call back into this activity. A login click ends in
 * doLogin, which checks the network and the trimmed fields, then encrypts the password with a key
 * read from resources. If a push token was stored, doLogin runs ToLoginCoroutine in the activity's
 * scope; if not, it requests a token and hands the phone and ciphertext to LoginTokenCallback.
 * passwordVisible is shared state that the handler flips. The back key is handled here so that two
 * presses within 2.5 seconds end the process.
 */
package com.symetro.passenger.ui.login

import android.graphics.Paint
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import app.ui.base.BaseActivity
import app.ui.login.LoginTokenCallback
import app.ui.login.ToLoginCoroutine
import app.util.Base64Util
import app.util.NetworkHelper
import app.util.SharedPrefs
import app.util.notification.NotificationChannels
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

/**
 * Holds the state that LoginClickHandler reads and changes through its public members; the
 * handlers are built in field initialisers with this as target, so each click reaches this same
 * instance.
 */
class LoginActivity : BaseActivity() {

    /**密码明暗文转换标识*/
    var passwordVisible = false

    /**上次按返回键的时间*/
    private var lastBackPressTime = 0L

    /**intent 中的 check 参数*/
    var checkFlag = 0

    /**推送token*/
    var notifyToken = SharedPrefs("NOTIFY_TOKEN").getString("")

    /**明暗文转换点击事件*/
    private val togglePwdListener = LoginClickHandler(2, this)

    /**找回密码*/
    private val forgetPwdListener = LoginClickHandler(0, this)

    /**注册点击事件*/
    private val registerListener = LoginClickHandler(3, this)

    /**登录点击事件*/
    private val loginListener = LoginClickHandler(1, this)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        //读取 check 参数
        if (intent != null && intent.hasExtra("check")) {
            // Falls back to 0 when the extra is absent, as getIntExtra returns the given default.
            checkFlag = intent.getIntExtra("check", 0)
        }

        //记住的手机号
        val rememberPhone = SharedPrefs("KT_Remember_Phone").getString("")
        // Only a non-empty stored number is written, so an empty preference leaves the field as
        // the layout defines it.
        if (rememberPhone.isNotEmpty()) {
            etPhone.setText(rememberPhone)
        }
        // Assigning flags replaces all paint flags with the underline flag, so any flags set
        // before are cleared.
        tvRegister.paint.apply { flags = Paint.UNDERLINE_TEXT_FLAG }
        //绑定点击事件
        ivPwdVisible.setOnClickListener(togglePwdListener)
        tvForgetPwd.setOnClickListener(forgetPwdListener)
        tvRegister.setOnClickListener(registerListener)
        btnLogin.setOnClickListener(loginListener)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {
            // lastBackPressTime starts at 0, so the first press always takes the else branch. A
            // second press 1800 ms later is within 2500 and exits; one 3000 ms later shows the
            // toast again and restarts the window.
            if (System.currentTimeMillis() - lastBackPressTime <= 2500) {
                exitProcess(0)
            } else {
                Toast.makeText(KTApplication.getInstance(), R.string.exit, Toast.LENGTH_SHORT)
                    .show()
                lastBackPressTime = System.currentTimeMillis()
            }
            // Returning true consumes the back key, so the default handling, which would finish
            // the activity, does not run.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {

        /**
         * 方法描述：登录
         *
         */
        fun doLogin(activity: LoginActivity) {
            if (NetworkHelper.isNetworkAvailable(activity.context, true)) {
                val phone = activity.etPhone.text.trim().toString()
                val password = activity.etPassword.text.trim().toString()
                // Fields are trimmed before these checks, so input made only of spaces counts as
                // empty and shows the prompt.
                if (phone.isEmpty()) {
                    Toast.makeText(KTApplication.getInstance(), R.string.pls_enter_phone, Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                if (password.isEmpty()) {
                    Toast.makeText(KTApplication.getInstance(), R.string.pls_enter_password, Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                //密码加密
                val aesKey = Base64Util.decode(activity.getString(R.string.aes_key))
                // Line breaks in the encoded result are removed so the ciphertext is sent as one
                // unbroken string.
                val encryptAes = Base64Util.encryptAes(password, aesKey).replace("\n", "")
                // notifyToken is read once, when the activity is created. With no stored token the
                // push token is requested first, and the phone and ciphertext go to the callback
                // instead of ToLoginCoroutine being run here.
                if (activity.notifyToken.isEmpty()) {
                    //重新获取NotifyToken
                    activity.loadingDialog.setMessage(R.string.logining)
                    val loginTokenCallback = LoginTokenCallback(activity, phone, encryptAes)
                    NotificationChannels.getPushToken(activity.context.applicationContext, loginTokenCallback)
                } else {
                    //已经存在，直接进行登录
                    activity.loadingDialog.setMessage(R.string.logining)
                    // The coroutine object is built and invoked inside the activity's scope, so
                    // its work belongs to that scope rather than to the click.
                    activity.launch {
                        ToLoginCoroutine(activity, phone, encryptAes)()
                    }
                }
            }
        }
    }

}
