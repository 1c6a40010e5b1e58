/*
 * Shows the about screen: it binds the toolbar and version label, opens web pages for the service
 * agreement and privacy policy, and opens the dialer for the support number. Ten quick taps on the
 * version row flip the Retrofit BaseUrl domain between two gateways. Views and click handlers are
 * wired through ButterKnife in initViews, which must run before the lateinit views are read.
 */
package com.sysaren.app.speaker.features.main.settings.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.base.ToolbarFragment
import com.sysaren.app.speaker.notification.ToastUtil
import com.sysaren.app.speaker.features.main.settings.ThrottleClickListener
import com.sysaren.app.speaker.features.shared.webview.WebViewFragment
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import me.jessyan.retrofiturlmanager.RetrofitUrlManager

class AboutFragment : ToolbarFragment() {
    @BindView(android.support.v4.R.id.title)
    lateinit var mTitleTv: TextView

    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar

    @OnClick(R.id.tv_support_phone)
    fun callPhone(view: View) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        val intent = Intent(Intent.ACTION_DIAL)
        val data = Uri.parse("" + view.context.resources.getString(R.string.about_support_phone_num))
        intent.data = data
        startActivity(intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_about, container, false)

        initViews(view)
        return view
    }

    @OnClick(R.id.btn_service_agreement, R.id.btn_privacy_policy)
    fun showPdfDialog(view: View) {
        // Each button maps to its own page and title string; an unknown id yields null and nothing
        // is started.
        val fragment: WebViewFragment? = when (view.id) {
            R.id.btn_privacy_policy -> {
                val textString = String.format("", resources.getString(R.string.about_privacy_policy_text))
                WebViewFragment.factory.newInstance("http://static.paysite.example/html/privacy_policy_v1.0.0.html", textString, true)
            }
            R.id.btn_service_agreement -> {
                val textString = String.format("", resources.getString(R.string.about_service_agreement_text))
                WebViewFragment.factory.newInstance("http://static.paysite.example/html/service_agreement_v1.0.0.html", textString, true)
            }
            else -> null
        }
        fragment?.let {
            startFragment(it)
        }
    }

    private fun initViews(view: View) {
        // Binding comes first: reading mTitleTv or mToolbar before it throws an
        // uninitialized-property error, and it also attaches the @OnClick handlers.
        unbinder = ButterKnife.bind(this, view)
        mTitleTv.text = ""
        setupToolbar(mToolbar)

        val versionNumberTv: TextView = view.findViewById(R.id.versionNumber)
        val gameAppVersion = String.format("", AppUtils.getAppVersionName().toString())
        versionNumberTv.text = gameAppVersion

        // 连续点击十次在正式与测试网关之间切换
        view.findViewById<RelativeLayout>(R.id.rl_app_version).setOnClickListener(object : ThrottleClickListener(10) {
            // Reached only on the tenth tap in a run, each tap within 666 ms of the last (the
            // ThrottleClickListener default).
            override fun onSingleClick(v: View) {
                LogUtils.a("AboutFragment", "关于点击十次被触发")
                // The current BaseUrl is compared to the first gateway, ignoring case. A match
                // switches to the other gateway and the error color. Any other value goes back to
                // the first gateway in green, so repeated runs alternate.
                if(RetrofitUrlManager.getInstance().fetchDomain("BaseUrl").url().toString().equals("https://gateway.paysite.example/", true)){
                    RetrofitUrlManager.getInstance().putDomain("BaseUrl", "https://gateway-staging.paysite.example/")
                    versionNumberTv.setTextColor(ContextCompat.getColor(hostActivity, R.color.text_light_bg_error))
                }else{
                    RetrofitUrlManager.getInstance().putDomain("BaseUrl", "https://gateway.paysite.example/")
                    versionNumberTv.setTextColor(ContextCompat.getColor(hostActivity, R.color.text_light_bg_green))
                }
                // Toasts the URL now registered, read back from RetrofitUrlManager rather than
                // taken from the value just put.
                ToastUtil.ErrorToaster.show(""+RetrofitUrlManager.getInstance().fetchDomain("BaseUrl").url().toString())

            }

            override fun onMultiClick(v: View, count: Int) {
            }

        })

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
