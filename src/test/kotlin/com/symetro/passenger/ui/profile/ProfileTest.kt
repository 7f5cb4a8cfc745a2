/*
 * Tests the profile and change-phone screens. The gallery, camera and crop are played by feeding
 * activity results back to the screen. jpeg makes a small valid image, and crop checks the crop
 * intent the app sent. It then writes the image to the output path the app asked for and returns
 * OK, as the device would. The saved user and server queries show whether edits, the avatar and
 * the phone change were stored. The error tests pin down the order in which each screen checks its
 * inputs and which failures are shown as toasts and which as dialogs.
 */
package com.symetro.passenger.ui.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import com.symetro.passenger.R
import com.symetro.passenger.ui.login.AccountTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

class ProfileTest : AccountTest() {
    /** A 240×240 JPEG, as the device's gallery or crop would give. */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    /** The device's crop screen: writes the image where the app asked and answers OK. */
    private fun crop(personal: PersonalActivity, source: Uri) {
        // The crop must follow directly after the pick or photo result, so it is the next started
        // activity.
        val crop = shadowOf(personal).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        assertEquals(source, crop.intent.data)
        // The read grant lets the crop activity open the source URI.
        assertTrue(crop.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        File(crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).writeBytes(jpeg())
        // Returning OK with an empty intent makes the app read the image only from the output file
        // it chose itself.
        shadowOf(personal).callOnActivityResult(crop.requestCode, Activity.RESULT_OK, Intent())
    }

    @Test
    fun editsTheProfileWithAnAvatarFromTheGallery() {
        val user = loggedIn()
        val personal = launch(PersonalActivity::class.java)
        settle()
        assertEquals(View.VISIBLE, personal.findViewById<View>(R.id.svContanier).visibility)
        assertEquals(listOf("Tester", str(R.string.gender_male), user.tel),
            listOf(personal.text(R.id.edtNick), personal.text(R.id.tvGender), personal.text(R.id.tvPhone)))
        personal.type(R.id.edtNick, "Amy Chan")
        personal.tap(R.id.rlGender)
        // Item 1 of the gender list is saved as "F".
        chooseItem(1)
        // The user allows storage, picks an image in the gallery and crops it (the device's part).
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        personal.tap(R.id.ivMemberHeader)
        // Item 1 of the avatar menu is the gallery.
        chooseItem(1)
        val pick = shadowOf(personal).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        // Registering bytes for the picked URI lets the app's reads of that content URI succeed.
        shadowOf(app.contentResolver).registerInputStream(picked, jpeg().inputStream())
        shadowOf(personal).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(picked))
        crop(personal, picked)
        personal.tap(R.id.btnSave)
        settle(3000)
        assertToast(R.string.save_succeed)
        assertEquals(Activity.RESULT_OK, shadowOf(personal).resultCode)
        assertTrue(personal.isFinishing)
        val saved = storedUser()!!
        assertEquals(listOf("Amy Chan", "F"), listOf(saved.nickName, saved.gender))
        // The uploaded picture's name is the new logo, on the server too.
        assertTrue(saved.logo.startsWith(user.passengerID + "_"))
        launch(PersonalActivity::class.java)
        settle()
        // Opening the screen again reloads the profile, and the stored logo must stay the same.
        assertEquals(saved.logo, storedUser()!!.logo)
    }

