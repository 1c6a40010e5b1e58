/*
 * Shows the settings screen: it binds its views with ButterKnife, fills the voice and print
 * switches and the print count from UserAccount, and loads the merchant brand in a main-thread
 * coroutine to show its name. Most row clicks open web pages through the parent MainFragment.
 * Logout goes through SettingsDialog, whose confirmation unregisters push ids and returns to the
 * login screen. Update checks give UpdateManager the nested VersionRequester, which fetches the
 * version JSON, and VersionParser, which maps that JSON to UpdateInfo. The brand and logout
 * coroutines are kept as Jobs so onDestroyView can cancel them before the views are unbound.
 */
package com.sysaren.app.speaker.features.main.settings

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.bean.Brand
import com.sysaren.app.speaker.bean.Update
import com.sysaren.app.speaker.base.UnbindingFragment
import com.sysaren.app.speaker.event.SwitchVoiceOpen
import com.sysaren.app.speaker.event.ToggleEvent
import com.sysaren.app.speaker.notification.ToastUtil
import com.sysaren.app.speaker.network.NetWorkManager
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.features.login.LoginActivity
import com.sysaren.app.speaker.features.main.MainActivity
import com.sysaren.app.speaker.features.main.MainFragment
import com.sysaren.app.speaker.features.main.settings.about.AboutFragment
import com.sysaren.app.speaker.features.shared.webview.WebViewFragment
import com.sysaren.app.speaker.util.ActivityNavigator
import com.sysaren.app.speaker.util.EventTracker
import com.wang.avi.AVLoadingIndicatorView
import ezy.boost.update.ICheckAgent
import ezy.boost.update.IUpdateChecker
import ezy.boost.update.IUpdateParser
import ezy.boost.update.OnFailureListener
import ezy.boost.update.UpdateError
import ezy.boost.update.UpdateInfo
import ezy.boost.update.UpdateManager
import ezy.boost.update.UpdateUtil
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Acts as the listener for both switches and for the logout confirmation dialog, so those
 * callbacks arrive on this instance.
 */
class FourTabFragment : UnbindingFragment(), CompoundButton.OnCheckedChangeListener, SettingsDialog.SettingsDialogListener {

    @BindView(R.id.rl_brand_info)
    lateinit var mBrandInfo: RelativeLayout
    @BindView(R.id.rl_merchant_code)
    lateinit var mMerchantCodeRl: RelativeLayout
    @BindView(R.id.rl_send_email)
    lateinit var mSendEmailRl: RelativeLayout
    @BindView(R.id.rl_add_staff)
    lateinit var mAddStaffRl: RelativeLayout
    @BindView(R.id.rl_helper)
    lateinit var mHelperRl: RelativeLayout
    @BindView(R.id.rl_about)
    lateinit var mAboutLayout: RelativeLayout
    @BindView(R.id.rl_print)
    lateinit var mPrintLayout: RelativeLayout
    @BindView(R.id.tv_brand_name)
    lateinit var mBrandName: TextView
    @BindView(R.id.switch_voice)
    lateinit var mSwitchVoice: Switch
    @BindView(R.id.switch_print)
    lateinit var mSwitchPrint: Switch
    @BindView(R.id.tv_center_title)
    lateinit var mCenterTitle: TextView
    @BindView(R.id.print_number)
    lateinit var mPrintNumber: TextView
    @BindView(R.id.mLoadingView)
    lateinit var mLoadingView: AVLoadingIndicatorView
    @BindView(R.id.tv_log_out)
    lateinit var mLogout: TextView
    @BindView(R.id.tv_about_number)
    lateinit var mAboutNumber: TextView
    @BindView(R.id.tv_brand_number)
    lateinit var mBrandNumber: TextView
    @BindView(R.id.rl_quick_set)
    lateinit var mRlQuickSet: RelativeLayout

    /**
     * Cached result of the last successful brand load; null until one succeeds, and
     * openMerchantDetail must only run once it is set.
     */
    private var brand: Brand? = null
    /**
     * Handles to the running coroutines, kept so onDestroyView can cancel them; a later click
     * replaces the stored Job.
     */
    private var brandJob: Job? = null
    private var logoutJob: Job? = null

