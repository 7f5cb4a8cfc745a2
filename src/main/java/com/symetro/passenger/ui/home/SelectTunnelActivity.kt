/*
 * Shows a screen where the user picks at most one of three tunnels (red, west or east) and returns
 * that choice to the starting activity as an int under "para_select_tunnel". onCreate reads the
 * incoming choice from the same extra, marks the matching row, and attaches two TunnelClickHandler
 * instances: one shared by the three rows and one on the right title icon. A row click toggles
 * that row, clears the other two, and stores 1, 2, 3 or 0 in selectedTunnel. The confirm click
 * puts selectedTunnel into a result Intent and finishes. Every view access goes through
 * findCachedView, which calls findViewById for an id only until it gets a non-null view.
 */
package com.symetro.passenger.ui.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.home.select.TunnelBackClickListener
import com.symetro.passenger.R.id as ViewIds
import app.ui.base.BaseActivity
import com.symetro.passenger.R

class SelectTunnelActivity : BaseActivity() {
    /**
     * Current choice: 1 is red, 2 is west, 3 is east and 0 is none. onCreate seeds it from the
     * launch intent, each row click rewrites it, and it is read only when the confirm handler
     * builds the result.
     */
    var selectedTunnel: Int = 0
    /**
     * Maps ids to views for findCachedView. It stays null until the first lookup, which creates
     * it.
     */
    var viewCache: HashMap<Int, View?>? = null
    /**
     * Both handlers capture this during construction but only touch the activity inside onClick,
     * so they can be built before onCreate runs. One instance serves all three rows because it
     * branches on the clicked view's id.
     */
    val tunnelClickListener: View.OnClickListener = TunnelClickHandler(1, this)
    val confirmClickListener: View.OnClickListener = TunnelClickHandler(0, this)

