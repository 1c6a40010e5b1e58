/*
 * Checks the app's web pages under Robolectric: pages opened in WebViewActivity through
 * createIntent, and the page inside the main screen's income tab. webViewIn digs the WebView out
 * of a view tree. The ShadowWebView from shadowOf then shows what was loaded, which headers went
 * with it, which JavaScript interface was added and which script was last evaluated. The bridge
 * tests call WebViewMessageHandler.postMessage with JSON requests that carry a method, an id and a
 * payload. They read the answer the app evaluates back as window.__bridgeResponse with the same
 * id. Device.idle and Device.waitFor let queued and background work finish before each assert.
 */
package com.sysaren.app.speaker.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.v7.widget.Toolbar
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.sysaren.app.speaker.Device
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.features.main.MainActivity
import com.sysaren.app.speaker.features.main.MainFragment
import com.sysaren.app.speaker.features.shared.imagepicker.ImagePickerFragment
import com.sysaren.app.speaker.features.shared.scanner.ScannerFragment
import com.sysaren.app.speaker.features.shared.webview.WebViewActivity
import com.sysaren.app.speaker.features.shared.webview.WebViewMessageHandler
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.features.shared.views.BottomBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    @Before
    fun boot() = Device.boot()

    /**
     * Searches the view tree depth first. It returns the view itself if it is a WebView, otherwise
     * the first WebView found among its children in child order, or null when there is none.
     */
    private fun webViewIn(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { webViewIn(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /**
     * Builds WebViewActivity for url with the title Page and runs setup() to bring it to resumed.
     * It then idles so the first load has happened before the caller inspects the WebView.
     */
    private fun openPage(url: String): WebViewActivity {
        val intent = WebViewActivity.createIntent(RuntimeEnvironment.getApplication(), url, "Page")
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get().also { Device.idle() }
    }

    @Test
    fun theIncomeTabLoadsItsPageAndItsFirstPageShowsTheBottomBar() {
        Device.signIn()
        val activity = Device.launch() as MainActivity
        val main = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        val bar = activity.findViewById<BottomBar>(R.id.bottomBar)
        bar.getTab(1)!!.performClick()
        Device.idle()
        // Tab 1 of MainFragment hosts the income page, which loads its URL as soon as the tab is
        // shown.
        val income = main.fragments[1]!!
        val web = webViewIn(income.view!!)!!
        val page = shadowOf(web)
        assertEquals("https://business.merchant.example/b/dayincome", page.lastLoadedUrl)
        val toolbar = income.view!!.findViewById<Toolbar>(R.id.toolbar)

        // Fakes a finished load of a deeper page with history behind it. The bottom bar goes away,
        // the toolbar gains a back icon, and the back key goes back one page in the WebView.
        page.setCanGoBack(true)
        page.webViewClient.onPageFinished(web, "https://business.merchant.example/b/day/1")
        assertEquals(View.GONE, bar.visibility)
        assertNotNull(toolbar.navigationIcon)
        activity.onBackPressed()
        assertEquals(1, page.goBackInvocations)

        // With no history left, the bar shows again and the back icon is removed.
        page.setCanGoBack(false)
        page.webViewClient.onPageFinished(web, "https://business.merchant.example/b/dayincome")
        assertEquals(View.VISIBLE, bar.visibility)
        assertNull(toolbar.navigationIcon)
    }

    @Test
    fun gatewayHttpsPagesGetTheTokenHeaderAndTheBridge() {
        Device.signIn()
        // An https page on this host gets the access token as a Bearer Authorization header, plus
        // the bridge object under the name LehuiWebViewMessageHandler.
        val url = "https://shop.company.example/b/orders"
        val web = webViewIn(openPage(url).window.decorView)!!
        val page = shadowOf(web)
        assertEquals(url, page.lastLoadedUrl)
        assertEquals(mapOf("Authorization" to "Bearer " + UserAccount.getInstance().accessToken), page.lastAdditionalHttpHeaders)
        assertTrue(page.getJavascriptInterface("LehuiWebViewMessageHandler") is WebViewMessageHandler)
        // The test fires onPageStarted itself. At that point the app evaluates a script that
        // defines window.LehuiJSBridge.
        page.webViewClient.onPageStarted(web, url, null)
        assertTrue(page.lastEvaluatedJavascript.contains("window.LehuiJSBridge"))

        // The same path over plain http gets neither the header nor the bridge object.
        val plain = shadowOf(webViewIn(openPage("http://shop.company.example/b/orders").window.decorView)!!)
        assertTrue(plain.lastAdditionalHttpHeaders.isNullOrEmpty())
        assertNull(plain.getJavascriptInterface("LehuiWebViewMessageHandler"))
    }

    @Test
    fun aScanRequestFromThePageIsAnsweredWithTheScannedText() {
        Device.signIn()
        val activity = openPage("https://shop.company.example/b/tables")
        val web = webViewIn(activity.window.decorView)!!
        val bridge = shadowOf(web).getJavascriptInterface("LehuiWebViewMessageHandler") as WebViewMessageHandler

        // A scan request with id 7 adds ScannerFragment to the web activity and puts the payload's
        // tips text into the scanner's tip view.
        bridge.postMessage("""{"method":"scan","id":7,"payload":{"types":["qrcode"],"tips":"Scan the table code"}}""")
        Device.idle()
        val scanner = activity.supportFragmentManager.fragments.filterIsInstance<ScannerFragment>().single()
        assertEquals("Scan the table code", scanner.view!!.findViewById<TextView>(R.id.tip).text.toString())

        val barcodeView = scanner.barcodeView.barcodeView
        // The BarcodeView keeps its decode callback in a private field named callback. Reading it
        // by reflection lets the test deliver a result as if a QR code had been decoded.
        val callback = com.journeyapps.barcodescanner.BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }
            .get(barcodeView) as BarcodeCallback
        callback.barcodeResult(BarcodeResult(Result("T-0042", null, null, BarcodeFormat.QR_CODE), null))
        Device.idle()

        // A decoded result closes the scanner and is answered to the page as id plus data.result,
        // carrying the id of the request.
        assertTrue(activity.supportFragmentManager.fragments.none { it is ScannerFragment })
        assertEquals("""window.__bridgeResponse({"id":7,"data":{"result":"T-0042"}})""", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun pagesGetNoLocationAndALinkedOutsidePageGetsNoBridgeAnswers() {
        Device.signIn()
        // Location permission is granted to the app, yet the page's geolocation prompt is still
        // answered with allow = false.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = openPage("https://shop.company.example/b/tables")
        val web = webViewIn(activity.window.decorView)!!
        // Stays null until the callback runs, so comparing it with false also proves the callback
        // was called.
        var allowed: Boolean? = null
        shadowOf(web).webChromeClient.onGeolocationPermissionsShowPrompt("https://shop.company.example") { _, allow, _ -> allowed = allow }
        assertEquals(false, allowed)

        web.loadUrl("https://www.example.com/") // a link on the gateway page leads out of its domain
        // After the WebView has loaded a page outside the domain, a scan request through the same
        // bridge object opens no scanner.
        val bridge = shadowOf(web).getJavascriptInterface("LehuiWebViewMessageHandler") as WebViewMessageHandler
        bridge.postMessage("""{"method":"scan","id":8,"payload":{"tips":"Scan"}}""")
        Device.idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is ScannerFragment })
    }

    @Test
    fun aPickedImageComesBackCompressedAndUploadsToTheGateway() {
        Device.signIn()
        val activity = openPage("https://shop.company.example/b/goods")
        val web = webViewIn(activity.window.decorView)!!
        val page = shadowOf(web)
        val bridge = page.getJavascriptInterface("LehuiWebViewMessageHandler") as WebViewMessageHandler
        // Strips window.__bridgeResponse( and the closing bracket from the last evaluated script
        // and parses the rest as JSON. It returns the data object only when the id matches, and
        // null otherwise, so waitFor can poll it until the answer for that id arrives.
        fun answer(id: Int): JSONObject? = page.lastEvaluatedJavascript
            ?.removePrefix("window.__bridgeResponse(")?.removeSuffix(")")?.let(::JSONObject)
            ?.takeIf { it.getInt("id") == id }?.getJSONObject("data")

        // pickImage adds ImagePickerFragment, which starts the gallery for a result. Below, a
        // 900x600 PNG is written into cacheDir and its file URI is returned as that result.
        bridge.postMessage("""{"method":"pickImage","id":3,"payload":{"format":"png","quality":90}}""")
        Device.idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is ImagePickerFragment })
        // The gallery hands back a 900x600 picture.
        val picked = File(activity.cacheDir, "goods.png")
        picked.outputStream().use { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val gallery = shadowOf(activity).nextStartedActivityForResult.intent
        // Answering the gallery's request with RESULT_OK and the file URI lets the app read and
        // compress the picture. waitFor then polls until the answer for id 3 has been evaluated.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        Device.waitFor("picked image") { answer(3) != null }
        val image = answer(3)!!
        // The answer carries the requested format, the image as Base64 without line breaks, and a
        // fileId that a later uploadImage request names.
        assertEquals("png", image.getString("format"))
        val bytes = Base64.decode(image.getString("data"), Base64.NO_WRAP)
        assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        assertTrue(activity.supportFragmentManager.fragments.none { it is ImagePickerFragment })

        // A file id that no pick kept is refused, and the gateway connection stays usable.
        bridge.postMessage("""{"method":"uploadImage","id":9,"payload":{"fileId":"not-a-kept-file"}}""")
        Device.waitFor("refused upload") { answer(9) != null }
        assertTrue(answer(9)!!.has("error"))
        bridge.postMessage("""{"method":"uploadImage","id":4,"payload":{"fileId":"${image.getString("fileId")}"}}""")
        Device.waitFor("upload") { answer(4) != null }
        // The files map is read while holding the gateway's monitor. The entry under the id from
        // answer 4 holds the uploaded bytes as its second item, and those bytes must equal the
        // bytes the page received.
        val stored = synchronized(Device.standIns.gateway) { Device.standIns.gateway.files[answer(4)!!.getString("id")] }
        assertTrue(bytes.contentEquals(stored!!.second))
    }
}
