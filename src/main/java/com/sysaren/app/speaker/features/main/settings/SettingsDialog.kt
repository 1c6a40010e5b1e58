/*
 * Settings version of the cancel/confirm dialog: a title-less, transparent window whose confirm
 * button runs SettingsDialogListener.onConfirm and then dismisses, while cancel only dismisses.
 */
package com.sysaren.app.speaker.features.main.settings

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.sysaren.app.speaker.R

class SettingsDialog : DialogFragment() {

    /**
     * Held only in memory; setListener has to run before confirm can do anything.
     */
    private var listener: SettingsDialogListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Requires a dialog: the !! throws a NullPointerException if this fragment is used without
        // one.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog!!.window != null) {
            dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }

        val view = inflater.inflate(R.layout.dialog_settings, container, false)

        val btnCancel: View = view.findViewById(R.id.btn_cancel)
        btnCancel.setOnClickListener {
            dismiss()
        }

        val btnConfirm: View = view.findViewById(R.id.btn_confirm)
        btnConfirm.setOnClickListener {
            // Without a listener nothing happens and the dialog stays open; with one, the callback
            // runs before dismiss.
            if (listener != null) {
                listener!!.onConfirm()
                dismiss()
            }
        }

        return view
    }

    fun setListener(listener: SettingsDialogListener) {
        this.listener = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface SettingsDialogListener {
        fun onConfirm()
    }
}
