/*
 * Builds a payment-type filter menu from one inflated layout in which each row holds a checkbox
 * and a check-mark image. FilterViewMap pairs each row's view id with a trade type and a title
 * string. The init block wires every row, and the getters later read checkbox state back by
 * looking the rows up again. Confirm and reset clicks go to the caller's FilterViewListener, and
 * reset clears every box first.
 */
package com.sysaren.app.speaker.features.shared.views

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton

import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.bean.FilterViewBean

class FilterView(private val listener: FilterViewListener) : View.OnClickListener {

    private val view: View
    /**
     * Holds the view_more row's checkbox; init always assigns it because FilterViewMap always
     * contains view_more, so the getter's non-null assertion holds after construction.
     */
    private var checkBox: CheckBox? = null
    private val context = ManagerApplication.appContext

    private val filterItems = FilterViewMap()

    init {
        view = LayoutInflater.from(context).inflate(R.layout.menu_filter_view, null)
        view.findViewById<View>(R.id.filter_confirm).setOnClickListener(this)
        view.findViewById<View>(R.id.filter_reset).setOnClickListener(this)

        //遍历设置
        for ((viewId, filterViewBean) in filterItems) {
            val v = view.findViewById<View>(viewId)
            val itemCheckBox = v.findViewById<CheckBox>(R.id.checkbox)
            // A title whose string resource is empty leaves the checkbox text from the layout as
            // it is.
            if (!TextUtils.isEmpty(context.resources.getString(filterViewBean.title))) {
                itemCheckBox.setText(filterViewBean.title)
            }
            itemCheckBox.setOnCheckedChangeListener(CheckedChangeListener(v))

            if (viewId == R.id.view_more) {
                checkBox = itemCheckBox
            }
        }
    }

    fun uncheckAll() {
        for ((key) in filterItems) {
            val v = view.findViewById<View>(key)
            val itemCheckBox = v.findViewById<CheckBox>(R.id.checkbox)
            // Unchecking a box that was checked fires its CheckedChangeListener, so the row's
            // check-mark image is hidden as well.
            itemCheckBox.isChecked = false
        }
    }

    fun getView(): View {
        return view
    }

    val isCheckBoxChecked: Boolean get() {
        return checkBox!!.isChecked
    }

    /**
     * Order follows HashMap iteration, not layout order. The view_more row has a null trade type,
     * so it is never included; with WeChat, cash and more checked, the result holds only "weixin"
     * and "deposit".
     */
    val selectedTradeTypes: Array<String> get() {
        val tradeTypes = ArrayList<String>()
        for ((key, filterBean) in filterItems) {

            val v = view.findViewById<View>(key)
            val itemCheckBox = v.findViewById<CheckBox>(R.id.checkbox)
            if (itemCheckBox.isChecked && !TextUtils.isEmpty(filterBean.tradeType)) {
                tradeTypes.add(filterBean.tradeType!!)
            }
        }
        return tradeTypes.toTypedArray()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.filter_confirm -> {
                listener.onConfirm()
            }
            R.id.filter_reset -> {
                // Boxes are cleared before onReset, so the listener already sees an empty
                // selection.
                uncheckAll()
                listener.onReset()
            }
        }
    }

    /**
     * Shows the row's img_checked image while its checkbox is checked and removes it from layout
     * otherwise.
     */
    private class CheckedChangeListener(private val view: View) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
            val imageChecked = view.findViewById<View>(R.id.img_checked)
            imageChecked.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
    }

    // 作为回调接口定义在FilterView类里
    interface FilterViewListener {
        fun onReset()
        fun onConfirm()
    }

    private class FilterViewMap : HashMap<Int, FilterViewBean>() {
        init {
            put(R.id.view_wechatpay, FilterViewBean("weixin", R.string.facepay_wx))
            put(R.id.view_alipay, FilterViewBean("alipay", R.string.facepay_zfb))
            put(R.id.view_unionpay, FilterViewBean("unionpay", R.string.facepay_yl))
            put(R.id.view_cashpay, FilterViewBean("deposit", R.string.facepay_cash))
            put(R.id.view_jdpay, FilterViewBean("jdpay", R.string.facepay_jd))
            put(R.id.view_more, FilterViewBean(null, R.string.facepay_more))
        }
    }

    companion object {

        private val TAG = FilterView::class.java.simpleName
    }
}
