/*
 * Runs the member profile editor. It shows the cached or fetched user, lets the member pick a
 * gender, change the phone number, edit the nickname and replace the avatar, then saves. The
 * avatar path is a chain of activity results: the dialog picks camera (1003) or gallery (1001),
 * each result goes to the system crop action (1002), and the crop result is decoded from cropFile
 * and drawn as a circle. The fields user, pictureUri, isTakePhoto and cropFile carry this state
 * between callbacks, and isTakePhoto and pictureUri survive recreation through the saved-instance
 * bundle. Saving uploads the image when a crop succeeded and otherwise sends only the text fields.
 */
package com.symetro.passenger.ui.profile

import android.Manifest
import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.symetro.passenger.R.id as ViewIds
import app.ui.base.BaseActivity
import app.profile.member.PersonalCloseListener
import app.profile.member.editMemberInfo
import app.profile.member.getMemberInfo
import app.profile.member.uploadUserImg
import app.util.FileHelper
import app.util.ImageUtils
import app.util.NetworkHelper
import app.util.SharedPrefs
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsUser
import kotlinx.coroutines.launch
import java.io.File
import java.util.regex.Pattern

/**
 * Covers the deprecated platform calls used below, such as the untyped Bundle.getParcelable.
 */
@Suppress("DEPRECATION")
class PersonalActivity : BaseActivity() {
    /**
     * Loaded member. When it is null, showProfile reads it from the "KT_Keeper_User" prefs, and
     * the save listener compares the edited nickname and gender against it.
     */
    var user: ClsUser? = null
    /**
     * Output target handed to the camera and read back when result 1003 arrives, so it is saved
     * and restored with the instance state.
     */
    private var pictureUri: Uri? = null
    /**
     * Becomes true only after a crop result decodes to a bitmap. It then routes save to the image
     * upload and makes showProfile draw the local crop instead of the remote logo.
     */
    private var isTakePhoto = false

    /**
     * Destination of the crop output, assigned by prepareCropFile before each camera or gallery
     * launch and again in onCreate after recreation.
     */
    var cropFile: File? = null

