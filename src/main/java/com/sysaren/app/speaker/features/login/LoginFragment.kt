/*
 * Drives the login screen: whenever an access token exists, it shows a loading dialog and chains
 * background coroutines that fetch the user, then the merchant data, then optionally register the
 * device, before opening MainActivity and finishing the host activity. Each step starts the next
 * only after its await succeeds. A failure dismisses the dialog and shows a toast on the main
 * thread. The user field carries the profile from getUserInfo into getMerchantInfo, and
 * loadingDialog is shared by every step and by back handling. A privacy dialog appears until the
 * user agrees.
 */
package com.sysaren.app.speaker.features.login

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.base.UnbindingFragment
import com.sysaren.app.speaker.bean.Device
import com.sysaren.app.speaker.bean.User
import com.sysaren.app.speaker.features.main.MainActivity
import com.sysaren.app.speaker.features.main.settings.about.PrivacyDialog
import com.sysaren.app.speaker.features.shared.webview.WebViewActivity
import com.sysaren.app.speaker.login.QRCodeLoginFragment
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.notification.ToastUtil
import com.sysaren.app.speaker.storage.AgreementStore
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.system.exitProcess

class LoginFragment : UnbindingFragment(), PrivacyDialog.PrivacyDialogListener {

    @BindView(R.id.tv_scan_login)
    lateinit var mScanLoginBtn: TextView
    @BindView(R.id.tv_phone_login)
    lateinit var mPhoneLoginBtn: TextView
    @BindView(R.id.btn_wechat_login)
    lateinit var mWechatLoginBtn: Button

    private var wxApi: IWXAPI? = null
    private var loadingDialog: MessageDialogFragment? = null
    /**
     * Starts as an empty User, but getUserInfo replaces it with the server result, which
     * getMerchantInfo then extends with merchant data.
     */
    private var user: User? = User()
    private val privacyStore = AgreementStore()
    private val appContext = ManagerApplication.appContext

