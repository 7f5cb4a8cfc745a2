/*
 * Draws one filled circle centred in the view. Its radius is the public radius field, and its
 * alpha falls linearly as the radius nears maxValue. Nothing here advances the radius or asks for
 * a redraw, so the holder of the animator must do both.
 */
package com.symetro.passenger.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.symetro.passenger.R

/**
 * The ripple under the home screen's pin: a circle of the app colour whose radius the running
 * animator sets, fading out as it grows to maxValue.
 */
class CorrugationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {
    var animator: ValueAnimator? = null
    var rippleDuration = 1500
    var radius = 0f

    /** The largest radius: half the shorter side of the view. */
    val maxValue: Float
        get() = minOf(width, height) / 2f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.color_app)
        style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn before the first layout, while width or height is zero, or while the
        // radius is zero.
        if (radius <= 0f || maxValue <= 0f) return
        // Alpha starts at 160 and falls to 0 at maxValue: radius 50 of 100 gives 80. A radius
        // beyond maxValue would give a negative value, which is clamped to 0.
        paint.alpha = (160 * (1 - radius / maxValue)).toInt().coerceIn(0, 255)
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
    }
}
