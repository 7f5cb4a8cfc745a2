/*
 * Lists the user's complaints in a RecyclerView inside a refresh layout that supports
 * pull-to-refresh and load-more. The adapter is built over the complaints list itself, so code
 * that changes that list and then calls updateListState redraws the rows. The paging state and
 * complaints are public vars for the helper classes that receive the activity. The companion's
 * requestRecords and onRefreshRecords let those helpers start a load and reach the private
 * updateListState. Tapping a row opens ComplaintDetailActivity for that complaint.
 */
package com.symetro.passenger.ui.complaint

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import app.list.adapter.ComplaintAdapter
import app.listener.OnViewClickListener
import app.popup.ItemSpacingDecoration
import app.ui.base.BaseActivity
import app.ui.complaint.ComplaintRecordBackListener
import app.ui.complaint.ComplaintRecordLoadMoreListener
import app.ui.complaint.ComplaintRecordLoader
import app.ui.complaint.ComplaintRecordRefreshListener
import app.util.NetworkHelper
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsComplaint
import kotlinx.android.synthetic.main.activity_complaint_record.*
import kotlinx.coroutines.launch

class ComplaintRecordActivity : BaseActivity() {

    var pageSize: Int = 20
    var pageIndex = 1
    /**
     * totalCount starts at 0, so load-more stays off until a count larger than the list size is
     * set.
     */
    var totalCount = 0
    var complaints = ArrayList<ClsComplaint>()
    private lateinit var mAdapter: ComplaintAdapter
    private var itemClickListener:ItemClickListener = ItemClickListener()

    inner class ItemClickListener: OnViewClickListener {
        override fun onViewClicked(view: View, position: Int) {
            val intent = Intent(context, ComplaintDetailActivity::class.java)
            // The key matches the one ComplaintDetailActivity checks, and position indexes the
            // same list the adapter shows.
            intent.putExtra("para_complaint_id", complaints[position].complaintID)
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint_record)
        tvTitle.text = getString(R.string.complaint_record)

        mAdapter = ComplaintAdapter(context, complaints)
        rvComplaint.layoutManager = LinearLayoutManager(rvComplaint.context)
        rvComplaint.adapter = mAdapter
        rvComplaint.addItemDecoration(ItemSpacingDecoration(rvComplaint.context))

        ivLeftBack.setOnClickListener(ComplaintRecordBackListener(this))

        mAdapter.listener = itemClickListener

        refreshLayout.setOnRefreshListener(ComplaintRecordRefreshListener(this))
        refreshLayout.setOnLoadMoreListener(ComplaintRecordLoadMoreListener(this))
        // The first load starts through the refresh listener set above rather than through a
        // direct call.
        refreshLayout.autoRefresh()
    }

    private fun updateListState() {
        // Both spinners are stopped, whichever one was running.
        refreshLayout.finishRefresh(true)
        refreshLayout.finishLoadMore(true)
        // Load-more stays on while the list holds fewer rows than totalCount: 20 of 45 keeps it
        // on, and 45 of 45 turns it off.
        if (complaints.size < totalCount) {
            refreshLayout.setEnableLoadMore(true)
        } else {
            refreshLayout.setEnableLoadMore(false)
        }
        if (complaints.size <= 0) {
            llEmptyData.visibility = View.VISIBLE
            rvComplaint.visibility = View.GONE
        } else {
            llEmptyData.visibility = View.GONE
            rvComplaint.visibility = View.VISIBLE
        }
        mAdapter.notifyDataSetChanged()
    }

    companion object {
        fun requestRecords(activity: ComplaintRecordActivity) {
            if (!NetworkHelper.isNetworkAvailable(activity.context, false)) {
                Toast.makeText(KTApplication.getInstance(), R.string.please_check_network, Toast.LENGTH_SHORT).show()
                // When offline, the list state is still updated so that the running refresh or
                // load-more spinner stops.
                activity.updateListState()
            } else {
                // ComplaintRecordLoader is invoked as a function inside the activity's coroutine.
                activity.launch { ComplaintRecordLoader(activity)() }
            }
        }
        fun onRefreshRecords(activity: ComplaintRecordActivity) = activity.updateListState()
    }
}
