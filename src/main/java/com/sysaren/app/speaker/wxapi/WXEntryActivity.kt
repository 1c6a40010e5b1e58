/*
 * Handles the result of a WeChat login request. onCreate passes the launching intent to the SDK,
 * which calls back onResp. A cancelled, denied or unrecognised response closes the screen, with a
 * toast for the first two. A successful response carries an auth code, which getToken exchanges
 * for a token on an IO coroutine. getToken stores a fresh random 32-character key on UserAccount,
 * sends the same key with the request, saves a result that has a non-empty accessToken and
 * finishes, while mJob keeps the running job so onDestroy can cancel it.
 */
package com.sysaren.app.speaker.wxapi

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import com.google.gson.Gson
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.notification.ToastUtil
import com.sysaren.app.speaker.bean.Auth
import com.sysaren.app.speaker.bean.ErrorMessage
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.util.RandomStringGenerator
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    /**
     * Assigned only once getToken runs, so onDestroy must check isInitialized before reading it.
     */
    private lateinit var mJob: Job

    private fun getToken(code: String) {
        // The same key goes to UserAccount and into the request, so both hold the value used for
        // this exchange.
        val key = RandomStringGenerator.randomString(32)
        UserAccount.instance.setAesKey(key)
        mJob = GlobalScope.launch(Dispatchers.IO) {
            try {
                val auth = ApiClient.getTokenAsync(Auth.Request(
                        "https://wx.qq.com",
                        "com.example.app.speaker",
                        code,
                        null,
                        null,
                        key), "TAG_ENCRYPTION_LEVEL_L1").await()
                // A null result or an empty accessToken leaves the activity open and shows no
                // message.
                if (auth != null && !TextUtils.isEmpty(auth.accessToken)) {
                    UserAccount.instance.setAuth(auth)
                    finish()
                }
            } catch (e: Exception) {
                // HTTP errors show the server's code; any other exception shows its own message.
                when (e) {
                    is HttpException -> {
                        e.response()?.errorBody()?.let {
                            try {
                                val err = Gson().fromJson<ErrorMessage>(it.string(), ErrorMessage::class.java)
                                withContext(Dispatchers.Main) {
                                    ToastUtil.show(err.code!!)
                                }
                            } catch (e: Exception) {
                                // an unreadable error body, or one without a code, is ignored
                            }
                        }
                    }
                    else -> withContext(Dispatchers.Main) {
                        ToastUtil.show(e.message ?: e.toString())
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true)
        api.handleIntent(intent, this)
    }

    override fun onDestroy() {
        // Cancelling the pending request keeps a late reply from saving auth or showing toasts
        // after the screen is gone.
        if (::mJob.isInitialized && !mJob.isCompleted) {
            mJob.cancel()
        }
        super.onDestroy()
    }

    override fun onResp(baseResp: BaseResp) {
        when (baseResp.errCode) {
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                ToastUtil.show(resources.getString(R.string.wx_login_cancel))
                finish()
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                ToastUtil.show(resources.getString(R.string.wx_login_denied))
                finish()
            }
            BaseResp.ErrCode.ERR_OK -> {
                // The cast assumes every successful response reaching this handler is an auth
                // response.
                val code = (baseResp as SendAuth.Resp).code
                getToken(code)
            }
            else -> {
                finish()
            }
        }
    }

    override fun onReq(baseReq: BaseReq) {
    }

}
