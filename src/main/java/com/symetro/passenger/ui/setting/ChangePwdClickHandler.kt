/*
 * Dispatches clicks on the change-password screen by an integer action code. Action 0 flips the
 * activity's shared visibility flag and applies it to the old, new and confirm fields and their
 * eye icons. Action 1 checks the network, validates the three inputs in a fixed order, and
 * AES-encrypts the old and new passwords with a key decoded from the access token. It then starts
 * changePassword in the activity's coroutine scope. The owner is cast to ChangePwdActivity on each
 * click, so it must be that activity.
 */
package com.symetro.passenger.ui.setting

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.symetro.passenger.R.id as ViewIds
import app.ui.setting.changePassword
import app.util.Base64Util
import app.util.LoginTokenStore
import app.util.NetworkHelper
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import kotlinx.coroutines.launch
import java.util.regex.Pattern

/**
 * Only actions 0 and 1 are handled; any other code throws when clicked. The owner is typed Any and
 * cast per click, so a different owner type fails at click time, not at construction.
 */
class ChangePwdClickHandler(
        private val action: Int,  // 0 = 眼睛切换, 1 = 确认按钮
        private val owner: Any
    ) : View.OnClickListener {

        override fun onClick(v: View?) {
            when (action) {
                0 -> { // 密码可见切换
                    val activity = owner as ChangePwdActivity
                    // The flag is flipped once before any field is touched, so all three fields
                    // and icons below follow the same new value.
                    activity.passwordVisible = !activity.passwordVisible

                    // 旧密码框
                    val etPwd: EditText = activity.findViewById(ViewIds.etPassword)
                    // The caret position is saved before the transformation is swapped and
                    // restored after it, so the cursor stays where the user left it.
                    val selection = etPwd.selectionStart
                    etPwd.transformationMethod = if (activity.passwordVisible)
                        // HideReturnsTransformationMethod shows the text as typed;
                        // PasswordTransformationMethod masks it.
                        HideReturnsTransformationMethod.getInstance()
                    else
                        PasswordTransformationMethod.getInstance()
                    etPwd.postInvalidate()
                    etPwd.setSelection(selection)

                    val ivPwd: ImageView = activity.findViewById(ViewIds.ivPwdVisible)
                    // The icon mirrors the flag: eye-on while the text is visible, eye-off while
                    // it is masked.
                    ivPwd.setImageResource(if (activity.passwordVisible) R.drawable.ic_eye_on else R.drawable.ic_eye_off)

                    // 新密码框
                    val etNew: EditText = activity.findViewById(ViewIds.etNewPassword)
                    val selNew = etNew.selectionStart
                    etNew.transformationMethod = if (activity.passwordVisible)
                        HideReturnsTransformationMethod.getInstance()
                    else
                        PasswordTransformationMethod.getInstance()
                    etNew.postInvalidate()
                    etNew.setSelection(selNew)

                    val ivNew: ImageView = activity.findViewById(ViewIds.ivNewPwdVisible)
                    ivNew.setImageResource(if (activity.passwordVisible) R.drawable.ic_eye_on else R.drawable.ic_eye_off)

                    // 确认密码框
                    val etConfirm: EditText = activity.findViewById(ViewIds.etConfirmPassword)
                    val selConfirm = etConfirm.selectionStart
                    etConfirm.transformationMethod = if (activity.passwordVisible)
                        HideReturnsTransformationMethod.getInstance()
                    else
                        PasswordTransformationMethod.getInstance()
                    etConfirm.postInvalidate()
                    etConfirm.setSelection(selConfirm)

                    val ivConfirm: ImageView = activity.findViewById(ViewIds.ivConfirmPwdVisible)
                    ivConfirm.setImageResource(if (activity.passwordVisible) R.drawable.ic_eye_on else R.drawable.ic_eye_off)

                }

                1 -> { // 确认按钮
                    val activity = owner as ChangePwdActivity
                    // With no network the click does nothing further here: no validation runs and
                    // no request is sent.
                    val isNetworkAvailable = NetworkHelper.isNetworkAvailable(activity.context, true)
                    if (!isNetworkAvailable) return

                        // All three inputs are trimmed, so a field holding only spaces counts as
                        // empty.
                        val oldPwd = activity.findViewById<EditText>(ViewIds.etPassword)
                            .text.toString().trim()
                        val newPwd = activity.findViewById<EditText>(ViewIds.etNewPassword)
                            .text.toString().trim()
                        val confirmPwd = activity.findViewById<EditText>(ViewIds.etConfirmPassword)
                            .text.toString().trim()

                        // 输入校验
                        when {
                            // The checks run top to bottom and only the first failure shows a
                            // toast before returning. For example, old "abc123" with new "abc"
                            // stops at the format rule, before the same-as-old check.
                            oldPwd.isEmpty() -> {
                                Toast.makeText(KTApplication.getInstance(), R.string.pls_input_origin_password, Toast.LENGTH_SHORT).show()
                                return
                            }
                            newPwd.isEmpty() -> {
                                Toast.makeText(KTApplication.getInstance(), R.string.pls_input_new_password, Toast.LENGTH_SHORT).show()
                                return
                            }
                            // Pattern.matches must match the whole string: 6 to 16 ASCII letters
                            // or digits. "abc12" fails (5 characters), "abc_123" fails
                            // (underscore), and "abc123" passes.
                            !Pattern.matches("[0-9A-Za-z]{6,16}\$",  newPwd)-> {
                                Toast.makeText(KTApplication.getInstance(), R.string.pwd_formate, Toast.LENGTH_SHORT).show()
                                return
                            }
                            // This only runs once the new password has passed the format rule.
                            oldPwd == newPwd -> {
                                Toast.makeText(KTApplication.getInstance(), R.string.pwd_old_same_new, Toast.LENGTH_SHORT).show()
                                return
                            }
                            confirmPwd.isEmpty() -> {
                                Toast.makeText(KTApplication.getInstance(), R.string.pls_input_new_password_again, Toast.LENGTH_SHORT).show()
                                return
                            }
                            // The confirmation is never format-checked itself; it only has to
                            // equal the new password exactly after trimming.
                            newPwd != confirmPwd -> {
                                Toast.makeText(KTApplication.getInstance(), R.string.new_password_not_equals_confirm_password, Toast.LENGTH_SHORT).show()
                                return
                            }
                        }

                        // 加密
                        val key = Base64Util.decode(LoginTokenStore.getAccessToken())
                        // Both passwords are encrypted with the same token-derived key. Line
                        // breaks are stripped from each result so the values are sent as
                        // single-line strings.
                        val encryptedOldPwd = Base64Util.encryptAes(oldPwd, key).replace("\n", "")
                        val encryptedNewPwd = Base64Util.encryptAes(newPwd, key).replace("\n", "")
                    // 启动协程
                    activity.launch {
                        // The request runs in the activity's coroutine scope, and what happens
                        // with its result is decided by changePassword.
                        activity.changePassword(encryptedOldPwd, encryptedNewPwd)
                    }
                }
                else -> throw NullPointerException()
            }
        }
    }
