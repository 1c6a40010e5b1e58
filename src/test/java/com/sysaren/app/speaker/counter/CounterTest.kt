package com.sysaren.app.speaker.counter

import android.Manifest
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.sysaren.app.speaker.Device
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.features.main.counter.CalculateFragment
import com.sysaren.app.speaker.features.main.counter.CounterDialog
import com.sysaren.app.speaker.features.main.counter.PaymentFragment
import com.sysaren.app.speaker.features.shared.scanner.ScannerFragment
import com.sysaren.app.speaker.network.UserAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.getField
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CounterTest {
    /**
     * Set by openKeypad, so any test that reads screen or calls top must call openKeypad or
     * openScanner first.
     */
    private lateinit var screen: FragmentActivity
    private val payments get() = Device.standIns.gateway.payments

    @Before
    fun boot() = Device.boot()

    /**
     * Polls for up to ten seconds. Each round idles Device, then accepts any result that is
     * neither null nor false, so a Boolean check and a fragment lookup share this helper. Past the
     * deadline, check throws IllegalStateException("timed out").
     */
    private fun <T> waitFor(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            Device.idle()
            what()?.takeIf { it != false }?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Finds the last visible fragment of type T in the support manager, or null when there is
     * none. Tests use this both to wait for a screen and to check that it is gone.
     */
    private inline fun <reified T : Fragment> top(): T? =
        screen.supportFragmentManager.fragments.lastOrNull { it is T && it.isVisible } as T?

    /** Signed in, the bills tab with its default section chosen, the right toolbar button tapped. */
    private fun openKeypad(): CalculateFragment {
        Device.signIn()
        screen = Device.launch() as FragmentActivity
        // Stops the toolbar tap from happening before the main screen has chosen its position.
        waitFor { UserAccount.getInstance().lastPosition >= 0 }
        click(screen.findViewById(R.id.iv_toolbar_right))
        return waitFor { top<CalculateFragment>() }
    }

    private fun click(view: View) {
        view.performClick()
        // Idling after each tap lets the posted UI work of that tap run before the next key is
        // pressed.
        Device.idle()
    }

    /**
     * Allowed keys are '.', '+', '<' (delete), 'c' (clear) and digits. A digit picks its button by
     * index, so '7' - '0' = 7 gives btn7, and any other character throws
     * IndexOutOfBoundsException.
     */
    private fun type(calc: CalculateFragment, keys: String) {
        for (k in keys) click(when (k) {
            '.' -> calc.btnDot; '+' -> calc.btnAdd; '<' -> calc.btnDel; 'c' -> calc.mClearAmount
            else -> listOf(calc.btn0, calc.btn1, calc.btn2, calc.btn3, calc.btn4, calc.btn5, calc.btn6,
                calc.btn7, calc.btn8, calc.btn9)[k - '0']
        })
    }

    /** The camera's decoder found [text]: its result goes to the view's result handler, as the decoder thread sends it. */
    private fun scan(scanner: ScannerFragment, text: String) {
        val view = scanner.barcodeView.barcodeView
        // The handler is private in BarcodeView, so it is read by reflection. The message then
        // reaches the same code a real decode would.
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(view) as Handler
        // The CODE_128 format and the null raw bytes and points only fill the zxing Result; the
        // scanner is given just the text.
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
            BarcodeResult(Result(text, null, null, BarcodeFormat.CODE_128), null)).sendToTarget()
        Device.idle()
    }

    private fun openScanner(amount: String): ScannerFragment {
        val calc = openKeypad()
        type(calc, amount)
        click(calc.btnReceipt)
        return waitFor { top<ScannerFragment>() }
    }

    @Test
    fun collectsAPaymentTypedScannedAndPolled() {
        val calc = openKeypad()
        assertEquals("小王餐饮-人民广场店-1号收银台", calc.mTitle.text.toString())
        // The receipt button stays disabled until an amount has been typed.
        assertFalse(calc.btnReceipt.isEnabled)
        type(calc, "12.34")
        assertEquals("12.34", calc.mResultTv.text.toString())
        assertTrue(calc.btnReceipt.isEnabled)
        click(calc.btnReceipt)

        val scanner = waitFor { top<ScannerFragment>() }
        assertEquals("¥12.34", scanner.mTvHighlight.text.toString())
        // single() fails unless exactly one permission was asked for, here the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        val before = payments.size
        val code = "134567890123456789"
        scan(scanner, code)

        val pay = waitFor { top<PaymentFragment>() }
        waitFor { pay.mPayNumber.text.toString() == code }
        // Exactly one new payment must appear after the scan. The keypad's 12.34 is sent as 1234,
        // in cents.
        val created = payments.drop(before).single()
        assertEquals(1234, created.amount)
        assertEquals(code, created.code)
        assertEquals("cs_0101", created.checkstand?.id)
        assertEquals("processing", created.status)
        assertEquals("60秒后自动关闭订单", pay.mTimerView.text.toString())

        Device.idle(4500) // four ticks: the countdown reaches 57, the first poll
        waitFor { pay.mPaySuccessLayout.visibility == View.VISIBLE }
        assertEquals("succeeded", created.status)
        assertEquals(View.GONE, pay.mPayingLayout.visibility)
        assertEquals("¥12.34", pay.mPaySum.text.toString())
        assertEquals("微信", pay.mPayType.text.toString())
        assertEquals(code, pay.mPayNumber.text.toString())
        // The payment time must begin with today's date in yyyy-MM-dd form.
        assertTrue(pay.mPayTime.text.startsWith(java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())))
    }

    @Test
    fun keypadKeepsTwoDecimalsAndReplacesALoneZero() {
        val calc = openKeypad()
        type(calc, "0")
        // A leading 0 on its own is not shown. Typing "." afterwards gives "0.", which is still no
        // payable amount.
        assertEquals("", calc.mCalculateTv.text.toString())
        type(calc, ".")
        assertEquals("0.", calc.mCalculateTv.text.toString())
        assertFalse(calc.btnReceipt.isEnabled)
        // In "0." followed by 5, 6, 7 and ".", only two decimals are kept, so the 7 and the second
        // dot are dropped and "0.56" remains.
        type(calc, "567.")
        assertEquals("0.56", calc.mCalculateTv.text.toString())
        assertEquals("0.56", calc.mResultTv.text.toString())
        assertTrue(calc.btnReceipt.isEnabled)

        // After clearing, "5+007" becomes "5+7": each leading zero of a term is replaced by the
        // next digit, and the sum is shown with two decimals as 12.00.
        type(calc, "c5+007")
        assertEquals("5+7", calc.mCalculateTv.text.toString())
        assertEquals("12.00", calc.mResultTv.text.toString())
    }

    @Test
    fun keypadSumsWithPlus() {
        val calc = openKeypad()
        // A second '+' in a row is ignored, so "12++3.5" is stored as "12+3.5".
        type(calc, "12++3.5")
        assertEquals("12+3.5", calc.mCalculateTv.text.toString())
        assertEquals("15.50", calc.mResultTv.text.toString())
        // A term that starts with '.' gets a leading 0, giving "+0.25".
        type(calc, "+.25")
        assertEquals("12+3.5+0.25", calc.mCalculateTv.text.toString())
        assertEquals("15.75", calc.mResultTv.text.toString())
        // The four deletes remove "0.25", leaving "12+3.5+". The next '+' is ignored as a repeat,
        // and the 4 gives "12+3.5+4" = 19.50.
        type(calc, "<<<<+4")
        assertEquals("12+3.5+4", calc.mCalculateTv.text.toString())
        assertEquals("19.50", calc.mResultTv.text.toString())

        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY) // a device whose numbers use a decimal comma
        try {
            type(calc, "c12+3.5")
            // The result must still use a dot under a locale with a decimal comma.
            assertEquals("15.50", calc.mResultTv.text.toString())
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun keypadCapsTheTotal() {
        val calc = openKeypad()
        // Only five integer digits are accepted, so the sixth 9 is refused and the hint is shown.
        type(calc, "999999")
        assertEquals("99999", calc.mCalculateTv.text.toString())
        assertEquals(View.VISIBLE, calc.mHintContent.visibility)
        type(calc, ".99")
        assertEquals("99999.99", calc.mResultTv.text.toString())
        // 99990 + 9.99 = 99999.99 is exactly the cap, so it is accepted and the hint is hidden.
        type(calc, "c99990+9.99")
        assertEquals("99999.99", calc.mResultTv.text.toString())
        assertEquals(View.GONE, calc.mHintContent.visibility)
        // The '+' is accepted, but the 1 is refused because the total would pass 99999.99, and the
        // hint returns.
        type(calc, "+1")
        assertEquals("99990+9.99+", calc.mCalculateTv.text.toString())
        assertEquals(View.VISIBLE, calc.mHintContent.visibility)
    }

    @Test
    fun aScannedTextNotAllDigitsIsRefusedAndScanningGoesOn() {
        val scanner = openScanner("8")
        val before = payments.size
        // A scanned text that is not all digits must give the error toast, no payment screen and
        // no new payment.
        scan(scanner, "https://pay.example/134567890123456789")
        assertEquals("二维码有误，请检查后重试", ShadowToast.getTextOfLatestToast())
        assertNull(top<PaymentFragment>())
        assertEquals(before, payments.size)

        // The scanner keeps running, so a second, all-digit code goes through. Its gateway trade
        // type and the amount, 8 shown as ¥8.00, are then checked.
        scan(scanner, "284567890123456789")
        val pay = waitFor { top<PaymentFragment>() }
        waitFor { payments.size > before }
        assertEquals("pay.alipay.micropay", payments.last().tradeType)
        assertEquals("¥8.00", pay.mPayNum.text.toString())
    }

    @Test
    fun leavingThePaymentScreenWhileAnOrderQueryIsOutShowsNoFailure() {
        val scanner = openScanner("6")
        scan(scanner, "134567890123456700")
        val pay = waitFor { top<PaymentFragment>() }
        waitFor { pay.mPayNumber.text.isNotEmpty() }
        val gateway = Device.standIns.gateway
        synchronized(gateway) { // the gateway answers once the screen is left
            Device.idle(4500) // the countdown reaches 57, the first poll
            // getField reads the fragment's private querying flag, which proves a poll is out
            // before the back press.
            waitFor { getField<Boolean>(pay, "querying") }
            screen.onBackPressed()
            waitFor { top<CalculateFragment>() }
        }
        // About a second of real time with idling, after the gateway lock is released, so a late
        // answer or failure would have reached the UI.
        repeat(10) { Thread.sleep(100); Device.idle() }
        assertFalse(ShadowToast.showedToast("查询订单失败"))
    }

    @Test
    fun theCancelButtonClosesTheOrderAfterAskingAndPayAgainReturnsToTheKeypad() {
        val scanner = openScanner("5")
        scan(scanner, "104567890123456789")
        val pay = waitFor { top<PaymentFragment>() }
        // Waits both for the gateway to record this code and for the screen to show it, so the
        // cancel acts on a created order.
        waitFor { payments.lastOrNull()?.code == "104567890123456789" && pay.mPayNumber.text.isNotEmpty() }
        click(pay.mBtnPayCancel)
        val dialog = waitFor { screen.supportFragmentManager.fragments.firstOrNull { it is CounterDialog } as CounterDialog? }
        // The cancel only asks first; the order is closed once the dialog's confirm button is
        // tapped.
        click(dialog.dialog.findViewById(R.id.btn_counter_confirm))
        waitFor { pay.mPayFailureLayout.visibility == View.VISIBLE }
        assertEquals("订单已关闭", pay.mTvFailed.text.toString())
        assertEquals("closed", payments.last().status)
        // Pay again must bring back the keypad and remove the payment screen.
        click(pay.mBtnRepay)
        waitFor { top<CalculateFragment>() }
        assertNull(top<PaymentFragment>())
    }
}
