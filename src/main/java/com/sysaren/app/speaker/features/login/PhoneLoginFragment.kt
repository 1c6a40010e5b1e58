/*
 * A phone-and-password login screen. A click checks that both fields are filled, then phoneLogin
 * makes a 32-character random key and stores it as the account's AES key. On the IO dispatcher it
 * requests a token with that key inside the request. A non-empty token is saved to UserAccount and
 * the fragment pops back to its root. Failures become error toasts on the main thread. ButterKnife
 * binds the views in onCreateView and the unbinder goes to the base class field.
 */
package com.sysaren.app.speaker.features.login

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.base.ToolbarFragment
import com.sysaren.app.speaker.bean.Auth
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.notification.ToastUtil
import com.sysaren.app.speaker.util.RandomStringGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class PhoneLoginFragment : ToolbarFragment() {

    companion object Factory {
        /**
         * The arguments bundle is empty; nothing is read from it.
         */
        fun newInstance(): PhoneLoginFragment {
            val args = Bundle()
            val fragment = PhoneLoginFragment()
            fragment.arguments = args
            return fragment
        }
    }

    @BindView(R.id.et_phone)
    lateinit var mEtPhone: EditText

    @BindView(R.id.et_password)
    lateinit var mEtPassword: EditText

    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar

    @BindView(R.id.tv_phoneLogin)
    lateinit var mTvPhoneLogin: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_phone_login, container, false)
        // Binding must come before initToolbar, because reading a lateinit view before it is bound
        // throws UninitializedPropertyAccessException.
        unbinder = ButterKnife.bind(this, view)
        initToolbar()
        return view
    }

    private fun initToolbar() {
        mToolbar.setTitle(R.string.phone_Login)
        setupToolbar(mToolbar)
    }

    @OnClick(R.id.tv_phoneLogin)
    fun onViewClicked() {
        // The raw text is checked without trimming, so spaces count as input. If either field is
        // empty, one toast is shown and no request is sent.
        if (!TextUtils.isEmpty(mEtPhone.text.toString())) {
            if (!TextUtils.isEmpty(mEtPassword.text.toString())) {
                phoneLogin(mEtPhone.text.toString(), mEtPassword.text.toString())
                return
            }
        }
        ToastUtil.ErrorToaster.show("手机号或密码不能为空")
    }

    private fun phoneLogin(phone: String, password: String) {

        // The key is stored before the request starts and the same value is sent in Auth.Request.
        // Each new attempt replaces the previously stored key.
        val randomKey = RandomStringGenerator.randomString(32)
        UserAccount.getInstance().setAesKey(randomKey)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // await suspends this IO coroutine until the response arrives. An HTTP error
                // status reaches the catch block as retrofit2.HttpException.
                val auth = ApiClient.getTokenAsync(
                    Auth.Request("password",
                        "YOUR_CLIENT_ID",
                        null,
                        phone,
                        password,
                        randomKey),
                    "TAG_ENCRYPTION_LEVEL_L1").await()
                // A null result or an empty token ends the attempt silently, with no toast.
                if (null != auth && !TextUtils.isEmpty(auth.accessToken)) {
                    UserAccount.getInstance().setAuth(auth)

                    ToastUtil.ErrorToaster.show(resources.getString(R.string.login_success))
                    popToRoot()
                }
            } catch (e: Exception) {
                // HTTP error responses show the server's text; other exceptions, and error bodies
                // without that text, show the exception's own message.
                if (e is retrofit2.HttpException) {
                    withContext(Dispatchers.Main) {
                        // the server puts the error text in the "message" field of the error body
                        val message = try {
                            // For example, an error body of {"message":"bad password"} shows "bad
                            // password". A body that is not JSON, or has no "message" key, throws
                            // JSONException and falls back to the exception text.
                            JSONObject(e.response()!!.errorBody()!!.string()).getString("message")
                        } catch (parseError: JSONException) {
                            e.message ?: e.toString()
                        }
                        ToastUtil.ErrorToaster.show(message)
                    }
                } else {
                    // Exceptions other than HttpException, such as network failures, show their
                    // own message; the toast call is switched to the main dispatcher.
                    withContext(Dispatchers.Main) {
                        ToastUtil.ErrorToaster.show(e.message ?: e.toString())
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
