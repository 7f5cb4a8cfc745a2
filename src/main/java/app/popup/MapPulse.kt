/*
 * Draws a pulsing ring on a Google map around center. show renders the background drawable into
 * one bitmap, then posts up to four staggered tasks. Each task adds a ground overlay at center and
 * starts an endlessly repeating animator that grows it. hide drops pending tasks, cancels the
 * animators and removes the overlays. The handlers, animators and overlays live in shared arrays
 * indexed 0 to 3, and the runnables are created in init, so construction completes before show.
 */
package app.popup

import android.animation.IntEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.symetro.passenger.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng

class MapPulse(private val mContext: Context, private val map: GoogleMap, var center: LatLng?) {
    private var mOverlayImage: BitmapDescriptor? = null
    private val defDuration = 2000
    var duration = defDuration.toLong()
    private val defPulseColor = 0x000000
    var pulseColor = defPulseColor
    var lastCenter: LatLng? = null
    private val defOpacity = 0.5f
    var opacity = defOpacity
    private val defRadius = 100.0f
    var radius = defRadius
    private val defFrequency = 1
    var frequency = defFrequency
    var isShowing = false
        private set
    private val defStrokeColor = -0x1000000
    var strokeColor = defStrokeColor
    private val defStrokeWidth = 5
    var strokeWidth = defStrokeWidth
    private var animators: Array<ValueAnimator?> = arrayOfNulls(4)
    private val handlers: Array<Handler?> = arrayOfNulls(4)
    val mOverlays: Array<GroundOverlay?> = arrayOfNulls(4)
    private var mBackground: GradientDrawable? = null
    /**
     * Repeated calls while showing do nothing. Each handler slot j ends up driving overlay j and
     * animator j, because the task posted in slot j writes to that same index. For example, slot 1
     * posts PulseRunnable(3), which fills mOverlays[1].
     */
    fun show() {
        if (!isShowing) {
            mBackground!!.setColor(pulseColor)
            // strokeWidth is in dp and is rounded to pixels. For example, 5 at density 2.0 gives
            // 5*2.0+0.5 = 10.5, stored as 10.
            mBackground!!.setStroke(((strokeWidth * mContext.resources.displayMetrics.density + 0.5f).toInt()), strokeColor)
            // A drawable that is not opaque needs an alpha channel, so ARGB_8888 is used, and
            // RGB_565 is used otherwise.
            val output = Bitmap.createBitmap(mBackground!!.intrinsicWidth, mBackground!!.intrinsicHeight,
                    if (mBackground!!.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            val canvas = Canvas(output)
            mBackground!!.setBounds(0, 0, mBackground!!.intrinsicWidth, mBackground!!.intrinsicHeight)
            mBackground!!.draw(canvas)
            mOverlayImage = BitmapDescriptorFactory.fromBitmap(output)
            // Tasks start at 0, 1000, 2000 and 3000 ms for frequency 4, so the rings are
            // staggered. Values above 4 add nothing, since only j from 0 to 3 posts a task. A
            // frequency of 0 posts none.
            for (j in 0 until frequency) {
                if (j == 0) {
                    // Handler() binds to the calling thread's Looper, so the pulse tasks run on
                    // the thread that called show.
                    handlers[j] = Handler()
                    handlers[j]?.postDelayed(pulseTask1!!, defaultInterval * j)
                }
                if (j == 1) {
                    handlers[j] = Handler()
                    handlers[j]?.postDelayed(pulseTask3!!, defaultInterval * j)
                }
                if (j == 2) {
                    handlers[j] = Handler()
                    handlers[j]?.postDelayed(pulseTask2!!, defaultInterval * j)
                }
                if (j == 3) {
                    handlers[j] = Handler()
                    handlers[j]?.postDelayed(pulseTask0!!, defaultInterval * j)
                }
            }
        }
        isShowing = true
    }

    /**
     * Maps a task index to an overlay slot as 0 to 3, 1 to 0, 2 to 2 and 3 to 1, which keeps
     * overlay and animator indices aligned with the handler slots that posted them.
     */
    private inner class PulseRunnable internal constructor(runnableIndex: Int) : Runnable {
        private var mIndex = runnableIndex
        override fun run() {
            when (mIndex) {
                0 -> {
                    // opacity goes into transparency, so the default 0.5 makes the ring half
                    // transparent. The initial width is radius in metres until the animator
                    // resizes it.
                    mOverlays[3] = map.addGroundOverlay(GroundOverlayOptions().position(center, radius).transparency(opacity).image(mOverlayImage
                            ?: throw NullPointerException()))
                    startPulse(3)
                }
                1 -> {
                    mOverlays[0] = map.addGroundOverlay(GroundOverlayOptions().position(center, radius).transparency(opacity).image(mOverlayImage
                            ?: throw NullPointerException()))
                    startPulse(0)
                }
                2 -> {
                    mOverlays[2] = map.addGroundOverlay(GroundOverlayOptions().position(center, radius).transparency(opacity).image(mOverlayImage
                            ?: throw NullPointerException()))
                    startPulse(2)
                }
                3 -> {
                    mOverlays[1] = map.addGroundOverlay(GroundOverlayOptions().position(center, radius).transparency(opacity).image(mOverlayImage
                            ?: throw NullPointerException()))
                    startPulse(1)
                }
                else -> throw NullPointerException()
            }
        }

    }

    fun hide() {
        if (isShowing) {
            try {
                // removeCallbacks only cancels tasks not yet run. Rings already added are stopped
                // and removed through their animators and overlays.
                for (i in 0 until frequency) {
                    if (i == 0) {
                        handlers[i]?.removeCallbacks(pulseTask1!!)
                        animators[i]?.cancel()
                        mOverlays[i]?.remove()
                    }
                    if (i == 1) {
                        handlers[i]?.removeCallbacks(pulseTask3!!)
                        animators[i]?.cancel()
                        mOverlays[i]?.remove()
                    }
                    if (i == 2) {
                        handlers[i]?.removeCallbacks(pulseTask2!!)
                        animators[i]?.cancel()
                        mOverlays[i]?.remove()
                    }
                    if (i == 3) {
                        handlers[i]?.removeCallbacks(pulseTask0!!)
                        animators[i]?.cancel()
                        mOverlays[i]?.remove()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        isShowing = false
    }

    private var defaultInterval: Long = 1000

    /**
     * Animates from 0 up to radius over duration, then restarts. The overlay width is twice the
     * animated value, so with radius 100 each cycle grows from 0 to 200 metres over 2000 ms.
     */
    private fun startPulse(i: Int) {
        val animator = ValueAnimator.ofInt(0, radius.toInt())
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.RESTART
        animator.duration = duration
        animator.setEvaluator(IntEvaluator())
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                mOverlays[i]!!.setDimensions(animation.animatedValue as Int * 2.toFloat())
            }
        })
        animator.start()
        animators[i] = animator
    }

    private var pulseTask0: Runnable? = null
    private var pulseTask1: Runnable? = null
    private var pulseTask2: Runnable? = null
    private var pulseTask3: Runnable? = null

    init {
        lastCenter = center
        // The drawable must be a GradientDrawable, because show sets its colour and stroke.
        mBackground = ContextCompat.getDrawable(mContext, R.drawable.bg_map_background) as GradientDrawable
        pulseTask1 = PulseRunnable(1)
        pulseTask3 = PulseRunnable(3)
        pulseTask2 = PulseRunnable(2)
        pulseTask0 = PulseRunnable(0)
    }
}
