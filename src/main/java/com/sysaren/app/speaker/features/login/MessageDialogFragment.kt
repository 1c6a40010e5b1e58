/*
 * A dialog that shows one message line on a transparent, title-less window. newInstance puts the
 * text into the arguments bundle, onCreate copies it into the message field, and onCreateView
 * writes that field into the inflated TextView.
 */
package com.sysaren.app.speaker.features.login

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.sysaren.app.speaker.R

/**
 * 弹框
 */
class MessageDialogFragment : DialogFragment() {

    companion object Factory {
        fun newInstance(message: String?): MessageDialogFragment {
            val fragment = MessageDialogFragment()
            val args = Bundle()
            // "title" is stored as null and is never read back by this class.
            args.putString("title", null)
            // Only null is replaced by the fixed default text; an empty string is kept as given.
            if (null == message) {
                args.putString("message", "努力加载中...")
            } else {
                args.putString("message", message)
            }

            fragment.arguments = args

            return fragment
        }
    }

    private var message: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            message = args.getString("message")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This runs before the inflate, so the no-title request comes before any content is set on
        // the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }
        val view = inflater.inflate(R.layout.dialog_fragment_message, container, false)
        val messageText = view.findViewById<TextView>(R.id.message)
        // An empty message leaves whatever text the layout already defines.
        if (!TextUtils.isEmpty(message)) {
            messageText.text = message
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
