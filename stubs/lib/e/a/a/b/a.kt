// Stand-in for the single-choice option picker `e.a.a.b.a` (used for the print count): an AlertDialog with a
// single-choice list of the given items, "取消"/"确定" buttons, and the picked index and item handed to the
// listener on confirm. The setters style the dialog and its rows.
package e.a.a.b

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * The setters only store options, and f() builds and shows a new dialog from them, so a setter
 * called after f() does not change a dialog that is already showing. If the item passed to
 * a(String?) is not among the items, no row starts checked, and confirming without tapping a row
 * calls no listener. The button colours are applied after show() because AlertDialog only returns
 * its buttons once it is shown.
 */
class a(private val activity: Activity, private val items: Array<String>) {

    interface a_2 {
        fun b(index: Int, item: String)
    }

    private var dimAmount = 0.5f
    private var width = ViewGroup.LayoutParams.MATCH_PARENT
    private var itemHeightDp = 48
    private var selectedIndex = -1
    private var canceledOnTouchOutside = true
    private var cancelable = true
    private var gravity = Gravity.BOTTOM
    private var selectedTextColor: Int? = null
    private var textColor: Int? = null
    private var dividerColor: Int? = null
    private var submitTextColor: Int? = null
    private var cancelTextColor: Int? = null
    private var listener: a_2? = null

    /** Dim of the window behind the dialog (0..1). */
    fun a(dimAmount: Float) { this.dimAmount = dimAmount }

    /** Dialog width in px (-1: match parent) and row height in dp. */
    fun b(width: Int, itemHeightDp: Int) {
        this.width = width
        this.itemHeightDp = itemHeightDp
    }

    /** The item checked first. */
    fun a(item: String?) { selectedIndex = items.indexOf(item) }

    fun b(canceledOnTouchOutside: Boolean) { this.canceledOnTouchOutside = canceledOnTouchOutside }

    fun a(cancelable: Boolean) { this.cancelable = cancelable }

    /** Where the dialog sits in the window. */
    fun f(gravity: Int) { this.gravity = gravity }

    fun d(selectedTextColor: Int) { this.selectedTextColor = selectedTextColor }

    fun e(textColor: Int) { this.textColor = textColor }

    fun a(dividerColor: Int) { this.dividerColor = dividerColor }

    fun c(cancelTextColor: Int) { this.cancelTextColor = cancelTextColor }

    fun b(submitTextColor: Int) { this.submitTextColor = submitTextColor }

    fun a(listener: a_2?) { this.listener = listener }

    /** Shows the picker. */
    fun f() {
        val itemHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, itemHeightDp.toFloat(), activity.resources.displayMetrics).toInt()
        val adapter = object : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.minHeight = itemHeight
                (if (position == selectedIndex) selectedTextColor else textColor)?.let { view.setTextColor(it) }
                return view
            }
        }
        val dialog = AlertDialog.Builder(activity)
            .setSingleChoiceItems(adapter, selectedIndex) { _, which ->
                selectedIndex = which
                adapter.notifyDataSetChanged()
            }
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                if (selectedIndex in items.indices) listener?.b(selectedIndex, items[selectedIndex])
            }
            .setCancelable(cancelable)
            .create()
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
        dividerColor?.let { color ->
            dialog.listView.divider = ColorDrawable(color)
            dialog.listView.dividerHeight = 1
        }
        dialog.show()
        submitTextColor?.let { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(it) }
        cancelTextColor?.let { dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(it) }
        dialog.window?.let { window ->
            window.setGravity(gravity)
            window.setDimAmount(dimAmount)
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
