/*
 * Dispatches clicks from SettingActivity by an integer action code. Codes 0, 1, 3 and 4 open the
 * about, change-password, language and terms screens; terms is sent as privacy type 3. Code 2
 * deletes the internal cache, the external cache when storage is mounted, and the pictures and
 * documents storage directories, then sets the size label. The owner is cast to SettingActivity on
 * each click, and unknown codes throw.
 */
package com.symetro.passenger.ui.setting

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.symetro.passenger.R.id as ViewIds
import app.util.FileHelper
import com.symetro.passenger.R

/**
 * The owner is typed Any but is cast to SettingActivity inside every branch, so any other owner
 * fails when clicked.
 */
class SettingClickHandler(
    private val action: Int,
    private val owner: Any
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                // 关于我们
                val activity = owner as SettingActivity
                activity.startActivity(Intent(activity.context, AboutUsActivity::class.java))
            }
            1 -> {
                // 修改密码
                val activity = owner as SettingActivity
                activity.startActivity(Intent(activity.context, ChangePwdActivity::class.java))
            }
            2 -> {
                // 清除缓存
                val activity = owner as SettingActivity
                val context = activity.context
                // 内部缓存（Cache） 删除内部缓存
                val cacheDir = context.cacheDir

                // The internal cache is always deleted, without checking storage state.
                FileHelper.deleteRecursively(cacheDir)

                // 外部缓存（External Cache） 删除外部缓存
                if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                    val externalCacheDir = context.externalCacheDir
                    if (externalCacheDir != null && externalCacheDir.exists()) {
                        FileHelper.deleteRecursively(externalCacheDir)
                    }
                }

                // 删除 Pictures 目录下的内容
                val picDir = FileHelper.getStorageDir(
                    Environment.DIRECTORY_PICTURES,
                    context,
                    "",
                    ""
                )
                // Pictures and documents are each removed only if FileHelper returns a directory
                // that exists.
                if (picDir != null && picDir.exists()) {
                    FileHelper.deleteRecursively(picDir)
                }

                // 删除 Documents 目录下的内容
                val docDir = FileHelper.getStorageDir(
                    Environment.DIRECTORY_DOCUMENTS,
                    context,
                    "",
                    ""
                )
                if (docDir != null && docDir.exists()) {
                    FileHelper.deleteRecursively(docDir)
                }

                // 更新 UI
                val tvClearCache = activity.findViewById<TextView>(ViewIds.tvClearCache)
                // The label is set to the cache_value string with 0 instead of being measured. The
                // next onResume replaces it with the computed size in SettingActivity's own
                // format.
                tvClearCache.text = activity.getString(R.string.cache_value, 0)
            }
            3 -> {
                // 语言设置
                val activity = owner as SettingActivity
                activity.startActivity(Intent(activity.context, LanguageSettingActivity::class.java))
            }
            4 -> {
                // 条款
                val activity = owner as SettingActivity
                val intent = Intent(activity.context, PrivacyActivity::class.java)
                // Type 3 matches neither 1 nor 2 in PrivacyActivity, so it lands in the else
                // branch: the clause title with Privacy.html.
                intent.putExtra("para_privacy_type", 3)
                activity.startActivity(intent)
            }
            else ->
                throw NullPointerException()
        }
    }
}
