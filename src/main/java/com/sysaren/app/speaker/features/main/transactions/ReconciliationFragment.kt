/*
 * Lets the user pick a start and end time, then hands the chosen range back to the fragment that
 * opened it. newInstance stores both times in the arguments, and onCreate reads them back.
 * onCreateView then binds the views and builds a TimeRangePicker seeded with those times. On
 * query, the picker builds the range; if it is not marked invalid, the range is returned with
 * RESULT_OK under the same two keys before popping to the root.
 */
package com.sysaren.app.speaker.features.main.transactions

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.base.ToolbarFragment

class ReconciliationFragment : ToolbarFragment() {

    @BindView(R.id.btn_query)
    lateinit var mBtnQuery: Button

    @BindView(R.id.toolBar)
    lateinit var mToolbar: Toolbar

    private lateinit var mTimePicker: TimeRangePicker

    /**
     * Both are set only from the arguments in onCreate, and initViews reads them with !!. The
     * fragment therefore needs both keys present, as newInstance provides.
     */
    private var startTime: String? = null
    private var endTime: String? = null

    private fun initViews(view: View) {
        mToolbar.title = "对账"
        setupToolbar(mToolbar)
        val startFrameLayout = view.findViewById<FrameLayout>(R.id.start_time)
        val endFrameLayout = view.findViewById<FrameLayout>(R.id.end_time)
        mTimePicker = TimeRangePicker(startTime!!, endTime!!)
        mTimePicker.initPickers(startFrameLayout, endFrameLayout)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            startTime = bundle.getString("key_start_time")
            endTime = bundle.getString("key_end_time")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_reconciliation, container, false)
        // Binding must come before initViews, which uses the bound mToolbar.
        unbinder = ButterKnife.bind(this, view)
        initViews(view)
        return view
    }

    @OnClick(R.id.btn_query)
    fun onViewClicked() {
        val map = mTimePicker.buildTimeRangeParams()
        // Only an explicit false stops here; a map without an isEffective entry compares unequal
        // to false and goes on.
        if (map["isEffective"] == false) return
        val bundle = Bundle()
        Log.i(TAG, "bundle.putString")
        bundle.putString("key_start_time", map["startTime"] as String)
        bundle.putString("key_end_time", map["endTime"] as String)
        // The result uses the same keys as the arguments, so the caller reads the returned range
        // the same way it passed the range in.
        setFragmentResult(Activity.RESULT_OK, bundle)
        popToRoot()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        private val TAG = ReconciliationFragment::class.java.simpleName

        fun newInstance(startTime: String, endTime: String): ReconciliationFragment {
            val bundle = Bundle()
            val fragment = ReconciliationFragment()
            bundle.putString("key_start_time", startTime)
            bundle.putString("key_end_time", endTime)
            fragment.arguments = bundle
            return fragment
        }
    }
}