    /**
     * Item 0 of the photo source list opens the camera and any other index opens the gallery, each
     * behind its runtime permission check.
     */
    private val avatarClickListener = View.OnClickListener {
        val builder = AlertDialog.Builder(context)
        builder.setItems(resources.getStringArray(R.array.photo_resource), DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> {
                    startCameraWithPermission(this)
                }
                else -> startGalleryWithPermission(this)
            }
        })
        builder.show()
    }
    /**
     * Request code 1005 makes onActivityResult refresh the phone number from prefs once the change
     * screen returns RESULT_OK.
     */
    private val changePhoneListener = View.OnClickListener { startActivityForResult(Intent(context, ChangePhoneActivity::class.java), 1005) }
    /**
     * Only updates the label. The save listener later maps the label text back to a gender code,
     * so the labels written here must match the ones compared there.
     */
    private val genderClickListener = View.OnClickListener {
        AlertDialog.Builder(context).setItems(R.array.gender_array) { _, which ->
            when (which) {
                0 -> findViewById<TextView>(ViewIds.tvGender).text = getString(R.string.gender_male)
                1 -> findViewById<TextView>(ViewIds.tvGender).text = getString(R.string.gender_female)
                else -> findViewById<TextView>(ViewIds.tvGender).text = getString(R.string.gender_secrecy)
            }
        }.show()
    }
    /**
     * Validates the nickname and maps the gender label to a code. It then closes without a request
     * when nothing changed, starts the avatar upload, or saves the text fields.
     */
    private val saveClickListener = View.OnClickListener {
        val nickName = findViewById<EditText>(ViewIds.edtNick).text.toString().trim()
        if (nickName.isEmpty()) {
            Toast.makeText(KTApplication.getInstance(), R.string.pls_input_nickname, Toast.LENGTH_SHORT).show()
            return@OnClickListener
        }
        // Allows only Latin letters, the CJK ideograph range, digits and whitespace. For example,
        // "Tom 2" passes, but "Tom_2" fails because of the underscore.
        val pattern = "^[a-zA-Z\\u4E00-\\u9FA5\\d\\s]*$"
        if (!Pattern.matches(pattern, nickName)) {
            Toast.makeText(KTApplication.getInstance(), R.string.nickname_error_format, Toast.LENGTH_SHORT).show()
            return@OnClickListener
        }
        val gender = findViewById<TextView>(ViewIds.tvGender)
        val s = gender.text
        // Male maps to "M" and female to "F", while the secrecy label leaves the empty string.
        var gend = ""
        if (s == getString(R.string.gender_male)) {
            gend = "M"
        } else if (s == getString(R.string.gender_female)) {
            gend = "F"
        }
        // With no new photo, and a nickname and gender equal to the stored ones, the screen just
        // closes. A null user never matches, so the flow goes on to save.
        if (!isTakePhoto && nickName == user?.nickName && gend == user?.gender) {
            finish()
            return@OnClickListener
        }
        // When a crop succeeded, the upload is the only request launched, and only when the
        // network is available. Otherwise the gender goes to saveProfile with an empty file name.
        if (isTakePhoto) {
            if (NetworkHelper.isNetworkAvailable(context, true)) {
                launch { uploadUserImg() }
            }
        } else {
            saveProfile(this@PersonalActivity, "", gend)
        }
    }

    /**
     * Sends the image to the system crop action for a square crop scaled to a 240 by 240 JPEG,
     * answered on request 1002.
     */
    private fun cropImage(imageUri: Uri) {
        try {
            val intent = Intent("com.android.camera.action.CROP")
            // Read and write grants are added from API 24 on, for content URIs (the camera's
            // MediaStore row from API 29). On older versions file URIs need no grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            intent.setDataAndType(imageUri, "image/*")
            intent.putExtra("crop", "true")
            intent.putExtra("aspectX", 1)
            intent.putExtra("aspectY", 1)
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG)
            intent.putExtra("outputX", 240)
            intent.putExtra("outputY", 240)
            // With a crop file, the result is written there and no bitmap comes back in the
            // intent. Without one, return-data asks for the bitmap in the result instead.
            cropFile?.let { file ->
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
                intent.putExtra("return-data", false)
            } ?: run { intent.putExtra("return-data", true) }
            startActivityForResult(intent, 1002)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(KTApplication.getInstance(), R.string.take_avatar_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called by openCamera and openGallery before they start, so the 1002 handler decodes the file
     * chosen here.
     */
    private fun prepareCropFile() {
        cropFile = FileHelper.getPicturesDir(context, "Product", "personal_crop.jpg")
    }

    /**
     * Fills the form from user, falling back to the prefs copy. With no user at all, the content
     * is made visible but left unfilled.
     */
    private fun showProfile() {
        findViewById<ScrollView>(ViewIds.svContanier).visibility = View.VISIBLE
        if (user == null) {
            user = SharedPrefs("KT_Keeper_User").get(null)
        }
        if (null == user) return
        val mContext = context

        // Cancels any pending Glide load into the header so it can't overwrite the image set
        // below.
        Glide.with(mContext).clear(findViewById<ImageView>(ViewIds.ivMemberHeader))
        // An empty logo shows the default icon, whatever isTakePhoto says.
        if (user!!.logo.isEmpty()) {
            findViewById<ImageView>(ViewIds.ivMemberHeader).setImageResource(R.drawable.icon_profile)
        } else {
            if (isTakePhoto) {
                // Show the cropped photo clipped to a circle
                val bitmap = BitmapFactory.decodeFile(cropFile?.absolutePath)
                val imageView = findViewById<ImageView>(ViewIds.ivMemberHeader)
                // The corner radius is half the width, so a square 240 by 240 crop gets radius 120
                // and becomes a full circle. SRC_IN then keeps only the bitmap pixels that fall
                // inside that shape.
                val round = bitmap.width / 2
                val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(output)
                val paint = Paint()
                val rect = Rect(0, 0, bitmap.width, bitmap.height)
                val rectF = RectF(rect)
                paint.isAntiAlias = true
                canvas.drawARGB(0, 0, 0, 0)
                paint.color = 0xff424242.toInt()
                canvas.drawRoundRect(rectF, round.toFloat(), round.toFloat(), paint)
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                canvas.drawBitmap(bitmap, rect, rect, paint)
                imageView.setImageBitmap(output)
            } else {
                val url = ImageUtils.picUrl(user!!.logo)
                Glide.with(mContext).load(url)
                    .apply(RequestOptions().transform(CircleCrop()))
                    .error(R.drawable.icon_profile)
                    .into(findViewById<ImageView>(ViewIds.ivMemberHeader))
            }
        }
        // "M" and "F" map to their labels, and any other code, including empty, shows the secrecy
        // label.
        findViewById<TextView>(ViewIds.tvGender).text = when (user!!.gender) {
            "M" -> getString(R.string.gender_male)
            "F" -> getString(R.string.gender_female)
            else -> getString(R.string.gender_secrecy)
        }
        findViewById<EditText>(ViewIds.edtNick).setText(user!!.nickName)
        findViewById<TextView>(ViewIds.tvPhone).text = user!!.tel
    }

    /**
     * Picks the camera's output target, stores it in pictureUri and launches capture on request
     * 1003.
     */
    private fun openCamera() {
        prepareCropFile()
        val intent = Intent()
        // Below API 29 the camera writes to the same file the crop later uses. That file is
        // exposed through FileProvider from API 24 on and as a file URI before that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            intent.action = android.provider.MediaStore.ACTION_IMAGE_CAPTURE
            val file = FileHelper.getPicturesDir(context, "Product", "personal_crop.jpg")
            if (file != null) {
                pictureUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(context, "com.example.app.fileprovider", file)
                } else {
                    Uri.fromFile(file)
                }
            }
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            // From API 29 an empty row is inserted into the MediaStore images table, on external
            // storage when mounted and internal otherwise. Its URI becomes the output.
            pictureUri = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
            } else {
                contentResolver.insert(android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI, ContentValues())
            }
            intent.action = android.provider.MediaStore.ACTION_IMAGE_CAPTURE
        }
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, pictureUri)
        startActivityForResult(intent, 1003)
    }

    /**
     * Lets the member choose an image on request 1001; both branches only filter for image types.
     */
    private fun openGallery() {
        prepareCropFile()
        val intent: Intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {	//7.0及以上
            intent = Intent(Intent.ACTION_PICK, null)
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        } else {
            intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"
        }
        startActivityForResult(intent, 1001)
    }

    /**
     * Dispatches each step of the avatar chain by request code. Any result other than RESULT_OK is
     * ignored, so cancelling at any step keeps the current avatar.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1003 -> if (resultCode == RESULT_OK) {
                if (pictureUri != null) {
                    cropImage(pictureUri!!)
                }
            }
            // The picked content URI goes straight to the crop action.
            1001 -> if (resultCode == RESULT_OK) {
                if (data != null) {
                    val uri = data.data
                    if (uri != null) {
                        this@PersonalActivity.cropImage(uri)
                    }
                }
            }
            1002 -> if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Only the crop file is read here. The returned intent's contents are ignored,
                    // but a null intent, or a crop file that can't be read, counts as a failed crop.
                    if (cropFile != null) {
                        val bitmap = BitmapFactory.decodeFile(cropFile?.absolutePath)
                        if (bitmap == null) {
                            Toast.makeText(KTApplication.getInstance(), R.string.take_avatar_failed, Toast.LENGTH_SHORT).show()
                            return
                        }
                        // Set only after decoding succeeds, so a failed crop leaves the save path
                        // unchanged.
                        isTakePhoto = true
                        val mContext = context
                        Glide.with(mContext).clear(findViewById<ImageView>(ViewIds.ivMemberHeader))

                        val imageView = findViewById<ImageView>(ViewIds.ivMemberHeader)
                        // Same circular clipping as in showProfile: for a 240-wide crop the radius
                        // is 120.
                        val round = bitmap.width / 2
                        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(output)

                        val paint = Paint()
                        val rect = Rect(0, 0, bitmap.width, bitmap.height)
                        val rectF = RectF(rect)

                        paint.isAntiAlias = true
                        canvas.drawARGB(0, 0, 0, 0)
                        paint.color = 0xff424242.toInt()
                        canvas.drawRoundRect(rectF, round.toFloat(), round.toFloat(), paint)

                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                        canvas.drawBitmap(bitmap, rect, rect, paint)
                        imageView.setImageBitmap(output)
                    }
                } else {
                    Toast.makeText(KTApplication.getInstance(), R.string.take_avatar_failed, Toast.LENGTH_SHORT).show()
                }
            }
            // Re-reads only the phone number from prefs; the other fields keep their edits.
            1005 -> if (resultCode == RESULT_OK) {
                findViewById<TextView>(ViewIds.tvPhone).text = SharedPrefs("KT_Keeper_User").get<ClsUser?>(null)?.tel
            }
        }
    }

    /**
     * On recreation, the state saved in onSaveInstanceState is restored and the form is filled at
     * once. On first start, the content stays hidden while member info is fetched, and showProfile
     * is what makes it visible.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal)
        findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.personal_info)
        savedInstanceState?.let {
            // cropFile is not in the bundle, so it is rebuilt here in case a camera, gallery or
            // crop result arrives after recreation.
            if (null == cropFile) {
                prepareCropFile()
            }
            isTakePhoto = it.getBoolean("isTakePhoto", false)
            pictureUri = it.getParcelable("mPictureUri")
            showProfile()
        } ?: run {
            findViewById<ScrollView>(ViewIds.svContanier).visibility = View.GONE
            // Without network, a toast appears and the content stays hidden.
            if (!NetworkHelper.isNetworkAvailable(context, false)) {
                Toast.makeText(KTApplication.getInstance(), R.string.please_check_network, Toast.LENGTH_SHORT).show()
            } else {
                launch { getMemberInfo() }
            }
        }
        findViewById<ImageView>(ViewIds.ivLeftBack).setOnClickListener(PersonalCloseListener(this))
        findViewById<ImageView>(ViewIds.ivMemberHeader).setOnClickListener(avatarClickListener)
        findViewById<RelativeLayout>(ViewIds.rlGender).setOnClickListener(genderClickListener)
        findViewById<TextView>(ViewIds.tvChange).setOnClickListener(changePhoneListener)
        findViewById<Button>(ViewIds.btnSave).setOnClickListener(saveClickListener)
    }

    companion object {
        /**
         * Runs editMemberInfo with the gender and file name in the activity's coroutine scope,
         * only when the network check passes.
         */
        fun saveProfile(activity: PersonalActivity, fileName: String, gender: String) {
            if (NetworkHelper.isNetworkAvailable(activity.context, true)) {
                activity.launch { activity.editMemberInfo(gender, fileName) }
            }
        }

        private fun startCameraWithPermission(activity: PersonalActivity) {
            // Runtime permissions exist from API 23; below that the camera opens at once. Request
            // code 100 is matched in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(activity.context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    activity.openCamera()
                } else {
                    activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 100)
                }
            } else {
                activity.openCamera()
            }
        }

        /**
         * Checks storage write permission before opening the gallery. Request code 101 is matched
         * in onRequestPermissionsResult.
         */
        private fun startGalleryWithPermission(activity: PersonalActivity) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(activity.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    activity.openGallery()
                } else {
                    activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 101)
                }
            } else {
                activity.openGallery()
            }
        }

        /**
         * Entry point for redrawing the form from the current user, or from prefs when it is null.
         */
        fun refreshProfile(activity: PersonalActivity) {
            activity.showProfile()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * On a grant, reopens the camera or gallery the member asked for. The isNotEmpty check guards
     * grantResults[0], since an interrupted request returns empty arrays.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            100 -> if (permissions.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            } else {
                Toast.makeText(KTApplication.getInstance(), R.string.Access_Camera_Fail1, Toast.LENGTH_SHORT).show()
            }
            101 -> if (permissions.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery()
            } else {
                Toast.makeText(KTApplication.getInstance(), R.string.Access_Storage_Fail, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The keys must match those read in onCreate. cropFile and user are not saved; they are
     * rebuilt by prepareCropFile and read from prefs.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isTakePhoto", isTakePhoto)
        outState.putParcelable("mPictureUri", pictureUri)
    }
}
