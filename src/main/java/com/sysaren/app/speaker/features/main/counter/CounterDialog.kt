/*
 * Shows a title-less dialog on a transparent window with two buttons: cancel only dismisses, while
 * confirm calls the OnConfirmListener given to setListener and then dismisses.
 */
package com.sysaren.app.speaker.features.main.counter

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.sysaren.app.speaker.R

class CounterDialog : DialogFragment() {

    /**
     * Not saved in any Bundle, so a recreated instance starts with null until setListener runs
     * again.
     */
    private var listener: OnConfirmListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Done before inflation so the layout alone draws the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val view = inflater.inflate(R.layout.dialog_counter, container, false)

        val btnCancel: View = view.findViewById(R.id.btn_counter_cancel)
        btnCancel.setOnClickListener {
            dismiss()
        }

        val btnConfirm: View = view.findViewById(R.id.btn_counter_confirm)
        btnConfirm.setOnClickListener {
            // With no listener set the click is ignored and the dialog stays open.
            if (listener != null) {
                listener!!.onConfirm()
                dismiss()
            }
        }

        return view
    }

    fun setListener(listener: OnConfirmListener) {
        this.listener = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface OnConfirmListener {
        fun onConfirm()
    }
}