    private fun initViews() {
        mCenterTitle.setText(R.string.setting)
        val voiceOpen = UserAccount.instance.isVoiceOpen
        mSwitchVoice.isChecked = voiceOpen
        val isPrintSwitch = UserAccount.instance.isPrintSwitch
        mSwitchPrint.isChecked = isPrintSwitch
        // Listeners are attached only after the switches take their stored state, so setting the
        // initial state posts no events and writes nothing back.
        mSwitchVoice.setOnCheckedChangeListener(this)
        mSwitchPrint.setOnCheckedChangeListener(this)
        var printNumber = UserAccount.instance.printNumber
        // A stored count of "0" skips the format call; any other count goes through String.format.
        printNumber = if (printNumber == "0") "" else String.format("", printNumber)
        mPrintNumber.text = printNumber
        mAboutNumber.text = String.format("", com.blankj.utilcode.util.AppUtils.getAppVersionName().toString())
    }

    /**
     * The dialog calls back into onConfirm on this fragment, which is where the logout actually
     * starts.
     */
    private fun showLogoutDialog() {
        val dialog = SettingsDialog()
        dialog.setListener(this@FourTabFragment)
        dialog.show(hostActivity.supportFragmentManager, "dialogFragment")
    }

    override fun onConfirm() {
        // The Job is stored so leaving the view cancels the unregister requests before they touch
        // the unbound loading view.
        logoutJob = unRegisterDevice()
    }


    /**
     * Needs brand to be non-null; the click handler checks it first, and loadData assigns it
     * before calling here.
     */
    private fun openMerchantDetail() {
        val detailUrl = String.format(
            "https://business.merchanthub.example/b/v1/merchant/list/detail/%s",
            brand!!.data?.id
        )
        val title = brand!!.data?.name ?: ""
        // The cast allows only a MainFragment or null; with no parent fragment, nothing is opened.
        val parentFragment = parentFragment as MainFragment?
        parentFragment?.startTabFragment(WebViewFragment.newInstance(detailUrl, title, true))
    }


    /**
     * Unregisters the device's push ids, then clears the account and returns to the login screen.
     */
    private fun unRegisterDevice(): Job {
        // Runs on the main thread so the loading view and navigation can be touched directly; only
        // the network calls move to IO.
        return GlobalScope.launch(Dispatchers.Main) {
            loadingView.visibility = View.VISIBLE
            try {
                // The requests read identifiers from UserAccount, so the account can only be
                // cleared after this block returns.
                withContext(Dispatchers.IO) {
                    if (!"".equals(com.blankj.utilcode.util.DeviceUtils.getManufacturer(), ignoreCase = true)) {
                        ApiClient.unRegisterDeviceAsync(UserAccount.instance.identifier).await()
                    } else {
                        // This branch unregisters both the identifier and the hwPushDeviceId, one
                        // after the other; a failure in either skips to the error handler.
                        ApiClient.unRegisterDeviceAsync(UserAccount.instance.identifier).await()
                        ApiClient.unRegisterDeviceAsync(UserAccount.instance.hwPushDeviceId).await()

                    }
                }
                loadingView.visibility = View.GONE
                EventTracker.track("logout_success")
                val activity = activity
                // The socket service is stopped only when the host is a MainActivity; any other
                // host skips this step.
                if (activity is MainActivity) {
                    activity
                            .stopSocketService()
                }
                // The account is cleared before the login screen starts, and the host activity
                // then finishes so back navigation cannot return to settings.
                UserAccount.instance.clear()
                LoginActivity.start(hostActivity)
                hostActivity.finish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                print("" + e)
                // On any other failure the account is kept and the user stays on this screen with
                // a toast.
                loadingView.visibility = View.GONE
                ToastUtil.show("")
            }
        }


    }

    private fun checkUpdate() {
        // A new manager is built on each click; the URL can be overridden through the
        // speaker.version system property.
        val udManager = UpdateManager.create(hostActivity)
        udManager.setUrl(System.getProperty("speaker.version", "https://gateway.merchanthub.example/v1/version"))
        udManager.setChecker(VersionRequester.REQUESTER)
        udManager.setParser(VersionParser.PARSER)
        // Every UpdateError, whether an HTTP status or an IO error, shows the same string
        // resource.
        udManager.setOnFailureListener(object : OnFailureListener {
            override fun onFailure(err: UpdateError) {
                val versionUpdate = resources.getString(R.string.update_no_newer)
                ToastUtil.show(versionUpdate)
            }
        })
        udManager.check()
    }

    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // The voice choice is saved to UserAccount and broadcast; tracking fires only when voice
        // is turned off.
        if (compoundButton.id == R.id.switch_voice) {
            UserAccount.instance.isVoiceOpen = isChecked
            EventBus.getDefault().post(SwitchVoiceOpen(isChecked))
            if (!isChecked) {
                EventTracker.track("voice_close")
            }
        } else if (compoundButton.id == R.id.switch_print) {
            // The print switch only posts a ToggleEvent and tracks the change; nothing is written
            // to UserAccount here.
            if (isChecked) {
                EventBus.getDefault().post(ToggleEvent(true))
                EventTracker.track("print_switch_open")
            } else {
                EventBus.getDefault().post(ToggleEvent(false))
                EventTracker.track("print_switch_close")
            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_four_page, container, false)
        // Binding must come first, because initViews and loadData use the @BindView fields.
        setUnbinder(ButterKnife.bind(this, view))
        initViews()
        // The first load passes false, so a successful load only shows the brand name and does not
        // open the detail page.
        brandJob = loadData(false)
        return view
    }

