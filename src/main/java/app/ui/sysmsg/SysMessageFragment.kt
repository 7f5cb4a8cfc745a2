/*
 * Shows one paged list of messages in a pull-to-refresh layout and opens a detail screen for a
 * tapped row. Setup, a pull or a local broadcast leads to requestData. It either reports no
 * network or launches SysMessageLoader, which fills messages, sets totalCount and advances
 * pageIndex. updateViews then ends the spinners, turns load-more on or off and swaps between the
 * list and the empty view. messages, pageIndex and totalCount are the shared state:
 * RefreshListener and the loader write it, and updateViews reads it.
 */
package app.ui.sysmsg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.list.adapter.MsgAdapter
import com.symetro.passenger.R.id as ViewIds
import app.listener.OnViewClickListener
import app.popup.ItemSpacingDecoration
import app.ui.base.BaseFragment
import app.util.NetworkHelper
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsMsg
import com.symetro.passenger.ui.sysmessage.SysMessageDetailActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.launch

class SysMessageFragment : BaseFragment() {
    var messages: ArrayList<ClsMsg> = ArrayList()
    /**
     * This is the next page to request, starting at 1. RefreshListener resets it to 1, and the
     * loader adds one after each non-empty page it appends.
     */
    var pageIndex = 1
    var pageSize = 20
    /**
     * The server total, taken from the first page's Count; the load-more switch compares
     * messages.size with it.
     */
    var totalCount = 0
    /**
     * This is resolved from the host activity on first use, so that first read must happen while
     * the fragment is attached.
     */
    val mContext: Context by lazy { activity!! }
    internal lateinit var adapter: MsgAdapter
    private val layoutId = R.layout.fragment_sys_msg
    private var itemListener: OnViewClickListener =
        object : OnViewClickListener {
            override fun onViewClicked(v: View, position: Int) {
                val intent =
                    Intent(mContext, SysMessageDetailActivity::class.java)
                // position indexes messages directly, so rows must map one-to-one onto the list;
                // the type extra is 1 here and 2 in TrafficMessageFragment.
                intent.putExtra("para_sys_info_id", messages!![position].ID)
                intent.putExtra("para_sys_info_type", 1)
                startActivity(intent)
            }
        }
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // autoRefresh goes through the same refresh listener as a manual pull, so a broadcast
            // resets to page 1 and reloads.
            requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).autoRefresh()
        }
    }

    override fun initViews(view: View, savedInstanceState: Bundle) {

        adapter = MsgAdapter(mContext, messages!!)
        requireView().findViewById<RecyclerView>(ViewIds.rvSysMsg).apply {
            layoutManager = LinearLayoutManager(mContext)
            adapter = this@SysMessageFragment.adapter
            addItemDecoration(ItemSpacingDecoration(mContext))
        }
        adapter.listener = itemListener
        requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).setOnRefreshListener(RefreshListener(this))
        requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).setOnLoadMoreListener(LoadMoreListener(this))
        // Load-more stays off until updateViews finds that fewer than totalCount messages are
        // held.
        requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).setEnableLoadMore(false)
        // The first load starts here, through RefreshListener.
        requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).autoRefresh()
        // The receiver is registered here and removed in onDestroyView, so broadcasts stop calling
        // requireView once the view is destroyed.
        LocalBroadcastManager.getInstance(mContext)
            .registerReceiver(refreshReceiver, IntentFilter("com.symetro.passenger.refressysmsg"))
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    fun updateViews() {
        // Both indicators are finished because this one method closes a refresh and a load-more
        // alike.
        requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).finishRefresh(true)
        requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).finishLoadMore(true)
        // setEnableLoadMore gets true only while fewer than totalCount messages are held. With 40 of 45 it is
        // true; with 45 of 45 it is false.
        if (messages!!.size < totalCount) {
            requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).setEnableLoadMore(true)
        } else {
            requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).setEnableLoadMore(false)
        }
        // When no messages are held, llEmptyData is shown in place of the RecyclerView.
        if (messages!!.size <= 0) {
            val llEmptyData: LinearLayout = requireView().findViewById(ViewIds.llEmptyData)
            llEmptyData.visibility = View.VISIBLE
            val rvSysMsg: RecyclerView? = requireView().findViewById(ViewIds.rvSysMsg)
            rvSysMsg!!.visibility = View.GONE
        } else {
            val llEmptyData: LinearLayout = requireView().findViewById(ViewIds.llEmptyData)
            llEmptyData.visibility = View.GONE
            val rvSysMsg: RecyclerView? = requireView().findViewById(ViewIds.rvSysMsg)
            rvSysMsg!!.visibility = View.VISIBLE
        }
        // The loader changes messages in place, so the adapter is told to redraw after every load.
        adapter!!.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(refreshReceiver)
    }

    companion object {
        fun contextOf(fragment: SysMessageFragment): Context {
            return fragment.mContext
        }

        fun requestData(fragment: SysMessageFragment) {
            // When offline, updateViews still runs, so the spinner started by the pull stops and
            // the views match the current list.
            if (!NetworkHelper.isNetworkAvailable(fragment.mContext, false)) {
                Toast.makeText(
                    KTApplication.getInstance(),
                    R.string.please_check_network,
                    Toast.LENGTH_SHORT
                ).show()
                fragment.updateViews()
            } else {
                // The loader runs in the fragment's coroutine scope and finishes by calling
                // refreshList.
                fragment.launch {
                    SysMessageLoader.load(fragment)
                }
            }
        }

        /**
         * The loader calls this to hand control back for the view update.
         */
        fun refreshList(fragment: SysMessageFragment) {
            fragment.updateViews()
        }
    }
}
