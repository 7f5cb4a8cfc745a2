/*
 * Drives the settings screens through Robolectric as a logged-in account: cache size and clearing,
 * logout, password change, the about and terms pages, and the language choice. Each test launches
 * a screen, acts on its views by id, lets queued work run with settle, and then checks what was
 * shown, which activity was started next, and what ended up in preferences or on the backend. The
 * language test changes process-wide state, such as the stored setting and the default locale. It
 * saves that state first and puts it back in a finally block, so later tests start from the same
 * state.
 */
package com.symetro.passenger.ui.setting

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import android.text.Spanned
import android.text.style.URLSpan
import android.webkit.WebView
import android.widget.TextView
import app.network.ApiMethods
import app.util.DateTimePicker
import app.util.FileHelper
import app.util.LanguageStore
import app.util.SharedPrefs
import com.symetro.passenger.R
import com.symetro.passenger.ui.MainActivity
import com.symetro.passenger.ui.login.AccountTest
import com.symetro.passenger.ui.login.LoginActivity
import com.symetro.passenger.ui.login.RegisterActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SettingTest : AccountTest() {
    /**
     * Creates the file, or resizes it, to exactly the given number of bytes without writing any
     * content. RandomAccessFile in "rw" mode creates a missing file, and setLength extends or
     * truncates it. The parent folders are made first, because the pictures folder need not exist
     * yet.
     */
    private fun fill(file: File, bytes: Long) = RandomAccessFile(file.apply { parentFile?.mkdirs() }, "rw").use { it.setLength(bytes) }

    @Test
    fun showsAndClearsTheCache() {
        fill(File(app.cacheDir, "a.tmp"), 1024)
        fill(File(FileHelper.getPicturesDir(app, "Product", "personal_crop.jpg")!!.path), 1024)
        val setting = launch(SettingActivity::class.java)
        // The label counts both files: 1024 + 1024 = 2048 bytes, and 2048 / 1024 shows as "2.00
        // KB". This holds only if both folders start empty.
        assertEquals("2.00 KB", setting.text(R.id.tvClearCache))
        setting.tap(R.id.rlClearCache)
        assertEquals("0 KB", setting.text(R.id.tvClearCache))
        // The pictures folder is measured as a whole here, with an empty sub-path and name, so a
        // cropped photo left in its subfolder would make the sum non-zero.
        assertEquals(0L, FileHelper.getFolderSize(app.cacheDir) + FileHelper.getFolderSize(FileHelper.getPicturesDir(app, "", "")!!))
    }

    @Test
    fun cacheSizeIsShownInBinaryUnitsWithTwoDecimals() {
        // One activity is kept for every size. Pause then resume is all that happens between
        // rounds, so the label must be recomputed on resume.
        val controller = Robolectric.buildActivity(SettingActivity::class.java).setup()
        // The same file is resized each round, so each label reflects one size alone. 1023 bytes
        // is under 1 KB and shows "0 KB". 1536 = 1.5 × 1024 shows "1.50 KB", 1,572,864 = 1.5 ×
        // 1024² shows "1.50 MB", and 1,610,612,736 = 1.5 × 1024³ shows "1.50 GB".
        val shown = listOf(0L, 1023L, 1536L, 1_572_864L, 1_610_612_736L).map { bytes ->
            fill(File(app.cacheDir, "big.tmp"), bytes)
            controller.pause().resume()
            controller.get().text(R.id.tvClearCache)
        }
        assertEquals(listOf("0 KB", "0 KB", "1.50 KB", "1.50 MB", "1.50 GB"), shown)
        // Deleting the file keeps its 1.5 GB length out of the cache size that later tests see.
        File(app.cacheDir, "big.tmp").delete()
    }

    @Test
    fun logsOutAfterConfirming() {
        val user = loggedIn()
        val setting = launch(SettingActivity::class.java)
        setting.tap(R.id.btnLoginOut)
        // The button only opens the confirmation; the logout runs after yes is tapped and the
        // queued work has settled.
        assertDialog(R.string.sure_to_logout)
        tapDialog(str(R.string.yes))
        settle()
        val login = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The flag is checked as a bit, so other flags on the intent don't matter. CLEAR_TASK
        // means back from the login screen cannot return to the old screens.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(storedUser())
        // The server ended the session: the old token no longer works.
        SharedPrefs("KT_Keeper_User").put(user)
        assertEquals("2", runBlocking { ApiMethods.getMemberInfo() }.status)
    }

    @Test
    fun changesThePasswordThenTheNewOneLogsIn() {
        // The account is made with a known password so that the old-password field can be filled
        // in correctly.
        val user = loggedIn(password = "abc123")
        launch(SettingActivity::class.java).tap(R.id.tvModifyPwd)
        // The settings tap only starts an intent; the change screen is built from that same
        // intent.
        val change = launch(ChangePwdActivity::class.java, nextStarted())
        change.type(R.id.etPassword, "abc123")
        change.type(R.id.etNewPassword, "new456")
        change.type(R.id.etConfirmPassword, "new456")
        change.tap(R.id.btnConfirm)
        settle()
        assertToast(R.string.modify_success)
        assertTrue(change.isFinishing)
        // Removing the stored user leaves the device logged out, so the login below proves that
        // the backend accepts the new password.
        SharedPrefs("KT_Keeper_User").clear()
        launch(LoginActivity::class.java).logIn(user.tel, "new456")
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun changePasswordChecksItsSixFieldsInOrderAndAWrongOldPassword() {
        loggedIn(password = "abc123")
        val c = launch(ChangePwdActivity::class.java)
        // With no network, the very first tap on empty fields already gives the network dialog, so
        // the connection check comes before any field check.
        offline { c.tap(R.id.btnConfirm) }
        assertDialog(R.string.please_check_network)
        // Edits pile up on the same screen, each step clearing the previous complaint. The
        // complaints come in this order: an empty old password, an empty new password, "abc_123"
        // refused by the format rule, a new password equal to the old "abc123", an empty
        // confirmation, and a confirmation "new457" that does not match "new456".
        checksInOrder({ c.tap(R.id.btnConfirm) },
            {} to R.string.pls_input_origin_password,
            { c.type(R.id.etPassword, "abc123") } to R.string.pls_input_new_password,
            { c.type(R.id.etNewPassword, "abc_123") } to R.string.pwd_formate,
            { c.type(R.id.etNewPassword, "abc123") } to R.string.pwd_old_same_new,
            { c.type(R.id.etNewPassword, "new456") } to R.string.pls_input_new_password_again,
            { c.type(R.id.etConfirmPassword, "new457") } to R.string.new_password_not_equals_confirm_password)
        // The new-password field still holds "new456" from the last step. With a matching
        // confirmation, every local check passes, and only the backend can reject the wrong old
        // password.
        c.type(R.id.etPassword, "wrong1")
        c.type(R.id.etConfirmPassword, "new456")
        c.tap(R.id.btnConfirm)
        settle()
        assertDialog(R.string.old_pwd_error)
        // A rejected old password keeps the screen open for another try.
        assertFalse(c.isFinishing)
    }

    @Test
    fun aboutAndTermsPages() {
        val setting = launch(SettingActivity::class.java)
        setting.tap(R.id.tvCurrentVersion)
        val about = launch(AboutUsActivity::class.java, nextStarted())
        // The version line is built from the installed package's versionName through the
        // current_version format string.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertEquals(str(R.string.current_version, version!!), about.text(R.id.tvVersion))
        val intro = about.findViewById<android.widget.TextView>(R.id.tvIntroduce).text as Spanned
        // The introduction carries exactly one link span, and it is a mailto link.
        assertEquals(listOf("mailto:service@taxi.example"), intro.getSpans(0, intro.length, URLSpan::class.java).map { it.url })

        setting.tap(R.id.tvDistanceDruation)
        // The first page comes from the settings tap; the other two are built here with privacy
        // types 1 and 2.
        val pages = listOf(nextStarted()!!, Intent(app, PrivacyActivity::class.java).putExtra("para_privacy_type", 1),
            Intent(app, PrivacyActivity::class.java).putExtra("para_privacy_type", 2)).map { intent ->
            val page = launch(PrivacyActivity::class.java, intent)
            page.text(R.id.tvTitle) to shadowOf(page.findViewById<WebView>(R.id.wvPrivacy)).lastLoadedUrl
        }
        val host = str(R.string.html_host)
        // The settings entry and type 1 both load Privacy.html, but under different titles, while
        // type 2 loads UserProtocol.html. Every address is html_host followed by the page name.
        assertEquals(listOf(str(R.string.clause) to host + "Privacy.html", str(R.string.register_teams_2) to host + "Privacy.html",
            str(R.string.register_teams_1) to host + "UserProtocol.html"), pages)
    }

    @Test
    fun theChosenLanguageShowsOnTheNextScreensAndSurvivesANewStart() {
        val before = LanguageStore.setting?.localLanguage
        val locale = Locale.getDefault()
        val system = Configuration(Resources.getSystem().configuration)
        fun shown() = launch(SettingActivity::class.java).let { it.text(R.id.tvTitle) + " / " + it.text(R.id.tvDistanceDruation) }
        try {
            // The Hong Kong phone shows Traditional Chinese while no language is chosen.
            LanguageStore.setting = null
            assertEquals("設定 / 條款", shown())
            val language = launch(LanguageSettingActivity::class.java)
            language.tap(R.id.tvEN)
            assertTrue(language.isFinishing)
            // Choosing English closes the language screen and stores "ENG" under LocalLanguage in
            // the SystemSetting preferences.
            assertEquals("ENG", app.getSharedPreferences("SystemSetting", 0).getString("LocalLanguage", ""))
            assertEquals("Settings / Terms", shown())
            // The register screen's two links sit on the English terms' and privacy policy's words.
            val teams = launch(RegisterActivity::class.java).findViewById<TextView>(R.id.tvTeams)
            val words = teams.text as Spanned
            assertEquals(listOf("Terms,", "Privacy Policy"), teams.links().map { words.substring(words.getSpanStart(it), words.getSpanEnd(it)) })
            // The booking time picker opens on now + 20 minutes, as in Chinese.
            var picked = ""
            // The picker is answered without being moved, so picked holds the time it opened on.
            DateTimePicker(launch(SettingActivity::class.java)).apply { onDatePicked = { picked = it } }.pickerView!!.returnData()
            settle(100)
            // A window of 19 to 21 minutes absorbs a minute boundary passing between opening the
            // picker and this check. Locale.US keeps the digits comparable whatever the default
            // locale is at this point.
            assertTrue(picked, picked in (19..21).map { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(System.currentTimeMillis() + it * 60_000L)) })
            launch(LanguageSettingActivity::class.java).tap(R.id.tvCN)
            assertEquals("设定 / 条款", shown())
            // A new start of the app reads the stored choice.
            LanguageStore.setting = null
            assertEquals("设定 / 条款", shown())
        } finally {
            // This restores the earlier choice, or clears it if there was none. The locale
            // defaults and the system configuration are process-wide, so leaving them changed
            // would alter the tests that follow.
            if (before == null) LanguageStore.setting = null else LanguageStore.setting!!.localLanguage = before
            Resources.getSystem().updateConfiguration(system, Resources.getSystem().displayMetrics)
            Locale.setDefault(locale)
            LocaleList.setDefault(LocaleList(locale))
        }
    }
}
