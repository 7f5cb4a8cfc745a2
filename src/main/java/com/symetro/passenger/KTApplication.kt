package com.symetro.passenger

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.View
import app.lifecycle.AppLifecycleCallbacks
import com.google.firebase.iid.FirebaseInstanceId
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import g.g.a.c.d.e
import g.g.a.c.d.f
import java.util.Collections
import java.util.LinkedList
import l.s.b

class KTApplication : b() {

    /**
     * getTopActivity treats the last entry as the top activity. The list is synchronized because
     * it is shared across callers.
     */
    val activityList: MutableList<Activity> = Collections.synchronizedList(LinkedList())

    var startedActivityCount = 0

    /**
     * Zero or fewer started activities counts as background.
     */
    fun isInBackground(): Boolean {
        return startedActivityCount <= 0
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so getInstance works from here on. Calling getInstance before onCreate throws,
        // since the lateinit field is still unset.
        instance = this

        g.h.a.a.i.b.L = getString(R.string.header_pulling)
        g.h.a.a.i.b.M = getString(R.string.header_refreshing)
        g.h.a.a.i.b.N = getString(R.string.header_loading)
        g.h.a.a.i.b.O = getString(R.string.header_release)
        g.h.a.a.i.b.P = getString(R.string.header_finish)
        g.h.a.a.i.b.Q = getString(R.string.header_failed)

        g.h.a.a.h.b.F = getString(R.string.footer_pulling)
        g.h.a.a.h.b.G = getString(R.string.footer_release)
        g.h.a.a.h.b.H = getString(R.string.header_loading)
        g.h.a.a.h.b.I = getString(R.string.header_loading)
        g.h.a.a.h.b.J = getString(R.string.footer_finish)
        g.h.a.a.h.b.K = getString(R.string.footer_failed)

        registerActivityLifecycleCallbacks(AppLifecycleCallbacks(this))

        // The Firebase instance ID is only requested when this check returns 0.
        if (e.d_4.c(this, f.a_5) == 0)
            FirebaseInstanceId.g()
    }

    fun getTopActivity(): Activity? {
        // An empty list returns null, since last() would throw on it.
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
     * Runs during construction, before onCreate, so the default header and footer creators are in
     * place before any refresh layout is built.
     */
    init {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(HeaderCreator)
        SmartRefreshLayout.setDefaultRefreshFooterCreator(FooterCreator)
    }

    object HeaderCreator : g.h.a.a.f.b {
        override fun a(context: Context, refreshLayout: g.h.a.a.f.i): g.h.a.a.f.f {
            // These are color resource IDs. Each is resolved to a color int against the layout's
            // context, so two IDs give two ints.
            val colors = intArrayOf(R.color.color_view_bg, android.R.color.black)
            with(refreshLayout) {
                val layout = refreshLayout as SmartRefreshLayout
                val primaryColors = IntArray(colors.size)
                for (i in colors.indices) {
                    primaryColors[i] = l.h.f.a.c(layout.context, colors[i])
                }
                layout.z0?.setPrimaryColors(*primaryColors)
                layout.A0?.setPrimaryColors(*primaryColors)
                layout.G = primaryColors
            }
            val header = g.h.a.a.i.b(context)
            header.z.visibility = View.GONE
            header.C = false
            // Reset the dimension status of the slot this header fills in its layout
            val kernel = header.n
            if (kernel != null) {
                val inner = kernel as SmartRefreshLayout.k
                if (header == inner.`this$0`.z0) {
                    val layout = inner.`this$0`
                    val headerStatus = layout.q0
                    if (headerStatus.b) {
                        layout.q0 = headerStatus.b()
                    }
                } else if (header == inner.`this$0`.A0) {
                    val layout = inner.`this$0`
                    val footerStatus = layout.s0
                    if (footerStatus.b) {
                        layout.s0 = footerStatus.b()
                    }
                }
            }

            return header
        }
    }

    object FooterCreator : g.h.a.a.f.a {
        override fun a(context: Context, refreshLayout: g.h.a.a.f.i): g.h.a.a.f.e {
            val footer = g.h.a.a.h.b(context)
            with(footer) {
                val progressView = l
                val arrowView = m
                val lpProgress = progressView.layoutParams
                val lpArrow = arrowView.layoutParams
                // The progress and arrow views get the same 20 by 20 size. The params are set back
                // on each view so the change takes effect.
                lpArrow.width = g.h.a.a.m.b.d(20F)
                lpProgress.width = lpArrow.width
                lpArrow.height = g.h.a.a.m.b.d(20F)
                lpProgress.height = lpArrow.height
                progressView.layoutParams = lpProgress
                arrowView.layoutParams = lpArrow
            }
            return footer
        }
    }
}