    // type 1 toggles the clicked tunnel, type 0 returns the selection to the caller
    class TunnelClickHandler(val type: Int, val owner: Any) : View.OnClickListener {
        // Every branch casts owner to SelectTunnelActivity, so an owner of any other type makes
        // onClick fail with a ClassCastException.
        override fun onClick(view: View) {
            when (type) {
                0 -> {
                    val activity = owner as SelectTunnelActivity
                    val intent = Intent()
                    // The result is whatever selectedTunnel holds at tap time, so confirming after
                    // a row was toggled off sends 0 with RESULT_OK rather than cancelling.
                    intent.putExtra("para_select_tunnel", activity.selectedTunnel)
                    activity.setResult(Activity.RESULT_OK, intent)
                    // This goes through the overridden finish below, so the slide-out animation
                    // also plays on confirm.
                    activity.finish()
                }
                // All three branches follow the same pattern. They flip the clicked row, force the
                // other two rows and their labels off, then read the flipped state back to decide
                // whether to draw the row as chosen or cleared.
                1 -> when (view.id) {
                    R.id.rlRedTunnel -> {
                        val activity = owner as SelectTunnelActivity
                        (activity.findCachedView(ViewIds.rlRedTunnel) as RelativeLayout).isSelected = !(activity.findCachedView(ViewIds.rlRedTunnel) as RelativeLayout).isSelected
                        (activity.findCachedView(ViewIds.rlWTunnel) as RelativeLayout).isSelected = false
                        (activity.findCachedView(ViewIds.rlETunnel) as RelativeLayout).isSelected = false

                        (activity.findCachedView(ViewIds.tvWestTunnel) as TextView).isSelected = false
                        (activity.findCachedView(ViewIds.tvEastTunnel) as TextView).isSelected = false
                        // The row's isSelected has just been flipped, so this tests the new state.
                        // For example, if red was off, the tap makes it true and selectedTunnel
                        // becomes 1. Red then shows its check and icon_tunnel_s, while west and
                        // east get icon_tunnel_n and hidden checks.
                        if ((activity.findCachedView(ViewIds.rlRedTunnel) as RelativeLayout).isSelected) {
                            activity.selectedTunnel = 1
                            (activity.findCachedView(ViewIds.tvRedTunnel) as TextView).isSelected = true
                            (activity.findCachedView(ViewIds.ivRTIsSelect) as ImageView).visibility = View.VISIBLE
                            (activity.findCachedView(ViewIds.ivRedTunnel) as ImageView)
                                    .setImageDrawable(activity.getDrawable(R.drawable.icon_tunnel_s))

                            (activity.findCachedView(ViewIds.ivWTIsSelect) as ImageView).visibility = View.GONE
                            (activity.findCachedView(ViewIds.ivWTunnel) as ImageView).setImageDrawable(activity.getDrawable(R.drawable.icon_tunnel_n))

                            (activity.findCachedView(ViewIds.ivETIsSelect) as ImageView).visibility = View.GONE
                            (activity.findCachedView(ViewIds.ivETunnel) as ImageView).setImageDrawable(activity.getDrawable(R.drawable.icon_tunnel_n))
                        } else {
                            // A second tap on the already selected red row lands here. Only red's
                            // own label, check and icon are reset, because this class only ever
                            // turns on one row's check and icon at a time, so the other rows'
                            // indicators are already off.
                            activity.selectedTunnel = 0
                            (activity.findCachedView(ViewIds.tvRedTunnel) as TextView).isSelected = false
                            (activity.findCachedView(ViewIds.ivRTIsSelect) as ImageView).visibility = View.GONE

                            (activity.findCachedView(ViewIds.ivRedTunnel) as ImageView)
                                    .setImageDrawable(activity.getDrawable(R.drawable.icon_tunnel_n))
                        }
                    }
                    // The west branch mirrors the red branch with the rows' roles swapped.
                    R.id.rlWTunnel -> {
                        val activity = owner as SelectTunnelActivity
                        (activity.findCachedView(ViewIds.rlRedTunnel) as RelativeLayout).isSelected = false
                        (activity.findCachedView(ViewIds.rlWTunnel) as RelativeLayout).isSelected = !(activity.findCachedView(ViewIds.rlWTunnel) as RelativeLayout).isSelected
                        (activity.findCachedView(ViewIds.rlETunnel) as RelativeLayout).isSelected = false

                        (activity.findCachedView(ViewIds.tvRedTunnel) as TextView).isSelected = false
                        (activity.findCachedView(ViewIds.tvEastTunnel) as TextView).isSelected = false
                        if ((activity.findCachedView(ViewIds.rlWTunnel) as RelativeLayout).isSelected) {
                            // West is stored as 2.
                            activity.selectedTunnel = 2
                            (activity.findCachedView(ViewIds.tvWestTunnel) as TextView).isSelected = true
                            (activity.findCachedView(ViewIds.ivRTIsSelect) as ImageView).visibility = View.GONE
                            (activity.findCachedView(ViewIds.ivRedTunnel) as ImageView)
                                    .setImageDrawable(activity.getDrawable(R.drawable.icon_tunnel_n))

                            (activity.findCachedView(ViewIds.ivWTIsSelect) as ImageView).visibility = View.VISIBLE
                            (activity.findCachedView(ViewIds.ivWTunnel) as ImageView).setImageDrawable(activity.getDrawable(R.drawable.icon_tunnel_s))

                            (activity.findCachedView(ViewIds.ivETIsSelect) as ImageView).visibility = View.GONE
                            (activity.findCachedView(ViewIds.ivETunnel) as ImageView).setImageDrawable(activity.getDrawable(R.drawable.icon_tunnel_n))
                        } else {
                            // Tapping west again clears it and leaves selectedTunnel at 0 until
                            // another row is chosen.
                            activity.selectedTunnel = 0
                            (activity.findCachedView(ViewIds.tvWestTunnel) as TextView).isSelected = false
                            (activity.findCachedView(ViewIds.ivWTIsSelect) as ImageView).visibility = View.GONE
                            (activity.findCachedView(ViewIds.ivWTunnel) as ImageView).setImageDrawable(activity.getDrawable(R.drawable.icon_tunnel_n))
                        }
                    }
                    // The east branch mirrors the other two branches; its selection is stored as
                    // 3.
                    R.id.rlETunnel -> {
                        val activity = owner as SelectTunnelActivity
                        (activity.findCachedView(ViewIds.rlRedTunnel) as RelativeLayout).isSelected = false
                        (activity.findCachedView(ViewIds.rlWTunnel) as RelativeLayout).isSelected = false
                        (activity.findCachedView(ViewIds.rlETunnel) as RelativeLayout).isSelected = !(activity.findCachedView(ViewIds.rlETunnel) as RelativeLayout).isSelected

                        (activity.findCachedView(ViewIds.tvRedTunnel) as TextView).isSelected = false
                        (activity.findCachedView(ViewIds.tvWestTunnel) as TextView).isSelected = false
                        if ((activity.findCachedView(ViewIds.rlETunnel) as RelativeLayout).isSelected) {
                            // 3 is the highest value this screen ever stores or returns.
                            activity.selectedTunnel = 3
                            (activity.findCachedView(ViewIds.tvEastTunnel) as TextView).isSelected = true
                            (activity.findCachedView(ViewIds.ivRTIsSelect) as ImageView).visibility = View.GONE
                            (activity.findCachedView(ViewIds.ivRedTunnel) as ImageView)
                                    .setImageDrawable(activity.getDrawable(R.drawable.icon_tunnel_n))

                            (activity.findCachedView(ViewIds.ivWTIsSelect) as ImageView).visibility = View.GONE
                            (activity.findCachedView(ViewIds.ivWTunnel) as ImageView).setImageDrawable(activity.getDrawable(R.drawable.icon_tunnel_n))

                            (activity.findCachedView(ViewIds.ivETIsSelect) as ImageView).visibility = View.VISIBLE
                            (activity.findCachedView(ViewIds.ivETunnel) as ImageView).setImageDrawable(activity.getDrawable(R.drawable.icon_tunnel_s))
                        } else {
                            // Deselecting east resets only east's own label, check and icon, for
                            // the same reason as the red branch.
                            activity.selectedTunnel = 0
                            (activity.findCachedView(ViewIds.tvEastTunnel) as TextView).isSelected = false
                            (activity.findCachedView(ViewIds.ivETIsSelect) as ImageView).visibility = View.GONE
                            (activity.findCachedView(ViewIds.ivETunnel) as ImageView).setImageDrawable(activity.getDrawable(R.drawable.icon_tunnel_n))
                        }
                    }
                }
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * The exit animation is set right after super.finish so it applies to this activity's closing
     * transition. Every exit that calls finish, including confirm, uses it.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.anim_no, R.anim.anim_bottom_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter animation is requested before the layout is inflated, pairing anim_bottom_in
        // for this screen with anim_no for the screen underneath.
        overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_no)
        // This must precede every findCachedView call. Before the content view exists,
        // findViewById returns null, and the casts below would then throw.
        setContentView(R.layout.activity_select_tunnel)

        (findCachedView(ViewIds.tvTitle) as TextView).text = resources.getString(R.string.across_tunnel)
        (findCachedView(ViewIds.ivLeftBack) as ImageView).setOnClickListener(TunnelBackClickListener(this))

        (findCachedView(ViewIds.rlRedTunnel) as RelativeLayout).setOnClickListener(tunnelClickListener)
        (findCachedView(ViewIds.rlWTunnel) as RelativeLayout).setOnClickListener(tunnelClickListener)
        (findCachedView(ViewIds.rlETunnel) as RelativeLayout).setOnClickListener(tunnelClickListener)

        (findCachedView(ViewIds.ivRightIcon) as ImageView).setOnClickListener(confirmClickListener)
        // Reads the caller's previous choice. A missing extra gives 0, so no row is marked.
        selectedTunnel = intent.getIntExtra("para_select_tunnel", 0)
        // Only the preselected row's views are set here. Any value other than 1, 2 or 3 falls
        // through and leaves every row as the layout inflated it.
        when (selectedTunnel) {
            1 -> {
                (findCachedView(ViewIds.rlRedTunnel) as RelativeLayout).isSelected = true
                (findCachedView(ViewIds.tvRedTunnel) as TextView).isSelected = true
                (findCachedView(ViewIds.ivRTIsSelect) as ImageView).visibility = View.VISIBLE
                (findCachedView(ViewIds.ivRedTunnel) as ImageView).setImageDrawable(getDrawable(R.drawable.icon_tunnel_s))
            }
            2 -> {
                (findCachedView(ViewIds.rlWTunnel) as RelativeLayout).isSelected = true
                (findCachedView(ViewIds.tvWestTunnel) as TextView).isSelected = true
                (findCachedView(ViewIds.ivWTIsSelect) as ImageView).visibility = View.VISIBLE
                (findCachedView(ViewIds.ivWTunnel) as ImageView).setImageDrawable(getDrawable(R.drawable.icon_tunnel_s))
            }
            3 -> {
                (findCachedView(ViewIds.rlETunnel) as RelativeLayout).isSelected = true
                (findCachedView(ViewIds.tvEastTunnel) as TextView).isSelected = true
                (findCachedView(ViewIds.ivETIsSelect) as ImageView).visibility = View.VISIBLE
                (findCachedView(ViewIds.ivETunnel) as ImageView).setImageDrawable(getDrawable(R.drawable.icon_tunnel_s))
            }
        }
    }

    /**
     * Adds nothing beyond the base class teardown. viewCache is not cleared here, so cached views
     * live as long as this activity object.
     */
    override fun onDestroy() {
        super.onDestroy()
    }

    // Looks a view up once and keeps it for later calls
    fun findCachedView(id: Int): View? {
        // The map is created lazily, so the first lookup works even though the field starts null.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A stored null counts as a miss, so an id whose view was not found is looked up again on
        // the next call instead of staying null.
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            // Caching assumes the view hierarchy is not replaced after setContentView. If it were,
            // cached entries would still point at views from the old layout.
            viewCache!![id] = view
        }
        return view
    }
}