    override fun onDestroyView() {
        // The brand and logout requests touch the views, which are unbound after this.
        brandJob?.cancel()
        logoutJob?.cancel()
        super.onDestroyView()
    }


    @OnClick(
        R.id.rl_brand_info,
        R.id.rl_merchant_code,
        R.id.rl_send_email,
        R.id.rl_add_staff,
        R.id.rl_helper, R.id.rl_quick_set,
        R.id.tv_check_update,
        R.id.tv_log_out,
        R.id.rl_print,
        R.id.rl_about
    )
    /**
     * Web entries need the parent MainFragment and do nothing without it; quick setup, logout,
     * update check and the print picker do not depend on it.
     */
    fun onViewClicked(view: View) {
        var url: String
        var title: String
        val parentFragment = parentFragment as MainFragment?
        when (view.id) {
            // If the brand is not loaded yet, the click retries the load with openDetail true, so
            // the detail page opens once the request succeeds.
            R.id.rl_brand_info -> if (brand != null) {
                openMerchantDetail()
            } else {
                brandJob = loadData(true)
            }
            R.id.rl_merchant_code -> if (parentFragment != null) {
                title = resources.getString(R.string.code)
                url = "https://business.merchanthub.example/b/merchant/qrcodeMerchantList"
                parentFragment.startTabFragment(WebViewFragment.newInstance(url, title, true))
            }
            R.id.rl_send_email -> if (parentFragment != null) {
                title = resources.getString(R.string.send_email)
                url = "https://business.merchanthub.example/b/merchant/editEmail"
                parentFragment.startTabFragment(WebViewFragment.newInstance(url, title, true))
            }
            R.id.rl_add_staff -> if (parentFragment != null) {
                title = resources.getString(R.string.add_staff)
                url = "https://business.merchanthub.example/b/cashiers/merchants"
                parentFragment.startTabFragment(WebViewFragment.newInstance(url, title, true))
            }
            R.id.rl_helper -> if (parentFragment != null) {
                title = resources.getString(R.string.helper)
                url = "https://business.merchanthub.example/b/faq"
                parentFragment.startTabFragment(WebViewFragment.newInstance(url, title, true))
            }
            R.id.rl_quick_set -> {
                // Same navigation as openQuickSetup, with a tracking event added.
                ActivityNavigator.navigate(hostActivity, "")
                EventTracker.track("quickly_set_up")
            }
            R.id.tv_log_out -> showLogoutDialog()
            R.id.rl_about -> parentFragment?.startFragment(AboutFragment())
            R.id.tv_check_update -> {
                checkUpdate()
                EventTracker.track("check_update")
            }
            R.id.rl_print -> {
                val printCount = e.a.a.b.a(hostActivity, arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8"))
                printCount.a(0.0f)
                printCount.b(-1, 40)
                printCount.a(UserAccount.instance.printNumber)
                printCount.b(true)
                printCount.f(Gravity.CENTER)
                printCount.d(ContextCompat.getColor(ManagerApplication.appContext, R.color.c_main))
                printCount.e(ContextCompat.getColor(ManagerApplication.appContext, R.color.C_27282C))
                printCount.a(ContextCompat.getColor(ManagerApplication.appContext, R.color.c99))
                printCount.c(ContextCompat.getColor(ManagerApplication.appContext, R.color.c99))
                printCount.b(ContextCompat.getColor(ManagerApplication.appContext, R.color.c99))
                printCount.a(true)
                printCount.a(object : e.a.a.b.a.a_2 {
                    override fun b(index: Int, item: String) {
                        // The chosen entry is saved as the print count and shown using the same
                        // "0" rule as initViews.
                        UserAccount.instance.printNumber = item
                        printNumberView.text =
                                if (item == "0") "" else String.format("", item)
                    }
                })
                printCount.f()
            }
        }
    }

    /**
     * Exposes the bound loading view; only valid between binding in onCreateView and unbinding
     * after onDestroyView.
     */
    val loadingView: AVLoadingIndicatorView
        get() = mLoadingView

    val printNumberView: TextView
        get() = mPrintNumber

    /**
     * Opens quick setup without the tracking event that the row click sends.
     */
    fun openQuickSetup() {
        ActivityNavigator.navigate(hostActivity, "")
    }

    private fun showBrandName(brand: Brand?) {
        // A missing brand, missing data or empty name leaves the previous text unchanged.
        if (brand == null || brand.data == null) {
            return
        }
        if (!TextUtils.isEmpty(brand.data!!.name)) {
            mBrandName.text = brand.data!!.name
        }
    }

    /**
     * Loads the brand on the main thread without blocking it while the request is out.
     */
    private fun loadData(openDetail: Boolean) = GlobalScope.launch(Dispatchers.Main) {
        // The inner launch is a child of the outer Job, so cancelling brandJob also cancels the
        // pending await.
        coroutineScope {
            launch {
                try {
                    val brand = ApiClient.brandAsync().await()
                    // A null response changes nothing and shows no toast; only an exception shows
                    // the error toast.
                    if (brand != null) {
                        // The cached brand is assigned before openMerchantDetail runs, which that
                        // method relies on.
                        this@FourTabFragment.brand = brand
                        this@FourTabFragment.showBrandName(brand)
                        if (openDetail) {
                            this@FourTabFragment.openMerchantDetail()
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancellation when the view is destroyed does not show the error
                    // toast.
                    throw e
                } catch (e: Exception) {
                    ToastUtil.show("")
                }
            }
        }
    }


    companion object {

        fun newInstance(
        ): FourTabFragment {

            // The fragment is given an empty Bundle; no arguments are passed in.
            val args = Bundle()
            val fragment = FourTabFragment()
            fragment.arguments = args
            return fragment
        }
    }


    /**
     * Called by UpdateManager to fetch the version JSON. It reports the result only through
     * ICheckAgent, either as the body or as an error.
     */
    private class VersionRequester private constructor() : IUpdateChecker {

        override fun check(requester: ICheckAgent, url: String) {
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = URL(url).openConnection() as HttpURLConnection
                urlConnection.setRequestProperty("Accept", "application/json")
                urlConnection.setRequestProperty("User-Agent", NetWorkManager.getInstance().getUserAgent(ManagerApplication.appContext))
                // The current access token is sent as a bearer token, so the check runs as the
                // logged-in account.
                urlConnection.setRequestProperty("Authorization", "Bearer " + UserAccount.instance.accessToken)

                urlConnection.connect()
                // Only HTTP 200 passes the body on; any other status becomes CHECK_HTTP_STATUS
                // with the code as its message, for example "404".
                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    requester.setInfo(UpdateUtil.readString(urlConnection.inputStream))
                } else {
                    requester.setError(UpdateError(UpdateError.CHECK_HTTP_STATUS, "" + urlConnection.responseCode))
                }
            } catch (e: IOException) {
                e.printStackTrace()
                requester.setError(UpdateError(UpdateError.CHECK_NETWORK_IO))
            } finally {
                // Runs on success and on failure, but only if openConnection got far enough to
                // return a connection.
                urlConnection?.disconnect()
            }
        }

        companion object {

            /**
             * The class has no state, so this single shared instance serves every check.
             */
            val REQUESTER = VersionRequester()
        }
    }

    private class VersionParser private constructor() : IUpdateParser {

        override fun parse(json: String): UpdateInfo {
            val info = UpdateInfo()
            val update = Gson().fromJson(json, Update::class.java)
            // A null parse result is reported as no update; any non-null result is reported as an
            // available update, whatever version it names.
            if (update == null) {
                info.hasUpdate = false
                return info
            }
            info.hasUpdate = true
            info.isSilent = update.isSilent
            info.isForce = update.isForce_update
            info.isAutoInstall = update.isAutoInstall
            info.isIgnorable = update.isIgnorable
            info.versionName = update.version_name
            val changeLogs = update.change_logs
            val log = StringBuilder()
            if (changeLogs != null) {
                // Each log entry is prefixed with its 1-based position and ends in a newline, so
                // two entries give lines starting with 1 and 2.
                for (i in changeLogs.indices) {
                    log.append((i + 1).toString() + "" + changeLogs[i] + "\n")
                }
            }
            info.updateContent = log.toString()
            info.url = update.url
            info.md5 = if (TextUtils.isEmpty(update.md5)) com.blankj.utilcode.util.AppUtils.getAppVersionName() else update.md5
            info.size = update.size
            return info
        }

        companion object {

            /**
             * The class has no state, so one shared instance is passed to every UpdateManager.
             */
            val PARSER = VersionParser()
        }
    }
}