    /**
     * Builds a WeChat auth request and hands it to the API object registered in initWxApi. wxApi
     * must already be set, which onCreateView does, or the non-null assertion throws.
     */
    private fun sendWechatAuth() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_demo_test"
        wxApi!!.sendReq(req)
    }

    /**
     * 展示隐私协议
     */
    private fun showPrivacyPolicy() {
        Log.d("LoginFragment", "shared:${privacyStore.getReadAgreement(appContext)}")
        // Returns early only when the stored flag is true; a null or false flag both fall through
        // and show the dialog.
        if (privacyStore.getReadAgreement(appContext) == true) return
        val privacyDialog = PrivacyDialog()
        privacyDialog.setListener(this)
        privacyDialog.show(hostActivity.fragmentManager, "PrivacyPolicyDialog")
    }

    /**
     * 获取个人信息
     */
    private fun getUserInfo() {
        loadingDialog = MessageDialogFragment.newInstance("登录中，请稍后......")
        val fragmentTransaction = hostActivity.supportFragmentManager.beginTransaction()
        // Committing while allowing state loss lets the dialog be added even after the activity's
        // state was saved.
        fragmentTransaction.add(loadingDialog!!, LoginFragment::class.java.simpleName)
        fragmentTransaction.commitAllowingStateLoss()
        // Runs on the Default dispatcher; the toast switches to Main because it touches the UI.
        GlobalScope.launch(Dispatchers.Default) {
            try {
                user = ApiClient.parseUserInfoAsync().await()
                // getMerchantInfo launches its own coroutine, so this catch covers only the user
                // fetch and not merchant errors.
                getMerchantInfo()
            } catch (exception: Exception) {
                loadingDialog?.dismissAllowingStateLoss()
                withContext(Dispatchers.Main) {
                    ToastUtil.show(getString(R.string.request_user_info_failed) + "" + exception.message)
                }
            }
        }
    }

    private fun getMerchantInfo() = GlobalScope.launch(Dispatchers.Default) {
        try {
            val response = ApiClient.merchantAsync().await()
            // A null user ends the chain here without a toast.
            if (user == null) return@launch
            // Only a non-empty merchant list counts as success; a null or empty list falls through
            // to the merchant_null toast below.
            if (response.data != null && response.data!!.isNotEmpty()) {
                user!!.data = response.data
                UserAccount.getInstance().setUser(user!!)
                // A user who is not on a first open and already has an identifier goes straight to
                // the main screen; otherwise an identifier is generated first and the device is
                // registered.
                if (!UserAccount.getInstance().isFirstOpen
                    && !TextUtils.isEmpty(UserAccount.getInstance().identifier)
                ) {
                    loadingDialog!!.dismissAllowingStateLoss()
                    MainActivity.start(hostActivity)
                    hostActivity.finish()
                } else {
                    UserAccount.getInstance().generateIdentifier()
                    registerDevice()
                }
                // Skips the failure toast below once either branch has run.
                return@launch
            }
            loadingDialog?.dismissAllowingStateLoss()
            withContext(Dispatchers.Main) {
                ToastUtil.show(resources.getString(R.string.merchant_null))
            }
        } catch (exception: Exception) {
            loadingDialog?.dismissAllowingStateLoss()
            withContext(Dispatchers.Main) {
                ToastUtil.show(getString(R.string.request_merchant_info_failed))
            }
        }
    }

    /**
     * Sends the identifier created by generateIdentifier in getMerchantInfo, so this call must
     * come after that one.
     */
    private fun registerDevice() = GlobalScope.launch(Dispatchers.Default) {
        try {
            ApiClient.registerDeviceAsync(Device(UserAccount.getInstance().identifier)).await()
            loadingDialog!!.dismissAllowingStateLoss()
            MainActivity.start(hostActivity)
            hostActivity.finish()
        } catch (exception: Exception) {
            loadingDialog?.dismissAllowingStateLoss()
            withContext(Dispatchers.Main) {
                ToastUtil.show(getString(R.string.device_register_failed))
            }
        }
    }

    /* 注册微信接口*/
    private fun initWxApi() {
        wxApi = WXAPIFactory.createWXAPI(hostActivity, "", true)
        wxApi!!.registerApp("")
    }

    override fun onUserAgreementClick() {
        openWebView("http://static.example/html/service_agreement_v1.0.0.html", "")
    }

    override fun onPrivacyPolicyClick() {
        openWebView("http://static.example/html/privacy_policy_v1.0.0.html", "")
    }

    override fun onAgree() {
        privacyStore.setReadAgreement(true, appContext)
    }

    override fun onCancel() {
        // Declining the agreement ends the whole process with status 0, not just this screen.
        exitProcess(0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val root = inflater.inflate(R.layout.fragment_login, container, false)

        // The unbinder is handed to UnbindingFragment, which keeps it for the base class.
        setUnbinder(ButterKnife.bind(this, root))

        // The WeChat API must be registered before the WeChat button can call sendWechatAuth.
        initWxApi()

        showPrivacyPolicy()

        return root
    }

    /**
     * When the fragment is shown again, a non-empty token restarts the full fetch chain, creating
     * a new loading dialog each time.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            if (!TextUtils.isEmpty(UserAccount.getInstance().accessToken)) {
                getUserInfo()
            }
        }
    }

    /**
     * Same check as onHiddenChanged, so each resume with a non-empty token also restarts the
     * chain; a null or empty token leaves the screen idle.
     */
    override fun onResume() {
        super.onResume()
        if (!TextUtils.isEmpty(UserAccount.getInstance().accessToken)) {
            getUserInfo()
        }
    }

    @OnClick(R.id.tv_scan_login, R.id.tv_phone_login, R.id.btn_wechat_login)
    fun onViewClicked(view: View) {
        when (view.id) {
            R.id.tv_scan_login -> startFragment(QRCodeLoginFragment.newInstance())
            R.id.tv_phone_login -> startFragment(PhoneLoginFragment.newInstance())
            R.id.btn_wechat_login -> sendWechatAuth()
        }
    }

    private fun openWebView(url: String, title: String) {
        startActivity(WebViewActivity.createIntent(hostActivity.applicationContext, url, title))
    }

    override fun onBackPressedSupport(): Boolean {
        // While the loading dialog is visible, back only dismisses it and reports the press as
        // consumed. The launched requests keep running.
        if (loadingDialog != null && loadingDialog!!.isVisible) {
            loadingDialog!!.dismissAllowingStateLoss()
            return true
        }
        return super.onBackPressedSupport()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        /**
         * Attaches an empty argument bundle, so the fragment needs no parameters.
         */
        fun newInstance(): LoginFragment {
            val fragment = LoginFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

}
