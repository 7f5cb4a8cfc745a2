/*
 * Splash screen that picks one stored ad at random, shows it beside a five-second countdown, and
 * then moves on to the main screen or the login screen, depending on whether an access token is
 * stored. The countdown handler, the skip view's listener and the lifecycle callbacks share three
 * pieces of state: countdown, jumpFlag and ad. Tapping the ad stops the countdown and opens its
 * link for request 1000, and returning from that link triggers the jump. If the countdown ends
 * while the app is in the background, the jump waits until onRestart.
 */
package com.symetro.passenger.ui.loading

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAds
import com.symetro.passenger.ui.MainActivity
import com.symetro.passenger.ui.login.LoginActivity
import app.db.AdsDao
import app.ui.base.BaseActivity
import app.util.ImageUtils
import app.util.LoginTokenStore
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlin.random.Random
import kotlinx.android.synthetic.main.activity_loading.*

class LoadingActivity : BaseActivity() {

    // Seconds still to show. The handler displays 5, 4, 3, 2, 1 at one-second steps and jumps on
    // reaching 0.
    private var countdown = 5
    // Starts true. It is set to false only when the countdown expires while the app is in the
    // background, which marks a jump still owed.
    private var jumpFlag = true
    private var ad: ClsAds? = null

    // Any result for request 1000 performs the jump, whatever the result code, since the countdown
    // was stopped when the link was opened.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            1000 -> {
                ll_jump.callOnClick()
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT // 设置竖屏
        setContentView(R.layout.activity_loading)

        val listAds = AdsDao(context).queryLoaded()
        // nextInt(size) yields an index from 0 to size-1. An empty list leaves ad null.
        ad = if (listAds.isNotEmpty()) listAds[Random.nextInt(listAds.size)] else null
        // The first tick runs at once, so the number 5 appears without waiting a second.
        countdownHandler.sendEmptyMessage(999)

        if( ad != null) {
            val adImg: String = ImageUtils.adLogoUrl(ad!!.pic)
            // DiskCacheStrategy.NONE keeps this image out of Glide's disk cache.
            Glide.with(context).load(adImg).diskCacheStrategy(DiskCacheStrategy.NONE).into(ivAds)
        }else{
            // With no ad, the image is hidden. Its click listener still runs, but it does nothing
            // while ad is null.
            ivAds.visibility = View.GONE
        }
        ivAds.setOnClickListener(AdsClickListener(1))
        ll_jump.setOnClickListener(AdsClickListener(2))
    }

    override fun onDestroy() {
        super.onDestroy()
        countdownHandler.removeCallbacksAndMessages(null)
    }

    // Completes a jump that was deferred because the countdown expired in the background.
    override fun onRestart() {
        super.onRestart()
        if(!jumpFlag) {
            ll_jump.callOnClick()
        }
    }

    // flag 1 is the ad image tap, and flag 2 is the skip, or jump, action.
    inner class AdsClickListener(private var flag: Int) : View.OnClickListener {

        override fun onClick(p0: View?) {
            when (flag) {
                1 -> {
                    // The countdown stops so the jump can't fire while the ad link is open.
                    // Returning lands in onActivityResult. An ad without a link leaves it running.
                    if( ad != null && ad!!.url.isNotEmpty()) {
                        countdownHandler.removeCallbacksAndMessages(null)
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ad!!.url))
                        startActivityForResult(intent, 1000)
                    }
                }
                2 -> {
                    // Clearing the queue stops a pending tick from reaching zero and triggering
                    // the jump a second time.
                    countdownHandler.removeCallbacksAndMessages(null)
                    // A non-empty stored access token goes to MainActivity, and an empty one goes
                    // to LoginActivity.
                    val intent = if( LoginTokenStore.getAccessToken().isNotEmpty()) {
                        Intent(context, MainActivity::class.java)
                    } else {
                        Intent(context, LoginActivity::class.java)
                    }
                    startActivity(intent)
                    overridePendingTransition(R.anim.anim_in, R.anim.anim_out)
                    // Finishing means Back from the next screen does not return to the splash
                    // screen.
                    finish()
                }
            }
        }
    }

    private val countdownHandler: Handler = Handler(
        Handler.Callback { msg ->

            val what = msg.what
            when (what) {
                999 -> {
                    if (countdown <= 0) {
                        // While the app is in the background, the jump is recorded instead of
                        // performed, and onRestart carries it out later.
                        if( KTApplication.getInstance().isInBackground() )
                            jumpFlag = false // 在后台
                        else
                            ll_jump.callOnClick();
                    } else {
                        tvTimeCounter.text = countdown.toString()
                        countdown--
                        msg.target.sendEmptyMessageDelayed(999, 1000)
                    }

                }
            }

            // Returning false lets the Handler's own handleMessage also run.
            false
        }
    )

}