    @Test
    fun profileChecksTheNicknameTakesCameraPhotosAndClosesWhenNothingChanged() {
        loggedIn()
        val personal = launch(PersonalActivity::class.java)
        settle()
        // A nickname of only spaces counts as empty.
        personal.type(R.id.edtNick, "  ")
        personal.tap(R.id.btnSave)
        assertToast(R.string.pls_input_nickname)
        // A nickname containing punctuation is refused for its format.
        personal.type(R.id.edtNick, "Amy!")
        personal.tap(R.id.btnSave)
        assertToast(R.string.nickname_error_format)
        // The camera: refused, then allowed; the photo goes to the crop.
        personal.tap(R.id.ivMemberHeader)
        // Item 0 of the avatar menu is the camera, which first asks for the camera permission.
        chooseItem(0)
        val asked = shadowOf(personal).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // -1 is PERMISSION_DENIED, and 0 below is PERMISSION_GRANTED. The grant is also set on the
        // app so the screen's own check agrees.
        personal.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        assertToast(R.string.Access_Camera_Fail1)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        personal.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        val camera = shadowOf(personal).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        @Suppress("DEPRECATION")
        val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        assertNotNull(photo)
        // The camera returns no data, so the app goes on to the crop with the output URI it chose.
        shadowOf(personal).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null)
        // A crop that wrote no image is reported (a missing file decodes to nothing, as on a device), as is one that returns nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        @Suppress("DEPRECATION")
        File(shadowOf(personal).peekNextStartedActivityForResult().intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).delete()
        // 1002 is the request code of the crop result that these two checks replay.
        shadowOf(personal).callOnActivityResult(1002, Activity.RESULT_OK, Intent())
        assertToast(R.string.take_avatar_failed)
        // Clearing the earlier toasts makes the next check see only the failure from the second
        // case.
        ShadowToast.reset()
        crop(personal, photo!!)
        shadowOf(personal).callOnActivityResult(1002, Activity.RESULT_OK, null)
        assertToast(R.string.take_avatar_failed)
        // Back to the stored name and gender with no new photo: it just closes.
        val fresh = launch(PersonalActivity::class.java)
        settle()
        // The name and gender are unchanged and there is no new photo, so saving closes the screen
        // and shows no success toast.
        fresh.tap(R.id.btnSave)
        assertTrue(fresh.isFinishing)
        assertFalse(lastToast() == str(R.string.save_succeed))
    }

    @Test
    fun changesTheBoundPhone() {
        // The current password is set here because the phone change asks for it.
        val user = loggedIn(password = "abc123")
        val personal = launch(PersonalActivity::class.java)
        settle()
        personal.tap(R.id.tvChange)
        val started = shadowOf(personal).nextStartedActivityForResult
        // Launching with the started intent gives the change screen the same extras the profile
        // sent.
        val change = launch(ChangePhoneActivity::class.java, started.intent)
        val phone = newPhone()
        change.type(R.id.edt_phone_num, phone)
        change.tap(R.id.tvSendCode)
        settle()
        assertToast(R.string.success_send_code)
        change.type(R.id.edt_identify_code, server.lastCode(phone)!!)
        change.type(R.id.edt_psw, "abc123")
        change.tap(R.id.btnConfirm)
        settle()
        assertToast(R.string.change_succeed)
        assertEquals(Activity.RESULT_OK, shadowOf(change).resultCode)
        assertTrue(change.isFinishing)
        assertEquals(phone, storedUser()!!.tel)
        // The new number now belongs to the same passenger on the server.
        assertEquals(user.passengerID, server.passengerId(phone))
        // Returning OK to the profile makes it reread and show the new number.
        shadowOf(personal).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null)
        assertEquals(phone, personal.text(R.id.tvPhone))
    }

    @Test
    fun changePhoneChecksAndErrorCodes() {
        val taken = member()
        loggedIn(password = "abc123")
        val c = launch(ChangePhoneActivity::class.java)
        // The checks run in a fixed order: phone, code sent, code typed, password. Each step below
        // fixes exactly one missing input.
        c.tap(R.id.btnConfirm)
        assertToast(R.string.input_new_psw_pls)
        c.type(R.id.edt_phone_num, taken)
        c.tap(R.id.btnConfirm)
        assertToast(R.string.pls_send_code)
        c.tap(R.id.tvSendCode)
        settle()
        // A number already taken is turned down only when the code is requested, and it is shown
        // as a dialog.
        assertDialog(R.string.phone_exist)
        val phone = newPhone()
        c.type(R.id.edt_phone_num, phone)
        c.tap(R.id.tvSendCode)
        settle()
        c.tap(R.id.btnConfirm)
        assertToast(R.string.identify_code_holder)
        val code = server.lastCode(phone)!!
        c.type(R.id.edt_identify_code, wrongCode(phone))
        c.tap(R.id.btnConfirm)
        // A wrong code is not checked locally: the missing password is reported first.
        assertToast(R.string.hkt_member_password_holder)
        c.type(R.id.edt_psw, "abc123")
        c.tap(R.id.btnConfirm)
        settle()
        // With every field filled in, the server checks the code before the password, and both
        // errors come back as dialogs.
        assertDialog(R.string.input_identify_code_error)
        c.type(R.id.edt_identify_code, code)
        c.type(R.id.edt_psw, "wrong1")
        c.tap(R.id.btnConfirm)
        settle()
        assertDialog(R.string.pwd_error)
    }
}
