/*
 * Gives the login, profile and settings tests shared steps on top of AppTest. These include typing
 * and tapping by view id, reading and tapping the topmost dialog, choosing from list dialogs,
 * running a block offline, and logging in through LoginActivity. The logged-in user is stored in
 * SharedPrefs under KT_Keeper_User. member() uses this: it registers and logs in through loggedIn,
 * then clears that store, leaving an account that exists on the server with no local login.
 */
package com.symetro.passenger.ui.login

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.util.SharedPrefs
import com.symetro.passenger.AppTest
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Steps of the account, profile and settings screens' tests. */
abstract class AccountTest : AppTest() {
    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
    }


    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun storedUser(): ClsUser? = SharedPrefs("KT_Keeper_User").get<ClsUser?>(null)

    /**
     * Flattens a view tree depth first, parent before children, so dialog texts are joined in
     * layout order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The texts of the dialog on top, or "" when none is showing. */
    fun dialogText(): String = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        ?.let { root -> views(root).filterIsInstance<TextView>().joinToString(" ") { it.text } } ?: ""

    fun assertToast(message: Int) = assertEquals(str(message), lastToast())

    /**
     * Passes the current dialog text as the failure message, so a failed check prints what was on
     * screen.
     */
    fun assertDialog(message: Int) = assertTrue(dialogText(), dialogText().contains(str(message)))

    /** Taps the view showing [text] in the dialog on top (the OK or Yes of a confirm dialog). */
    fun tapDialog(text: String) {
        // Taps the first TextView whose text matches exactly. It fails if there is no dialog or no
        // such view.
        views(ShadowDialog.getLatestDialog().window!!.decorView).first { it is TextView && it.text.toString() == text }.performClick()
    }

    /** Chooses row [index] of the list dialog on top (gender, photo source). */
    fun chooseItem(index: Int) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)

    /** Runs [block] with the device offline. */
    fun offline(block: () -> Unit) {
        // Clears the active network's capabilities for the block and restores the saved ones in
        // finally, so the device is back online even if the block throws.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(network)
        shadowOf(cm).setNetworkCapabilities(network, null)
        try { block() } finally { shadowOf(cm).setNetworkCapabilities(network, capabilities) }
    }

    fun LoginActivity.logIn(phone: String, password: String) {
        type(R.id.etPhone, phone)
        type(R.id.etPassword, password)
        tap(R.id.btnLogin)
        settle()
    }

    /** A code that is not the one the server sent to [phone]. */
    fun wrongCode(phone: String) = if (server.lastCode(phone) == "000000") "111111" else "000000"

    /** Runs each step, taps [submit] and expects the step's toast: a screen's input checks in their order. */
    fun checksInOrder(submit: () -> Unit, vararg steps: Pair<() -> Unit, Int>) {
        // Fills accumulate: each step adds to what earlier steps typed, so each toast names the
        // next check that still fails.
        for ((fill, message) in steps) {
            fill()
            submit()
            assertToast(message)
        }
    }

    /** A member registered on the server but not logged in on this device. */
    fun member(phone: String = newPhone(), password: String = "abc123"): String {
        loggedIn(phone, password)
        // Clearing the stored user keeps the server account but leaves the device logged out.
        SharedPrefs("KT_Keeper_User").clear()
        return phone
    }
}
