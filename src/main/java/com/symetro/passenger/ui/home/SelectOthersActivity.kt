/*
 * Lists the customer remark options loaded from RemarkDao as tappable text items in a flexbox,
 * marks those the caller already chose, and returns the chosen ones as the activity result on
 * confirm. remarks is the shared state: its index r matches both flexbox child r and the position
 * given to each OtherOptionClickListener. Its isSelect flags decide what getSelectedRemarks
 * returns. onCreate builds the items first and applies the incoming selection afterwards, because
 * the second pass finds each item by its index in the flexbox.
 */
package com.symetro.passenger.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.get
import app.db.RemarkDao
import app.home.select.OtherOptionClickListener
import app.home.select.OthersBackClickListener
import com.symetro.passenger.R.id as ViewIds
import app.ui.base.BaseActivity
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsRemark
import com.google.android.flexbox.FlexboxLayout

class SelectOthersActivity:BaseActivity(){
    var remarks=ArrayList<ClsRemark>()
    /**
     * Returns the remarks flagged isSelect at tap time, under the same key the launching intent
     * uses for them.
     */
    val confirmClickListener=object:View.OnClickListener{
        override fun onClick(p0: View?) {
            var data=Intent()
            data.putExtra("para_select_other_request", getSelectedRemarks(this@SelectOthersActivity))
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.anim_no, R.anim.anim_bottom_out)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_no)
        setContentView(R.layout.activity_select_other_request)
        val tvTitle = findViewById<TextView>(ViewIds.tvTitle)
        tvTitle.text = resources.getString(R.string.remark)

        val ivLeftBack = findViewById<ImageView>(ViewIds.ivLeftBack)
        ivLeftBack.setOnClickListener(OthersBackClickListener(this))
        var remarkDao= RemarkDao(context)
        remarks= remarkDao.queryByType("CusRemark")

        // With an empty remarks list the range 0..-1 is empty and no items are added.
        for(r in 0..remarks.size-1){
            var flexBox=findViewById<FlexboxLayout>(ViewIds.otherFlexboxLayout)
            var item=remarks[r].dicValue
            //添加子View
            val rootView = layoutInflater.inflate(R.layout.item_flex_box_layout,null,false)
            var wm:WindowManager=context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm=DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)
            val width=dm.widthPixels // 屏幕宽度（像素）
            // This is 60 dp in pixels, rounded; e.g. density 2.0 gives 120.5, which becomes 120.
            val height=(60*context.resources.displayMetrics.density+0.5f).toInt()
            var itemView=rootView.also{
                it.layoutParams= ViewGroup.LayoutParams(width, height)
            }
            val tvOption = itemView.findViewById<View>(R.id.tvOther) as TextView
            tvOption.apply {
                text = item
                // The tag and the listener position both carry the index into remarks, which ties
                // a tapped item to its ClsRemark.
                tag=r
                textSize=15f
                elevation=1f
                setOnClickListener(OtherOptionClickListener(activity=this@SelectOthersActivity,position=r))
            }
            flexBox.addView(itemView)
        }

        var ivRightIcon = findViewById<ImageView>(ViewIds.ivRightIcon)
        ivRightIcon.setOnClickListener(confirmClickListener)

        var selectedRemarks=intent.getParcelableArrayListExtra<ClsRemark>("para_select_other_request")
        if (selectedRemarks != null) {
            for(c in selectedRemarks)
            {
                for(r in 0..remarks.size-1)
                {
                    // Matching is by dicID, so a passed-in remark whose dicID is not in the loaded
                    // list marks nothing.
                    if(c.dicID==remarks[r].dicID){
                        remarks[r].isSelect = true
                    }
                }
            }
        }
        else{
            throw NullPointerException()
        }

        for(r in 0..remarks.size-1){
            var flexBox=findViewById<FlexboxLayout>(ViewIds.otherFlexboxLayout)
            // Child r is taken to be the item added for remarks[r], which holds only while the
            // flexbox has received just the items added above, in order.
            var itemView=(flexBox[r] as LinearLayout).findViewById<View>(R.id.tvOther) as TextView
            if(remarks[r].isSelect){
                itemView.apply {
                    isSelected=true
                    var drawable=getDrawable(R.drawable.icon_check)
                    // A 50 by 50 pixel check icon is shown at the end of the text of each chosen
                    // item.
                    drawable?.setBounds(0,0,50,50)
                    setCompoundDrawables(null,null,drawable,null)
                }
            }else{
                itemView.setCompoundDrawables(null,null,null,null)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
    companion object {
        /**
         * Builds a new list of the remarks flagged isSelect, in list order, which is empty if none
         * are flagged.
         */
        fun getSelectedRemarks(activity:SelectOthersActivity):ArrayList<ClsRemark> {
            var selectedRemarks=ArrayList<ClsRemark>()
            for(remark in activity.remarks){
                if(remark.isSelect){
                    selectedRemarks.add(remark)
                }
            }
            return selectedRemarks
        }
    }
}
