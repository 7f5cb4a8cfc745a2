/*
 * Builds the settings screen. Its rows are routed to SettingClickHandler by action code: 0 opens
 * About, 1 opens the change-password screen, 2 clears the cache, and 4 opens the terms page.
 * Logout goes through a yes/no dialog; confirming disconnects the order socket and then launches
 * logoutTask in this activity's coroutine scope. Each time the screen resumes, the cache size
 * shown is recomputed from the internal cache, the external cache when storage is mounted, and the
 * pictures directory. The byte total is then formatted as KB, MB or GB with two decimals.
 */
package com.symetro.passenger.ui.setting

import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.ImageView
import android.widget.TextView
import com.symetro.passenger.R.id as ViewIds
import app.order.socket.OrderSocket
import app.popup.CustomDialog
import app.ui.base.BaseActivity
import app.ui.setting.logoutTask
import app.ui.setting.SettingCloseListener
import app.util.AlertHelper
import app.util.FileHelper
import com.symetro.passenger.R
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 设置
 */


class SettingActivity : BaseActivity() {
    /**
     * The integer passed to each SettingClickHandler selects the branch it runs, so these codes
     * must match the cases in its when block.
     */
    private val privacyListener: View.OnClickListener = SettingClickHandler(4, this)
    private val modifyPwdListener:View.OnClickListener = SettingClickHandler(1, this)
    private var clearCacheListener:View.OnClickListener= SettingClickHandler(2, this)
    private var aboutListener: View.OnClickListener = SettingClickHandler(0, this)
    private var logoutListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // Only the confirm button gets a listener; the "no" button is given null.
            AlertHelper.showConfirmDialog(
                this@SettingActivity.context,
                getString(R.string.logout),
                getString(R.string.sure_to_logout),
                true,
                getString(R.string.yes),
                object : CustomDialog.ConfirmListener {
                    override fun onConfirm() {
                        // The socket is disconnected before the logout coroutine starts.
                        OrderSocket.instance.disconnect(true)
                        SettingActivity.logout(this@SettingActivity)
                    }
                },
                getString(R.string.no),
                null
            )
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // 标题
        val tvTitle: TextView = findViewById(ViewIds.tvTitle)
        tvTitle.text = getString(R.string.setting)
        // 返回按钮
        val ivLeftBack: ImageView = findViewById(ViewIds.ivLeftBack)
        ivLeftBack.setOnClickListener(SettingCloseListener(activity = this))

        findViewById<TextView>(ViewIds.tvModifyPwd).setOnClickListener(modifyPwdListener)
        // The view with this id opens the terms page, through action 4, which sends privacy type
        // 3.
        findViewById<TextView>(ViewIds.tvDistanceDruation).setOnClickListener(privacyListener)
        findViewById<RelativeLayout>(ViewIds.rlClearCache).setOnClickListener(clearCacheListener)

        findViewById<TextView>(ViewIds.tvCurrentVersion).setOnClickListener(aboutListener)
        findViewById<Button>(ViewIds.btnLoginOut).setOnClickListener(logoutListener)
    }

    /**
     * The size is recomputed on every resume, so the label reflects files written while other
     * screens were in front.
     */
    override fun onResume() {
        super.onResume()
        val tvClearCache = findViewById<TextView>(ViewIds.tvClearCache)
        val cacheDir = context.cacheDir
        // 内部缓存（Cache）
        var totalSize = FileHelper.getFolderSize(cacheDir)
        // 外部缓存（External Cache）
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            // The external cache is counted only when storage is mounted and the directory exists,
            // since externalCacheDir can be null.
            val externalCacheDir = context.externalCacheDir
            if (externalCacheDir != null && externalCacheDir.exists()) {
                totalSize += FileHelper.getFolderSize(externalCacheDir)
            }
        }
        // Picture files are counted as part of the cache total.
        val picDir = FileHelper.getPicturesDir(context, "", "")
        if (picDir != null && picDir.exists()) {
            totalSize += FileHelper.getFolderSize(picDir)
        }

        // 格式化
        var fileSizeString = ""
        // The total is treated as bytes. Below 1024 bytes the label is "0 KB"; 1536 bytes gives
        // 1.5 KB, shown as "1.50 KB"; 3,145,728 bytes gives "3.00 MB". From 1024 GB upward no
        // branch matches and the label stays empty.
        val kiloByte = totalSize / 1024.0
        if (kiloByte < 1) {
            fileSizeString = "0 KB"
        } else {
            val megaByte = kiloByte / 1024
            if (megaByte < 1) {
                // The BigDecimal is built from the double's string form, so 1.505 rounds half-up
                // to "1.51" instead of being thrown off by binary rounding error.
                fileSizeString = BigDecimal(kiloByte.toString()).setScale(2, RoundingMode.HALF_UP).toPlainString() + " KB"
            } else {
                val gigaByte = megaByte / 1024
                if (gigaByte < 1) {
                    fileSizeString = BigDecimal(megaByte.toString()).setScale(2, RoundingMode.HALF_UP).toPlainString() + " MB"
                } else if (gigaByte / 1024 < 1) {
                    fileSizeString = BigDecimal(gigaByte.toString()).setScale(2, RoundingMode.HALF_UP).toPlainString() + " GB"
                }
            }
        }
        tvClearCache.text = fileSizeString
    }

    companion object {
        /**
         * logoutTask runs as a coroutine in the given activity's scope; the screen changes after
         * logout are left to that task.
         */
        fun logout(activity: SettingActivity) {
            activity.launch {
                activity.logoutTask()
            }
        }
    }
}
