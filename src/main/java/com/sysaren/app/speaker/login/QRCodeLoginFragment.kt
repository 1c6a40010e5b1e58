/*
 * Shows a login QR code that a server pushes over a WebSocket, and swaps the approved
 * authorization code for an access token. onResume opens the socket and onPause closes it with
 * code 1001, which onClosing reads as a deliberate close. Any other close code makes the fragment
 * reconnect at once. A "qrcode.refresh" message turns its payload url into a QR bitmap that is set
 * on the image view's thread. An "authorization.approved" message starts requestAccessToken, which
 * stores a new random key, requests a token on the IO dispatcher, saves the Auth and then pops
 * back to the root.
 */
package com.sysaren.app.speaker.login

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.bean.Auth
import com.sysaren.app.speaker.bean.QRCodeBean
import com.sysaren.app.speaker.base.ToolbarFragment
import com.sysaren.app.speaker.notification.ToastUtil
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.network.NetWorkManager
import com.sysaren.app.speaker.util.RandomStringGenerator
import com.blankj.utilcode.util.ScreenUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class QRCodeLoginFragment : ToolbarFragment() {

    companion object {
        fun newInstance(): QRCodeLoginFragment {
            return QRCodeLoginFragment()
        }
    }

    /**
     * The endpoint comes from the "speaker.qrlogin" system property, with a built-in default.
     * Every connection reuses this one Request.
     */
    private val request: Request = Request.Builder().url(System.getProperty("speaker.qrlogin", "https://gateway.example/v1/oauth/login")).build()
    /**
     * Assigned by each connectWebSocket call. onPause needs onResume to have set it first, or the
     * lateinit access throws.
     */
    private lateinit var webSocket: WebSocket
    private lateinit var qrCodeImg: ImageView

    /**
     * One client serves the first connection and every reconnection.
     */
    private val httpClient = NetWorkManager.getInstance().createClient()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.qrcode_login_fragment, container, false)
        initViews(rootView)
        return rootView
    }

    override fun onPause() {
        // 1001 is the WebSocket "going away" status, and onClosing checks for it so that it does
        // not reconnect.
        webSocket.close(1001, null)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        connectWebSocket()
    }

    private fun initViews(view: View) {
        qrCodeImg = view.findViewById(R.id.qrcode_img)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.qrcode_login)
        setupToolbar(toolbar)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun connectWebSocket() {
        webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            // OkHttp calls this on its own thread rather than the main thread, so view updates
            // below go through post.
            override fun onMessage(webSocket: WebSocket, text: String) {
                super.onMessage(webSocket, text)

                if (TextUtils.isEmpty(text))
                    return

                val qrCodeEvent = Gson().fromJson(text, QRCodeBean::class.java)
                when (qrCodeEvent.event) {
                    "qrcode.refresh" -> {
                        try {
                            val barcodeEncoder = BarcodeEncoder()
                            val width: Int
                            // QR code takes two thirds of the screen's width in portrait, of its height otherwise
                            width = (if (ScreenUtils.isLandscape()) ScreenUtils.getScreenHeight() else ScreenUtils.getScreenWidth()) / 3 * 2
                            val bitmap = barcodeEncoder.encodeBitmap(
                                qrCodeEvent.payload?.url,
                                BarcodeFormat.QR_CODE,
                                width,
                                width
                            )
                            // The bitmap is built on the socket thread, and post moves
                            // setImageBitmap onto the view's thread.
                            qrCodeImg.post {
                                qrCodeImg.setImageBitmap(bitmap)
                            }
                        } catch (e: Exception) {
                            // a failed QR code rendering is ignored
                        }
                    }
                    "authorization.approved" -> {
                        val authCode = qrCodeEvent.payload?.authorization_code;
                        // A missing or empty code is ignored and the socket stays open for later
                        // events.
                        if (!TextUtils.isEmpty(authCode)) {
                            requestAccessToken(qrCodeEvent.payload?.authorization_code!!)
                        }
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosing(webSocket, code, reason)
                // 1001 is sent by onPause; any other close reconnects
                if (code != 1001) {
                    // Each reconnect puts a new socket in the webSocket field, so a later onPause
                    // closes the newest one.
                    connectWebSocket()
                }
            }
        })
    }

    private fun requestAccessToken(authorizationCode: String) {
        // The 32-character key is stored in UserAccount before the request is sent, and the same
        // key goes to the server as secret_key.
        val secretKey = RandomStringGenerator.randomString(32)
        UserAccount.getInstance().setAesKey(secretKey);
        // GlobalScope is not bound to the fragment's lifecycle, so this coroutine keeps running
        // after the fragment pauses.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val auth = ApiClient.getTokenAsync(
                    Auth.Request(
                        "authorization_code",
                        "YOUR_CLIENT_ID",
                        authorizationCode, null, null, secretKey
                    ), "TAG_ENCRYPTION_LEVEL_L1"
                ).await()
                // A null response, or one without an access token, ends the coroutine without
                // saving anything or showing a message.
                if (auth == null || TextUtils.isEmpty(auth.accessToken)) {
                    return@launch
                }
                UserAccount.getInstance().setAuth(auth)
                withContext(Dispatchers.Main) {
                    ToastUtil.show(resources.getString(R.string.login_success))
                }
                // This is called from the IO dispatcher, after the success toast has been posted
                // on the main thread.
                popToRoot()
            } catch (e: Exception) {
                // Any exception from building or awaiting the request, or from saving the result,
                // ends up here, and a toast is shown on the main thread.
                withContext(Dispatchers.Main) {
                    ToastUtil.show("")
                }
            }
        }
    }
}
