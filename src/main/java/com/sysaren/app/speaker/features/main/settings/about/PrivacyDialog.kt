/*
 * Shows a privacy consent dialog that does not close on an outside touch. Two clickable spans in
 * the policy text forward taps to PrivacyDialogListener. Disagree reports onCancel and dismisses,
 * and agree reports onAgree and dismisses. Unlike the other dialogs, it extends the framework
 * android.app.DialogFragment rather than the support one.
 */
package com.sysaren.app.speaker.features.main.settings.about

import android.app.DialogFragment
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.sysaren.app.speaker.R

class PrivacyDialog : DialogFragment() {

    /**
     * While null, span taps are ignored, disagree only dismisses and agree leaves the dialog open.
     */
    private var listener: PrivacyDialogListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //这就是处理的语句，点击外部，对话框不消失，也不作动作呀
        dialog!!.setCanceledOnTouchOutside(false)

        // Relies on dialog being non-null; the !! throws otherwise.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog!!.window != null) {
            dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }

        val view = inflater.inflate(R.layout.dialog_privacy, container, false)

        setupPrivacyText(view)
        val btnDisagree: TextView = view.findViewById(R.id.btn_disagree)
        btnDisagree.setOnClickListener {
            listener?.onCancel()
            dismiss()
        }

        val btnAgree: TextView = view.findViewById(R.id.btn_agree)
        btnAgree.setOnClickListener {
            if (listener != null) {
                listener!!.onAgree()
                dismiss()
            }
        }

        return view
    }

    private fun setupPrivacyText(view: View) {
        val ssb = SpannableStringBuilder()
        ssb.append(view.context.resources.getString(R.string.dialog_privacy_policy))

        val userAgreementClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                listener?.onUserAgreementClick()
            }

            // Draws the linked words in the primary text color on a white background with no
            // underline, replacing the default link look.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.text_light_bg_primary)
                ds.isUnderlineText = false
                ds.bgColor = resources.getColor(com.just.agentweb.R.color.white)
            }
        }
        // Offsets are fixed character positions in the string resource, with the end excluded:
        // this span covers indexes 4 to 9 and the next one 11 to 16. Any edit or translation of
        // the text must keep those words in place, and text shorter than 17 characters makes
        // setSpan throw.
        ssb.setSpan(userAgreementClickableSpan, 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacyPolicyClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                listener?.onPrivacyPolicyClick()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.text_light_bg_primary)
                ds.isUnderlineText = false
                ds.bgColor = resources.getColor(com.just.agentweb.R.color.white)
            }
        }
        ssb.setSpan(privacyPolicyClickableSpan, 11, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacyPolicyText: TextView = view.findViewById(R.id.privacyPolicyText)
        // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpans.
        privacyPolicyText.movementMethod = LinkMovementMethod.getInstance()
        privacyPolicyText.text = ssb
    }

    fun setListener(listener: PrivacyDialogListener) {
        this.listener = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface PrivacyDialogListener {
        fun onUserAgreementClick()
        fun onPrivacyPolicyClick()
        fun onAgree()
        fun onCancel()
    }
}
