/*
 * Application subclass that sets process-wide defaults at startup. During construction, the init
 * block registers header and footer factories with SmartRefreshLayout. onCreate then stores the
 * singleton, localizes the ClassicsHeader and ClassicsFooter label texts, registers an
 * AppLifecycleCallbacks that is given this instance, and calls FirebaseInstanceId when Play
 * Services is available. The activity list and the started-activity counter are public mutable
 * state that this class only reads, through getTopActivity and isInBackground.
 */
package com.symetro.passenger

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.View
import app.lifecycle.AppLifecycleCallbacks
import com.google.firebase.iid.FirebaseInstanceId
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator
import java.util.Collections
import java.util.LinkedList

class KTApplication : MultiDexApplication() {

    /**
     * Each single call on a Collections.synchronizedList is locked, but code that iterates this
     * list must hold the list's own lock while doing so.
     */
    val activityList: MutableList<Activity> = Collections.synchronizedList(LinkedList())

    var startedActivityCount = 0

    /**
     * Zero and any negative count both count as background.
     */
    fun isInBackground(): Boolean {
        return startedActivityCount <= 0
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so getInstance works for code that runs later in onCreate; because
        // instance is lateinit, calling getInstance before this line throws
        // UninitializedPropertyAccessException.
        instance = this

        // These label texts are static fields shared by every ClassicsHeader, so setting them once
        // from string resources applies to every header built afterwards.
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.header_pulling)
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.header_refreshing)
        ClassicsHeader.REFRESH_HEADER_LOADING = getString(R.string.header_loading)
        ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.header_release)
        ClassicsHeader.REFRESH_HEADER_FINISH = getString(R.string.header_finish)
        ClassicsHeader.REFRESH_HEADER_FAILED = getString(R.string.header_failed)

        ClassicsFooter.REFRESH_FOOTER_PULLING = getString(R.string.footer_pulling)
        ClassicsFooter.REFRESH_FOOTER_RELEASE = getString(R.string.footer_release)
        ClassicsFooter.REFRESH_FOOTER_LOADING = getString(R.string.header_loading)
        ClassicsFooter.REFRESH_FOOTER_REFRESHING = getString(R.string.header_loading)
        ClassicsFooter.REFRESH_FOOTER_FINISH = getString(R.string.footer_finish)
        ClassicsFooter.REFRESH_FOOTER_FAILED = getString(R.string.footer_failed)

        // Passes this instance to the callbacks, which from now on receive lifecycle events for
        // every activity in the process.
        registerActivityLifecycleCallbacks(AppLifecycleCallbacks(this))

        // Only a SUCCESS result from the Play Services check leads to the Firebase call; any other
        // result skips it.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
            FirebaseInstanceId.getInstance()
    }

    fun getTopActivity(): Activity? {
        // Returns the last element of activityList, or null when the list is empty.
        return if (activityList.size > 0)
            activityList.last()
        else
            null
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private lateinit var instance: KTApplication

        fun getInstance(): KTApplication {
            return instance
        }
    }

    /**
     * Runs during construction, before onCreate, so the default creators are in place before any
     * activity inflates a SmartRefreshLayout.
     */
    init {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(HeaderCreator)
        SmartRefreshLayout.setDefaultRefreshFooterCreator(FooterCreator)
    }

    object HeaderCreator : DefaultRefreshHeaderCreator {
        override fun createRefreshHeader(context: Context, refreshLayout: RefreshLayout): RefreshHeader {
            // These are color resource ids, not colors; the loop resolves each one with
            // ContextCompat.getColor, so two ids give two primary colors in the same order.
            val colors = intArrayOf(R.color.color_view_bg, android.R.color.black)
            with(refreshLayout) {
                // The cast throws ClassCastException if the layout passed in is not a
                // SmartRefreshLayout.
                val layout = refreshLayout as SmartRefreshLayout
                val primaryColors = IntArray(colors.size)
                for (i in colors.indices) {
                    primaryColors[i] = ContextCompat.getColor(layout.context, colors[i])
                }
                layout.setPrimaryColors(*primaryColors)
            }
            val header = ClassicsHeader(context)
            // Hides the last-update line; the header's height is measured again for it
            header.setEnableLastTime(false)

            return header
        }
    }

    object FooterCreator : DefaultRefreshFooterCreator {
        override fun createRefreshFooter(context: Context, refreshLayout: RefreshLayout): RefreshFooter {
            val footer = ClassicsFooter(context)
            // The progress and arrow views get the same 20 by 20 size.
            footer.setDrawableSize(20F)
            return footer
        }
    }
}
