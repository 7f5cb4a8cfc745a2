/*
 * Shows the ranges that RemarkDao returns for type "OrderRange" as full-width tappable rows in a
 * FlexboxLayout and returns the user's pick to the calling screen. onCreate builds one row per
 * range, tags each row's TextView with its list index, and then check-marks the row whose dicID
 * matches the incoming "para_select_range" extra, or else the first range. Row taps and the
 * confirm icon share one listener class. It is set up in two modes that both read and write this
 * activity's selectedRange field.
 */
package com.symetro.passenger.ui.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsRemark
import com.google.android.flexbox.FlexboxLayout

import app.db.RemarkDao
import app.home.select.TakeRangeBackClickListener
import app.ui.base.BaseActivity

import androidx.core.view.get

class SelectTakeRange : BaseActivity() {

    private var ranges: ArrayList<ClsRemark> = ArrayList()
    /**
     * Stays null if no extra is passed and ranges is empty. In that case, confirming returns a
     * null extra.
     */
    private var selectedRange: ClsRemark? = null
    /**
     * Mode 1 is attached to every row and mode 0 to the confirm icon. Any other mode makes onClick
     * throw.
     */
    private val itemClickListener = RangeClickListener(1, this)
    private val confirmClickListener = RangeClickListener(0, this)

    override fun finish() {
        super.finish()
        // Called after super.finish so the screen slides out at the bottom, mirroring the slide-in
        // started in onCreate.
        overridePendingTransition(R.anim.anim_no, R.anim.anim_bottom_out)
    }

    // mode 0 returns the selected range to the caller, mode 1 selects the tapped range item
    class RangeClickListener(private val mode: Int,
          private val activity: Any) : View.OnClickListener {

        override fun onClick(v:View) {
            when(mode) {
                0 -> {
                    val data = Intent()
                    // The safe cast stores null when selectedRange is null or is not Parcelable.
                    data.putExtra("para_select_range", (activity as SelectTakeRange).selectedRange as? Parcelable)
                    (activity as SelectTakeRange).setResult(Activity.RESULT_OK, data)
                    (activity as SelectTakeRange).finish()
                }

                1 -> {
                    // The tapped row gets the check mark even when it is already the selected one.
                    v.isSelected = true
                    val drawable = (activity as SelectTakeRange).getDrawable(R.drawable.icon_check)
                    drawable?.setBounds(0, 0, 50, 50)
                    (v as TextView).setCompoundDrawables(null, null, drawable, null)

                    // The tag is the index assigned in onCreate. It lines up with both ranges and
                    // the flexbox child at that position, as long as the flexbox holds only these
                    // rows in order.
                    val flagPos = v.getTag() as Int
                    val updateRange = (activity as SelectTakeRange).ranges[flagPos]

                    // Matching is by dicID. Tapping the current selection therefore skips the
                    // loop, and the other rows keep their state.
                    if (updateRange.dicID != (activity as SelectTakeRange).selectedRange?.dicID) {
                        (activity as SelectTakeRange).selectedRange = updateRange

                        // Clears the mark and drawable on every row except the tapped one, so only
                        // one row looks selected.
                        for (i in 0 until (activity as SelectTakeRange).ranges.size) {
                            if (i != flagPos) {
                                val flexboxLayout = (activity as SelectTakeRange).findViewById<FlexboxLayout>(R.id.rangeFlexboxLayout)
                                val item = (flexboxLayout[i] as LinearLayout).findViewById<TextView>(R.id.tvOther)
                                item.isSelected = false
                                item.setCompoundDrawables(null, null, null, null)
                            }
                        }
                    }
                }

                else ->
                    throw NullPointerException()
            }
        }
    }


    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_no)
        setContentView(R.layout.activity_select_take_range)

        val tvTitle:TextView = findViewById(R.id.tvTitle)
        tvTitle.text = getString(R.string.distance_range)

        val _db = RemarkDao(context)
        ranges = _db.queryByType("OrderRange")


        for (index in 0 until ranges.size) {
            val flexboxLayout =  findViewById<FlexboxLayout>(R.id.rangeFlexboxLayout)
            val item_layout = layoutInflater.inflate(R.layout.item_flex_box_layout, null, false)
            val wm: WindowManager = context.getSystemService(WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(metrics)
            val width = metrics.widthPixels

            val scale: Float = context.resources.displayMetrics.density
            // Converts 60dp to pixels, rounding to the nearest value. For example, density 2.0
            // gives 60 * 2.0 + 0.5 = 120.5, which truncates to 120 px.
            val height = (60 * scale + 0.5f).toInt()
            val lp = ViewGroup.LayoutParams(width, height)

            item_layout.setLayoutParams(lp)
            val text_item = item_layout.findViewById<TextView>(R.id.tvOther)
            text_item.text = ranges[index].dicText
            // Stores the row's index for RangeClickListener to read back on a tap.
            text_item.tag = index
            text_item.textSize = 15.0f
            text_item.elevation = 1.0f

            text_item.setOnClickListener(itemClickListener)
            flexboxLayout.addView(item_layout)
        }

        findViewById<ImageView>(R.id.ivRightIcon).setOnClickListener(confirmClickListener)
        findViewById<ImageView>(R.id.ivLeftBack).setOnClickListener(TakeRangeBackClickListener(this))

        // A range passed in by the caller takes priority over the default below.
        selectedRange = intent.getParcelableExtra<ClsRemark>("para_select_range")

        if (ranges.isNotEmpty() && selectedRange == null)
            selectedRange = ranges.first()

        // Runs after all rows are added, so flexbox child index equals ranges index here.
        for (index in 0 until ranges.size) {
            val flexboxLayout =  findViewById<FlexboxLayout>(R.id.rangeFlexboxLayout)
            val item = (flexboxLayout[index] as LinearLayout).findViewById<TextView>(R.id.tvOther)
            if (ranges[index].dicID == selectedRange?.dicID) {
                item.isSelected = true
                val drawable = getDrawable(R.drawable.icon_check)
                drawable?.setBounds(0, 0, 50, 50)
                item.setCompoundDrawables(null, null, drawable, null)
            } else
                item.setCompoundDrawables(null, null,null,null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
