/*
 * Binds a sectioned menu list of header rows and item rows. A row whose holder layoutPosition
 * equals selectedPosition is drawn with blue text on a light blue background, and every other row
 * is drawn on white. Headers that are not selected get orange text when their merchant has the
 * role merchant_cashier and a non-empty checkstands list, and black text otherwise. Item rows also
 * show a selected or not-selected icon. Changing selectedPosition repaints nothing by itself; a
 * row shows the new value only when it is bound again.
 */
package com.sysaren.app.speaker.features.main.transactions

import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.bean.MenuSection

class MenuAdapter : BaseSectionQuickAdapter<MenuSection, BaseViewHolder> {

    /**
     * Compared with each holder's layoutPosition, so it counts header rows as well as item rows.
     * The default 0 highlights the first row.
     */
    var selectedPosition = 0

    constructor(layoutResId: Int, sectionHeadResId: Int, data: List<MenuSection>) : super(layoutResId, sectionHeadResId, data)

    override fun convertHead(helper: BaseViewHolder, item: MenuSection) {
        helper.setText(R.id.tv_menu_head, item.header)
        if (helper.layoutPosition == selectedPosition) {
            setHeaderTextColor(helper, R.color.opacity_blue)
            helper.setBackgroundColor(R.id.ll_menu_head, ContextCompat.getColor(ManagerApplication.appContext, R.color.opacity_blue2))
        } else {
            // Cashiers that have checkstands get a highlighted header
            if (item.merchant.role == "merchant_cashier" && item.merchant.checkstands != null) {
                val checkstands = item.merchant.checkstands
                // The null check happened above, but an empty list still falls back to black, so a
                // cashier with zero checkstands gets no orange header.
                if (!checkstands!!.isEmpty()) {
                    setHeaderTextColor(helper, R.color.orange)
                } else {
                    setHeaderTextColor(helper)
                }
            } else {
                setHeaderTextColor(helper)
            }
            // The background is reset to white for every unselected header, so a recycled holder
            // never keeps the selected colour.
            helper.setBackgroundColor(R.id.ll_menu_head, ContextCompat.getColor(ManagerApplication.appContext, R.color.white))
        }
    }

    override fun convert(helper: BaseViewHolder, item: MenuSection) {
        val data = item.t
        // A row with an empty name shows no name but is bound like the others, so a recycled
        // holder keeps nothing of its earlier row.
        helper.setText(R.id.tv_menu_shop_name, if (TextUtils.isEmpty(data.name)) "" else data.name)
        // One selectedPosition test drives the text colour, the background and the icon, so all
        // three switch together for a row.
        helper.setTextColor(R.id.tv_menu_shop_name, ContextCompat.getColor(ManagerApplication.appContext, if (helper.layoutPosition == selectedPosition) R.color.opacity_blue else R.color.black))
        helper.setBackgroundColor(R.id.ll_menu_head, ContextCompat.getColor(ManagerApplication.appContext, if (helper.layoutPosition == selectedPosition) R.color.opacity_blue2 else R.color.white))
        helper.setImageResource(R.id.iv_select, if (helper.layoutPosition == selectedPosition) R.drawable.icon_select else R.drawable.icon_not_select)
    }

    /**
     * The default black is the colour used by every unselected header that is not highlighted
     * orange.
     */
    private fun setHeaderTextColor(holder: BaseViewHolder, colorRes: Int = R.color.black) {
        holder.setTextColor(R.id.tv_menu_head, ContextCompat.getColor(ManagerApplication.appContext, colorRes))
    }
}
