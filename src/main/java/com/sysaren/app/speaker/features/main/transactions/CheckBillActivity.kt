/*
 * Shows bill summaries for a brand, merchant and checkstand over a time range, and lets the user
 * pick a new range and reload. onAttach reads the arguments that newInstance packed. onCreateView
 * builds the views and starts loadData, which fetches the bills on an IO dispatcher and hands them
 * to populateBills on the main thread. populateBills fills the adapter rows, writes the range into
 * the header labels and builds the time picker, so the range dialog can only open after a
 * successful load. Confirming a range turns it back into seconds, rebuilds the views and loads
 * again; leaving the view returns the shown range as a fragment result.
 */
package com.sysaren.app.speaker.features.main.transactions

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import butterknife.BindView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.bean.CheckBills
import com.sysaren.app.speaker.bean.MenuSection
import com.sysaren.app.speaker.base.ToolbarFragment
import com.sysaren.app.speaker.notification.ToastUtil
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient
import com.wang.avi.AVLoadingIndicatorView
import com.blankj.utilcode.util.TimeUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CheckBillActivity : ToolbarFragment() {
    private lateinit var mItemAdapter: ExpandableItemAdapter
    private lateinit var mToolbar: Toolbar
    private var mTitle: TextView? = null

    @BindView(R.id.loadView)
    lateinit var mLoadingView: AVLoadingIndicatorView

    private lateinit var mRecyclerView: RecyclerView

    private lateinit var brandId: String
    private var merchantId: String? = null
    private var checkStandId: String? = null
    /**
     * Both bounds are in seconds: populateBills multiplies them by 1000 before formatting, and
     * confirmTimeRange divides parsed milliseconds by 1000.
     */
    private var timeAfter: Long = 0
    private var timeBefore: Long = 0

    @BindView(R.id.dialog)
    lateinit var mDialog: RelativeLayout

    @BindView(R.id.start_time)
    lateinit var mStartTimePicker: FrameLayout

    @BindView(R.id.stop_time_picker)
    lateinit var mStopTimePicker: FrameLayout

    @BindView(R.id.range_end_time)
    lateinit var mRangeEndTime: TextView

    @BindView(R.id.range_start_time)
    lateinit var mRangeStartTime: TextView

    @BindView(R.id.cancel_btn)
    lateinit var mCancelBtn: TextView

    @BindView(R.id.confirm_btn)
    lateinit var mConfirmBtn: TextView

    private lateinit var mTimePicker: TimeRangePicker
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * The running load, kept so onDestroyView can cancel it; loadData treats the resulting
     * CancellationException as silent.
     */
    private var loadJob: Job? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.run {
            // The brand id must be present or this line throws, while the merchant and checkstand
            // ids may stay null.
            brandId = getString(ARG_BRAND_ID)!!
            merchantId = getString(ARG_MERCHANT_ID)
            checkStandId = getString(ARG_CHECKSTAND_ID)
            // getLong yields 0 for a missing key.
            timeAfter = getLong(ARG_TIME_AFTER)
            timeBefore = getLong(ARG_TIME_BEFORE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_menu_records, container, false)

        initViews(view)
        loadJob = loadData(view)
        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
        loadJob?.cancel()
        // Until the bills have loaded there are no range labels, so no range goes back.
        if (!::mRangeStartTime.isInitialized) return
        var bundle: Bundle = Bundle()
        Log.i("CheckBill","bundle.putString")
        bundle.putString("key_start_time",mRangeStartTime.text.toString())
        bundle.putString("key_end_time",mRangeEndTime.text.toString())
        setFragmentResult(Activity.RESULT_OK,bundle)
    }

    fun getLoadingView(): AVLoadingIndicatorView {
        return mLoadingView
    }

    private fun hideDialog() {
        mDialog.visibility = View.GONE
        mDialog.animation = AnimationUtils.loadAnimation(context, R.anim.anim_push_right_out)
    }

    private fun showDialog() {
        // The picker is seeded from the label texts, so the dialog opens on the range currently
        // shown.
        mTimePicker.setSelectedTimes(mRangeStartTime.text.toString(), mRangeEndTime.text.toString())
        mDialog.visibility = View.VISIBLE
        mDialog.animation = AnimationUtils.loadAnimation(context, R.anim.anim_push_left_in)
    }

    private fun initViews(view: View) {
        mToolbar = view.findViewById(R.id.toolbar)
        mTitle = view.findViewById(android.support.v4.R.id.title)

        mLoadingView = view.findViewById(R.id.loadView)

        mTitle!!.text = ""
        setupToolbar(mToolbar)

        // init the recycler view.
        mRecyclerView = view.findViewById(R.id.recyclerView)
        setupToolbar(mToolbar)
        mRecyclerView.layoutManager = LinearLayoutManager(hostActivity)
        // The adapter starts with no rows. The header layout holds the range labels and the footer
        // holds the confirm button layout. Because confirmTimeRange calls initViews again, a fresh
        // adapter drops the old rows before the reload.
        mItemAdapter = ExpandableItemAdapter(null)
        mItemAdapter.addHeaderView(LayoutInflater.from(context).inflate(R.layout.cash_ticket_time_select_layout, null))
        mItemAdapter.addFooterView(LayoutInflater.from(context).inflate(R.layout.time_range_selected_confirm_button, null))

        mRecyclerView.adapter = mItemAdapter

        mDialog = view.findViewById(R.id.dialog)
        val startFrameLayout: FrameLayout = view.findViewById(R.id.start_time)
        val endFrameLayout: FrameLayout = view.findViewById(R.id.end_time)
        mCancelBtn = view.findViewById(R.id.cancel_btn)
        mCancelBtn.setOnClickListener {
            hideDialog()
        }

        mConfirmBtn = view.findViewById(R.id.confirm_btn)
        mConfirmBtn.setOnClickListener { confirmTimeRange(view) }
    }

    /**
     * Returns the launched Job so callers can store it in loadJob.
     */
    private fun loadData(it: View) = GlobalScope.launch(Dispatchers.Main) {
        getLoadingView().visibility = View.VISIBLE

        try {
            var checkBills: CheckBills? = null
            val checkBillsReq = CheckBills.Request()
            checkBillsReq.brand_id = brandId
            checkBillsReq.merchant_id = merchantId
            checkBillsReq.checkstand_id = checkStandId
            checkBillsReq.time_before = timeBefore
            checkBillsReq.time_after = timeAfter

            // Convert the request bean into a flat parameter map.
            val checkBillsReqType = object : TypeToken<HashMap<String, String>>() {}.type
            val checkBillsReqMap = Gson().run {
                val json = toJson(checkBillsReq)
                Gson().fromJson<HashMap<String, String>>(json, checkBillsReqType)
            }

            // Only the network await runs on IO; the result is used back on the main dispatcher.
            withContext(Dispatchers.IO) {
                checkBills = ApiClient.checkBillsAsync(checkBillsReqMap).await()
            }


            // A null response fails here and ends in the catch block, which hides the loader and
            // shows the error toast.
            populateBills(checkBills!!, it)

            getLoadingView().visibility = View.GONE
        } catch (e: Exception) {
            getLoadingView().visibility = View.GONE
            when (e) {
                // A request cancelled because the screen was left is no error to show.
                !is CancellationException -> {
                    Log.i("CheckBill", "error:$e")
                    ToastUtil.ErrorToaster.show("")
                }
            }
        }
    }

    private fun populateBills(checkBills: CheckBills, it: View) {
        val sessionManager = UserAccount.getInstance()
        // The role is read from the current merchant JSON stored in the user account.
        val role = Gson().fromJson(sessionManager.currentMerchant, MenuSection::class.java).merchant.role


        val billsData: MutableList<CheckBills.DataBean> = arrayListOf()
        // If the role mentions neither brand nor merchant, no rows are added, but the labels and
        // picker below are still set up.
        if (role.contains("brand") || role.contains("merchant")) {
            // A brand-wide summary row is added only when there is more than one merchant. For
            // example, three merchants with two checkstands each give 1 + 3 × (1 + 2) = 10 rows; a
            // single merchant with two checkstands gives 3 rows and no brand row.
            if (role.contains("brand") && checkBills.merchants.size > 1) {
                val data = CheckBills.DataBean(checkBills.brand.name, checkBills.summary)
                billsData.add(data)
            }
            checkBills.merchants.map { merchantItem ->
                val display_name = (merchantItem.merchant.name)+if (merchantItem.merchant.subname != null)"-${merchantItem.merchant.subname}" else ""
                val data: CheckBills.DataBean = CheckBills.DataBean(display_name, merchantItem.summary)
                billsData.add(data)
                if (merchantItem.checkstands != null && merchantItem.checkstands!!.isNotEmpty()) {
                    merchantItem.checkstands!!.map { cs ->
                        billsData.add(CheckBills.DataBean(cs.checkstand?.name, cs.summary))
                    }
                }
            }
        }

        billsData.forEach {
            mItemAdapter.addData(it)
        }

        val headerView = mRecyclerView
        // The labels live in the header layout, so they are looked up under the recycler view
        // rather than the fragment root.
        mRangeStartTime = headerView.findViewById(R.id.range_start_time)
        // Seconds times 1000 gives milliseconds, formatted to the minute. The seconds are dropped
        // here, which is why confirmTimeRange appends them back.
        startTime = TimeUtils.millis2String(timeAfter * 1000, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()))
        mRangeStartTime.text = startTime
        mRangeStartTime.setOnClickListener {
            showDialog()
        }
        mRangeEndTime = headerView.findViewById(R.id.range_end_time)
        endTime = TimeUtils.millis2String(timeBefore * 1000, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()))
        mRangeEndTime.text = endTime

        mRangeEndTime.setOnClickListener { showDialog() }

        // The picker starts from the same minute-precision strings that the labels show.
        mTimePicker = TimeRangePicker(startTime!!, endTime!!)
        val startFrameLayout = it.findViewById<FrameLayout>(R.id.start_time)
        val endFrameLayout = it.findViewById<FrameLayout>(R.id.end_time)
        mTimePicker.initPickers(startFrameLayout, endFrameLayout)
    }

    private fun confirmTimeRange(view: View) {
        val confirmTimeMap = mTimePicker.buildTimeRangeParams()
        // Only an explicit false stops the confirm. A missing flag lets it proceed.
        if (confirmTimeMap["isEffective"] == false) return
        val endFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Appending ":59" makes the end bound include the whole chosen minute, and the start gets
        // ":00". A range picked as 10:00 to 10:30 therefore spans 10:00:00 through 10:30:59,
        // stored as seconds.
        val endDate: Date = endFormat.parse(confirmTimeMap["endTime"] as String + ":59")
        timeBefore = endDate.time / 1000
        val startFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val startDate: Date = startFormat.parse(confirmTimeMap["startTime"] as String + ":00")
        timeAfter = startDate.time / 1000

        // initViews replaces the adapter, clearing the old rows, and loadData then refills it with
        // the new range before the dialog slides out.
        initViews(view)
        loadJob = loadData(view)
        hideDialog()
    }

    companion object {
        private const val ARG_BRAND_ID = "param_brand_id"
        private const val ARG_MERCHANT_ID = "param_merchant_id"
        private const val ARG_CHECKSTAND_ID = "param_check_stand_id"
        private const val ARG_TIME_AFTER = "param_time_after"
        private const val ARG_TIME_BEFORE = "param_time_before"

        /**
         * Packs the ids and the range bounds, both in seconds, into the arguments that onAttach
         * reads back under the same keys.
         */
        fun newInstance(brandId: String, merchantId: String?, checkStandId: String?, timeAfter: Long, timeBefore: Long): CheckBillActivity {
            val args = Bundle()
            args.putString(ARG_BRAND_ID, brandId)
            args.putString(ARG_MERCHANT_ID, merchantId)
            args.putString(ARG_CHECKSTAND_ID, checkStandId)
            args.putLong(ARG_TIME_AFTER, timeAfter)
            args.putLong(ARG_TIME_BEFORE, timeBefore)
            val fragment = CheckBillActivity()
            fragment.arguments = args
            return fragment
        }
    }
}
