package com.sysaren.app.speaker.login

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.sysaren.app.speaker.Device
import com.sysaren.app.speaker.Device.waitFor
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.features.login.LoginActivity
import com.sysaren.app.speaker.features.login.LoginFragment
import com.sysaren.app.speaker.features.login.PhoneLoginFragment
import com.sysaren.app.speaker.features.main.MainActivity
import com.sysaren.app.speaker.features.main.settings.about.PrivacyDialog
import com.sysaren.app.speaker.features.shared.webview.WebViewActivity
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.storage.AgreementStore
import com.sysaren.app.speaker.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.tencent.mm.opensdk.channel.a.a as WxChecksum

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val gateway get() = Device.standIns.gateway

    @Before
    fun boot() = Device.boot()


    /**
     * Peeks without consuming, so repeated checks inside a wait all see the same started intent.
     */
    private fun nextStarted(): Intent? = shadowOf(app).peekNextStartedActivity()

    /** The login screen with the agreement already accepted, as on every start after the first. */
    private fun loginScreen(): LoginActivity {
        // Storing the accepted agreement before launch keeps the privacy dialog from covering the
        // login screen.
        AgreementStore().setReadAgreement(true, app)
        return Device.launch() as LoginActivity
    }

    /**
     * single() fails when the activity holds none or more than one fragment of type T.
     */
    private inline fun <reified T> FragmentActivity.fragment(): T =
        supportFragmentManager.fragments.filterIsInstance<T>().single()

    /** Waits until the login path ends by starting MainActivity, and checks what it stored on the way. */
    private fun assertLoggedInToMain(screen: Activity) {
        // MainActivity has to be started and the login screen has to be finishing; either alone
        // does not end the path.
        waitFor("MainActivity") { nextStarted()?.component?.className == MainActivity::class.java.name && screen.isFinishing }
        val account = UserAccount.getInstance()
        assertTrue(gateway.isValidToken(account.accessToken))
        assertTrue(account.identifier.startsWith("mqtt_android_"))
        // The device map is read under the gateway's lock, the same one the gateway is held by
        // elsewhere in these tests.
        assertTrue(synchronized(gateway) { gateway.devices.containsKey(account.identifier) })
        assertFalse(account.user?.data.isNullOrEmpty())
    }

    /** An HTML error page, as a proxy in front of the gateway may answer. */
    private fun htmlError() = MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>")

    /** A connection that the gateway's side closes once it has read the request, before any answer. */
    private fun dropped() = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)

    @Test
    fun privacyAgreementLinksOpenPagesAndAgreeIsStoredAndNotShownAgain() {
        val screen = Device.launch()
        // The dialog sits in the framework fragment manager, not the support one.
        val dialog = screen.fragmentManager.findFragmentByTag("PrivacyPolicyDialog") as PrivacyDialog
        assertTrue(dialog.dialog.isShowing)
        val text = dialog.view.findViewById<TextView>(R.id.privacyPolicyText).text as Spanned
        // Spans are sorted by where they start, so they pair with the page names in text order.
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("《用户协议》", "《隐私政策》"),
            spans.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })
        for ((span, page) in spans.zip(listOf("service_agreement", "privacy_policy"))) {
            span.onClick(dialog.view)
            // nextStartedActivity consumes the intent, so each round of the loop sees only the
            // page its own span opened.
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, opened.component?.className)
            assertTrue(opened.getStringExtra("PARAM_URL")!!.contains(page))
        }

        dialog.view.findViewById<TextView>(R.id.btn_agree).performClick()
        Device.idle()
        assertEquals(true, AgreementStore().getReadAgreement(app))
        assertNull(screen.fragmentManager.findFragmentByTag("PrivacyPolicyDialog"))

        // A second launch goes straight to LoginActivity without the dialog, because the agreement
        // was stored.
        val again = Device.launch()
        assertTrue(again is LoginActivity)
        assertNull(again.fragmentManager.findFragmentByTag("PrivacyPolicyDialog"))
    }

    @Test
    fun phoneLoginRefusesEmptyFieldsShowsServerErrorThenReachesMain() {
        val screen = loginScreen()
        screen.findViewById<TextView>(R.id.tv_phone_login).performClick()
        Device.idle(500)
        val phoneLogin = screen.fragment<PhoneLoginFragment>()
        // Opening phone login hides LoginFragment instead of removing it; the end of the test
        // checks that it is visible again.
        assertTrue(screen.fragment<LoginFragment>().isHidden)
        val view = phoneLogin.view!!
        val send = { phone: String, password: String ->
            view.findViewById<EditText>(R.id.et_phone).setText(phone)
            view.findViewById<EditText>(R.id.et_password).setText(password)
            view.findViewById<TextView>(R.id.tv_phoneLogin).performClick()
        }

        val requestsBefore = gateway.server.requestCount
        send(Device.standIns.phone, "")
        Device.idle(300)
        assertEquals("手机号或密码不能为空", ShadowToast.getTextOfLatestToast())
        // An empty password must be refused on the device, so the gateway's request count must not
        // change.
        assertEquals(requestsBefore, gateway.server.requestCount)

        send(Device.standIns.phone, "wrong-password")
        waitFor("server error toast") { ShadowToast.getTextOfLatestToast() == "手机号或密码错误" }
        // A refused password must leave the stored token empty.
        assertEquals("", UserAccount.getInstance().accessToken)

        Device.answering({ htmlError() }) {
            send(Device.standIns.phone, Device.standIns.password)
            // The HTML body is not parsed; the toast carries the HTTP status line.
            waitFor("HTML error toast") { ShadowToast.getTextOfLatestToast() == "HTTP 502 Server Error" }
        }
        Device.answering({ dropped() }) {
            send(Device.standIns.phone, Device.standIns.password)
            // A dropped connection shows the client's own error message.
            waitFor("connection failure toast") { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("unexpected end of stream") }
        }

        send(Device.standIns.phone, Device.standIns.password)
        assertLoggedInToMain(screen)
        assertTrue(screen.fragment<LoginFragment>().isVisible)
        assertTrue(Device.follow(screen) is MainActivity)
    }

    @Test
    fun qrLoginDrawsTheRefreshedCodeAndTurnsApprovalIntoToken() {
        val screen = loginScreen()
        screen.findViewById<TextView>(R.id.tv_scan_login).performClick()
        Device.idle(500)
        val qr = screen.fragment<QRCodeLoginFragment>()
        val image = qr.view!!.findViewById<ImageView>(R.id.qrcode_img)
        waitFor("QR bitmap") { image.drawable is BitmapDrawable }
        val metrics = app.resources.displayMetrics
        // The code is two thirds of the shorter screen side, divided before multiplying: for 480
        // pixels, 480 / 3 * 2 = 320.
        assertEquals(minOf(metrics.widthPixels, metrics.heightPixels) / 3 * 2, (image.drawable as BitmapDrawable).bitmap.width)

        Device.standIns.approveQrLogin()
        assertLoggedInToMain(screen)
    }

    @Test
    fun wechatResponseIsHandledByWXEntryActivity() {
        AgreementStore().setReadAgreement(true, app)
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // Pausing afterwards lets the activity resume later, as when returning from WeChat.
        controller.get().findViewById<TextView>(R.id.btn_wechat_login).performClick() // no WeChat app here: the SDK reports failure
        controller.pause()

        val cancelled = Robolectric.buildActivity(WXEntryActivity::class.java,
            fromWechat(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })).setup().get()
        Device.idle()
        // A cancelled reply shows the cancel text and finishes the entry screen.
        assertEquals(app.getString(R.string.wx_login_cancel), ShadowToast.getTextOfLatestToast())
        assertTrue(cancelled.isFinishing)

        // Failures on any thread are collected instead of ending the run, so the two error answers
        // below can be shown to throw nothing uncaught.
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(uncaught) { uncaught += e } }
        val approved = { fromWechat(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; this.code = "any" }) }
        var htmlSent = false
        // htmlSent becomes true once the gateway has built the HTML answer, which is how the test
        // knows the request was made.
        val answeredByHtml = Device.answering({ htmlError().also { htmlSent = true } }) {
            Robolectric.buildActivity(WXEntryActivity::class.java, approved()).setup().get().also {
                waitFor("HTML error page") { htmlSent }
            }
        }
        Device.answering({ dropped() }) {
            Robolectric.buildActivity(WXEntryActivity::class.java, approved()).setup()
            waitFor("connection failure toast") { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("unexpected end of stream") }
        }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf<Throwable>(), synchronized(uncaught) { uncaught.toList() })
        // After the HTML error the entry screen stays open.
        assertFalse(answeredByHtml.isFinishing)

        val code = Device.standIns.wechatCode()
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java,
            fromWechat(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; this.code = code })).setup().get()
        waitFor("WeChat token") { entry.isFinishing }
        assertTrue(gateway.isValidToken(UserAccount.getInstance().accessToken))

        // Resuming the paused login screen must carry the stored token on to MainActivity.
        controller.resume()
        assertLoggedInToMain(controller.get())
    }

    /** The intent the WeChat app sends back to WXEntryActivity with [resp], signed as the SDK checks it. */
    private fun fromWechat(resp: SendAuth.Resp): Intent {
        // The response fields go into the extras through the SDK's own toBundle.
        val extras = Bundle().also { resp.toBundle(it) }
        val content = "weixin://sendresp"
        val sdkVersion = 0x27000D00
        // The extras imitate a message from the WeChat app's package. The checksum is computed
        // with the SDK's own routine over the content, version and package, so the SDK's check
        // accepts it.
        return Intent(app, WXEntryActivity::class.java).putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_wxapi_command_type", 1)
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", sdkVersion)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WxChecksum.a(content, sdkVersion, "com.tencent.mm"))
    }
}
