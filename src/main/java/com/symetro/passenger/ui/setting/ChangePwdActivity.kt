/*
 * Builds the change-password screen and hands all of its clicks to ChangePwdClickHandler
 * instances. The handler reads and flips passwordVisible and reads the three password fields on
 * this activity, so those view ids and the flag are shared state between the two classes.
 */
package com.symetro.passenger.ui.setting

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.symetro.passenger.R.id as ViewIds
import app.ui.base.BaseActivity
import app.ui.setting.ChangePwdCloseListener
import com.symetro.passenger.R

/**
 * 修改密码
 */
class ChangePwdActivity : BaseActivity() {

    /**
     * One flag covers all three password fields. It starts hidden and is flipped only by the
     * handler's action 0.
     */
    var passwordVisible = false
    private var eyeToggleListener = ChangePwdClickHandler(0, this)
    val confirmListener =  ChangePwdClickHandler(1, this)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        val tvTitle: TextView = findViewById(ViewIds.tvTitle)
        tvTitle.text = resources.getString(R.string.modify_password)
        val ivLeftBack: ImageView = findViewById(ViewIds.ivLeftBack)
        ivLeftBack.setOnClickListener(ChangePwdCloseListener(activity = this))
        // 确认按钮
        val btnConfirm :Button= findViewById(ViewIds.btnConfirm)
        btnConfirm.setOnClickListener(confirmListener)

        // The same toggle instance is set on all three eye icons, so tapping any one of them shows
        // or hides all three fields together.
        findViewById<ImageView>(ViewIds.ivPwdVisible).setOnClickListener(eyeToggleListener)
        findViewById<ImageView>(ViewIds.ivNewPwdVisible).setOnClickListener(eyeToggleListener)
        findViewById<ImageView>(ViewIds.ivConfirmPwdVisible).setOnClickListener(eyeToggleListener)
    }
}
