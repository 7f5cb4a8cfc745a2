/*
 * Covers logging in, registering and resetting a password through their activities against the
 * test server, including the dialogs for the server's error codes. Each flow fills fields, taps
 * the submit control and settles. Results are then read from the toast, the topmost dialog, the
 * next started activity and the user stored in SharedPrefs. Validation tests feed fields one at a
 * time through checksInOrder, which pins the order of each screen's checks. offline shows that the
 * network check runs before any field check.
 */
package com.symetro.passenger.ui.login

import android.content.Intent
import android.os.Looper
import android.text.method.HideReturnsTransformationMethod
import android.view.KeyEvent
import android.widget.TextView
import com.symetro.passenger.R
import com.symetro.passenger.ui.MainActivity
import com.symetro.passenger.ui.setting.PrivacyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class LoginTest : AccountTest() {
    @Test
    fun logsInWithPhoneAndPassword() {
        val phone = member()
        val login = launch(LoginActivity::class.java)
        // Tapping the eye icon shows the password as plain text.
        login.tap(R.id.ivPwdVisible)
        assertTrue(login.findViewById<TextView>(R.id.etPassword).transformationMethod is HideReturnsTransformationMethod)
        // No push token is stored and the push service gives none here: the login goes on without one.
        login.logIn(phone, "abc123")
        assertToast(R.string.login_succeed)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(login.isFinishing)
        // A successful login starts MainActivity, finishes the login screen and stores the user
        // under the phone number.
        assertEquals(phone, storedUser()!!.tel)
        // The phone is remembered; the first back only warns.
        val again = launch(LoginActivity::class.java)
        assertEquals(phone, again.text(R.id.etPhone))
        // The first back press only shows the exit toast, and the screen stays open.
        again.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertToast(R.string.exit)
        assertFalse(again.isFinishing)
    }

    @Test
    fun loginChecksNetworkThenPhoneThenPassword() {
        val login = launch(LoginActivity::class.java)
        // Offline, the empty form gets the network dialog and no toast, so the network check
        // precedes the phone check.
        offline { login.tap(R.id.btnLogin) }
        assertDialog(R.string.please_check_network)
        assertEquals(null, lastToast())
        login.tap(R.id.btnLogin)
        assertToast(R.string.pls_enter_phone)
        login.type(R.id.etPhone, "91234567")
        login.tap(R.id.btnLogin)
        assertToast(R.string.pls_enter_password)
    }

    @Test
    fun registersANewMember() {
        val phone = newPhone()
        val register = launch(RegisterActivity::class.java)
        // The terms links open the user agreement (type 2) and the privacy policy (type 1).
        val teams = register.findViewById<TextView>(R.id.tvTeams)
        // Clicking each link span of tvTeams starts PrivacyActivity; read in link order, the types
        // are 2 then 1.
        val links = teams.links()
        assertEquals(listOf(2, 1), links.map { link ->
            link.onClick(teams)
            nextStarted()!!.also { assertEquals(PrivacyActivity::class.java.name, it.component!!.className) }
                .getIntExtra("para_privacy_type", 0)
        })
        register.type(R.id.etNickname, "Amy Chan")
        register.tap(R.id.tvGender)
        // Row 1 of the gender dialog is female, which is stored as F after registering.
        chooseItem(1)
        assertEquals(str(R.string.gender_female), register.text(R.id.tvGender))
        register.type(R.id.etPhone, phone)
        register.tap(R.id.tvSendCode)
        settle()
        assertToast(R.string.success_send_code)
        // The send button counts down 60 s, then can be used again.
        assertFalse(register.findViewById<TextView>(R.id.tvSendCode).isEnabled)
        // While the button is disabled it shows the count-down text. Idling the main looper for 60
        // s ends the count and restores the original label.
        assertTrue(register.text(R.id.tvSendCode).endsWith(str(R.string.count_down_60, 0).drop(1)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(register.findViewById<TextView>(R.id.tvSendCode).isEnabled)
        assertEquals(str(R.string.send_identify_code), register.text(R.id.tvSendCode))
        register.type(R.id.etIdentifyCode, server.lastCode(phone)!!)
        register.type(R.id.etPassword, "abc123")
        register.type(R.id.etConfirmPassword, "abc123")
        register.tap(R.id.ib_Agree)
        register.tap(R.id.btnRegister)
        settle()
        assertToast(R.string.success_register)
        val main = nextStarted()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Registration starts MainActivity with FLAG_ACTIVITY_CLEAR_TASK, which drops the screens
        // behind it.
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(listOf(phone, "Amy Chan", "F"), storedUser()!!.let { listOf(it.tel, it.nickName, it.gender) })
        // The stored passenger id must equal the id the server holds for the phone.
        assertEquals(storedUser()!!.passengerID, server.passengerId(phone))
    }

    @Test
    fun registerChecksItsElevenFieldsInOrder() {
        val r = launch(RegisterActivity::class.java)
        offline { r.tap(R.id.btnRegister) }
        assertDialog(R.string.please_check_network)
        // After the network dialog, ten toasts follow in a fixed order. A nickname with an
        // underscore fails the format while one with spaces, Chinese and a digit passes, and the
        // five-character password abc12 fails the password format while abc123 passes.
        checksInOrder({ r.tap(R.id.btnRegister) },
            {} to R.string.pls_enter_nickname,
            { r.type(R.id.etNickname, "Amy_1") } to R.string.nickname_error_format,
            { r.type(R.id.etNickname, "Amy 陳 1") } to R.string.pls_select_gender,
            { r.tap(R.id.tvGender); chooseItem(2) } to R.string.pls_enter_phone,
            { r.type(R.id.etPhone, "91234567") } to R.string.pls_enter_verify_code,
            { r.type(R.id.etIdentifyCode, "123456") } to R.string.pls_enter_pwd,
            { r.type(R.id.etPassword, "abc12") } to R.string.pwd_formate,
            { r.type(R.id.etPassword, "abc123") } to R.string.pls_enter_confirm_pwd,
            { r.type(R.id.etConfirmPassword, "abc124") } to R.string.new_password_not_equals_confirm_password,
            { r.type(R.id.etConfirmPassword, "abc123") } to R.string.pls_select_teams)
        // Sending a code needs a phone first.
        r.type(R.id.etPhone, "")
        // With the phone cleared, tapping send code only toasts the phone prompt.
        r.tap(R.id.tvSendCode)
        assertToast(R.string.member_phone_holder)
    }

    @Test
    fun resetsAForgottenPasswordThenTheNewOneLogsIn() {
        val phone = member(password = "abc123")
        val forget = launch(ForgetPswActivity::class.java)
        forget.type(R.id.edt_phone_num, phone)
        forget.tap(R.id.tvSendCode)
        settle()
        assertToast(R.string.success_send_code)
        forget.type(R.id.edt_identify_code, server.lastCode(phone)!!)
        forget.type(R.id.edt_psw, "new456")
        forget.type(R.id.edt_psw_c, "new456")
        forget.tap(R.id.btnConfirm)
        settle()
        assertToast(R.string.change_succeed)
        // A reset returns RESULT_OK and finishes the screen, after which the new password must log
        // in.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(forget).resultCode)
        assertTrue(forget.isFinishing)
        launch(LoginActivity::class.java).logIn(phone, "new456")
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun forgotPasswordChecksItsSixFieldsInOrder() {
        val f = launch(ForgetPswActivity::class.java)
        // Six checks run in order; abc_123 fails the password format even though it has seven
        // characters.
        checksInOrder({ f.tap(R.id.btnConfirm) },
            {} to R.string.pls_enter_register_phone_num,
            { f.type(R.id.edt_phone_num, "91234567") } to R.string.identify_code_holder,
            { f.type(R.id.edt_identify_code, "123456") } to R.string.pls_input_pwd,
            { f.type(R.id.edt_psw, "abc_123") } to R.string.pwd_formate,
            { f.type(R.id.edt_psw, "abc123") } to R.string.pls_enter_confirm_new_password,
            { f.type(R.id.edt_psw_c, "abc124") } to R.string.pwd_not_same)
    }

    @Test
    fun accountErrorCodesShowTheirMessages() {
        val phone = member(password = "abc123")
        val login = launch(LoginActivity::class.java)
        // A wrong password and an unknown phone lead to different dialogs.
        login.logIn(phone, "wrong1")
        assertDialog(R.string.error_account_or_password)
        login.logIn(newPhone(), "abc123")
        assertDialog(R.string.phone_un_exist)

        val register = launch(RegisterActivity::class.java)
        register.type(R.id.etPhone, phone)
        register.tap(R.id.tvSendCode)
        settle()
        // Sending a code to a phone that is already registered shows phone_exist.
        assertDialog(R.string.phone_exist)
        // A code sent before someone else registered the phone: the register call finds it taken.
        val other = newPhone()
        register.type(R.id.etNickname, "Amy")
        register.tap(R.id.tvGender)
        chooseItem(0)
        register.type(R.id.etPhone, other)
        register.tap(R.id.tvSendCode)
        settle()
        val code = server.lastCode(other)!!
        // A wrong code fails first with the code error. member(other) then registers the phone, so
        // the right code, sent before that, meets phone_exist at the register call.
        register.type(R.id.etIdentifyCode, wrongCode(other))
        register.type(R.id.etPassword, "abc123")
        register.type(R.id.etConfirmPassword, "abc123")
        register.tap(R.id.ib_Agree)
        register.tap(R.id.btnRegister)
        settle()
        assertDialog(R.string.input_identify_code_error)
        member(other)
        register.type(R.id.etIdentifyCode, code)
        register.tap(R.id.btnRegister)
        settle()
        assertDialog(R.string.phone_exist)

        val forget = launch(ForgetPswActivity::class.java)
        // Forgot-password rejects an unknown phone when sending the code, and a wrong code when
        // confirming.
        forget.type(R.id.edt_phone_num, newPhone())
        forget.tap(R.id.tvSendCode)
        settle()
        assertDialog(R.string.phone_un_exist)
        forget.type(R.id.edt_phone_num, phone)
        forget.tap(R.id.tvSendCode)
        settle()
        forget.type(R.id.edt_identify_code, wrongCode(phone))
        forget.type(R.id.edt_psw, "new456")
        forget.type(R.id.edt_psw_c, "new456")
        forget.tap(R.id.btnConfirm)
        settle()
        assertDialog(R.string.input_identify_code_error)
    }
}
