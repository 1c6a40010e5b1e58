/*
 * Shows a dialog with no title and a transparent window background, offering cancel and confirm
 * buttons. Cancel only dismisses it. Confirm calls the ConfirmListener passed to setListener and
 * then dismisses, so setListener must run before the confirm button can be tapped.
 */
package com.sysaren.app.speaker.features.main.transactions

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.sysaren.app.speaker.R

class ConfirmDialogFragment : DialogFragment() {

    private var listener: ConfirmListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Requested before the content view is returned, because a window feature has to be set
        // before the dialog's content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }
        val view = inflater.inflate(R.layout.fragment_dialog_confirm, container, false)
        view.findViewById<View>(R.id.cancel_bt).setOnClickListener {
            dismiss()
        }

        view.findViewById<View>(R.id.confirm_bt).setOnClickListener {
            // The listener's callback runs before dismiss, while the dialog is still showing.
            listener!!.onConfirm()
            dismiss()
        }
        return view
    }

    fun setListener(listener: ConfirmListener) {
        this.listener = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface ConfirmListener {
        fun onConfirm()
    }
}
