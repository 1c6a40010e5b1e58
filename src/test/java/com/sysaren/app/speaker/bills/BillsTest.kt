/*
 * Drives the bills tab (FirstTabFragment inside MainFragment) from launch through the gateway that
 * Device points the app at. It covers loading and expanding days, pushed orders, switching
 * merchant or checkstand in the drop-down menu, trade-type and refund filters, the reconciliation
 * time panel and its sixty-day limit, the checking-bill summary, refunds and their revocation,
 * paging and retry. Expected values are not hard-coded; they are read back from the gateway's own
 * payment and refund lists through gw { }, under its lock. Each test signs in and launches through
 * openBills or openDetail, then polls with waitFor until the screen has caught up.
 */
package com.sysaren.app.speaker.bills

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.*
import com.google.gson.Gson
import com.sysaren.app.speaker.Device
import com.sysaren.app.speaker.Device.answering
import com.sysaren.app.speaker.Device.waitFor
import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.bean.*
import com.sysaren.app.speaker.event.UpdateOrderEvent
import com.sysaren.app.speaker.features.main.MainFragment
import com.sysaren.app.speaker.features.main.transactions.*
import com.sysaren.app.speaker.features.shared.webview.WebViewFragment
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.storage.CheckTimeStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.greenrobot.eventbus.EventBus
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.robolectric.util.ReflectionHelpers.callInstanceMethod
import org.robolectric.util.ReflectionHelpers.getField
import java.text.SimpleDateFormat
import java.util.*
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class BillsTest {
    /**
     * The property reads the gateway; the gw(f) overload below runs a block against it while
     * holding its lock.
     */
    private val gw get() = Device.standIns.gateway
    private lateinit var activity: FragmentActivity
    private lateinit var main: MainFragment
    private lateinit var tab: FirstTabFragment
    /**
     * Formatted like the bill titles' dates, so the two compare as plain strings.
     */
    private val today = day(System.currentTimeMillis() / 1000)

    @Before
    fun boot() = Device.boot()

    /**
     * Used where no condition can be polled: eight rounds of 50 ms looper time plus 50 ms real
     * sleep, which lets background calls land.
     */
    private fun settle() = repeat(8) { Device.idle(50); Thread.sleep(50) }
    /**
     * Takes seconds, the unit of createdAt, and multiplies by 1000 for Date.
     */
    private fun day(s: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(s * 1000))
    /**
     * Synchronised on the gateway object because its server thread changes the same lists while
     * serving the app.
     */
    private fun <T> gw(f: standin.GatewayStandIn.() -> T) = synchronized(gw) { gw.f() }
    /**
     * The empty default type matches every payment, because "" is contained in any tradeType. A
     * null cs matches any checkstand.
     */
    private fun pays(m: String, cs: String?, type: String = "") =
        gw { payments.filter { it.status == "succeeded" && it.merchant.id == m && type in it.tradeType && (cs == null || it.checkstand?.id == cs) } }
    /**
     * Distinct days, newest first, which is the order of the tab's title rows.
     */
    private fun days(m: String, cs: String?, type: String = "") = pays(m, cs, type).map { day(it.createdAt) }.distinct().sortedDescending()

    /**
     * Creates a payment through the app's own API client and reads it back, so the record carries
     * the id, order_no and createdAt the gateway stored.
     */
    private fun pay(m: String, cs: String?, amount: Int) = runBlocking {
        val id = ApiClient.paymentAsync(Payment.Request(m, cs, amount, "134567890123450000", 0), "").await().data!!.id
        ApiClient.getPaymentAsync(id).await().data!!
    }

    /**
     * prepare runs after signIn but before launch, so anything it creates is in the first load of
     * days.
     */
    private fun openBills(prepare: () -> Unit = {}) {
        Device.signIn(); prepare()
        activity = Device.launch() as FragmentActivity
        main = activity.supportFragmentManager.fragments.first { it is MainFragment } as MainFragment
        // The first page of MainFragment is the bills tab.
        tab = main.fragments[0] as FirstTabFragment
        waitFor("days") { data().isNotEmpty() && !tab.isRefreshing }
    }
    private fun data() = tab.itemAdapter.data
    private fun texts() = Device.visibleTexts(activity)
    private fun titles() = data().filterIsInstance<Bill.BillTitle>()
    /**
     * Ids of the order rows only; "load more" rows are flagged isMore and left out.
     */
    private fun orders() = data().filterIsInstance<Order>().filter { !it.isMore }.map { it.id }
    /**
     * A row's view holder exists only once it is laid out, so the list is scrolled to the row and
     * idled before the lookup.
     */
    private fun tapRow(position: Int) {
        val list = tab.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        list.scrollToPosition(position); Device.idle(50)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }
    /**
     * Depth-first search in child order that returns the first view matching p, the view itself
     * included.
     */
    private fun View.find(p: (View) -> Boolean): View? = if (p(this)) this else
        (this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { g.getChildAt(it).find(p) }.firstOrNull() }
    /**
     * Only shown views match, so a hidden copy of the same label is skipped.
     */
    private fun tap(text: String) { activity.window.decorView.find { it is TextView && it.text == text && it.isShown }!!.performClick(); Device.idle() }
    private fun tap(id: Int) { tab.view!!.findViewById<View>(id).performClick(); Device.idle() }
    /**
     * Opens the filter panel, toggles the checkbox inside each given row, then presses the button.
     * With no rows and the reset button it only resets.
     */
    private fun filter(vararg rows: Int, button: Int = R.id.filter_confirm) {
        tap("筛选"); rows.forEach { tab.view!!.findViewById<View>(it).findViewById<CheckBox>(R.id.checkbox).performClick() }; tap(button)
    }
    /**
     * Opens the drop-down by its first TextView only when the menu list is hidden, so a second
     * call does not close it.
     */
    private fun menuRow(position: Int) {
        val menu = tab.view!!.find { it is RecyclerView && it.adapter is MenuAdapter } as RecyclerView
        if (!menu.isShown) { tab.dropDownMenu.find { it is TextView }!!.performClick(); Device.idle() }
        menu.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }
    /**
     * The target the gateway recorded for this device's identifier, which shows the merchant or
     * checkstand the device follows.
     */
    private fun target() = gw { devices[UserAccount.getInstance().identifier]!!.targetId }
    /**
     * Pays on cs_0102 after the tab has loaded, opens that payment's detail and presses the refund
     * button once it shows, so the code input is ready.
     */
    private fun openDetail(amount: Int): Pair<Payment.PaymentDetail, PaymentDetailActivity> {
        openBills()
        val payment = pay("mch_01", "cs_0102", amount)
        main.startTabFragment(PaymentDetailActivity.newInstance(payment.id)); Device.idle()
        val detail = top<PaymentDetailActivity>()!!
        waitFor("refund offered") { detail.mCreateRefund.visibility == View.VISIBLE }
        detail.mCreateRefund.performClick()
        return payment to detail
    }
    /**
     * The last fragment of type T, the newest one added, or null.
     */
    private inline fun <reified T> top() = activity.supportFragmentManager.fragments.lastOrNull { it is T } as T?
    /** Turns a picker wheel as a finger does. */
    private fun turn(frame: View, index: Int, by: Int) {
        // index counts the wheels among the parent of the first NumberPicker found. The hidden
        // setValueInternal is called with notify true so the wheel's value listener fires.
        val wheel = (frame.find { it is NumberPicker }!!.parent as ViewGroup).getChildAt(index) as NumberPicker
        callInstanceMethod<Any>(wheel, "setValueInternal", from(Int::class.java, wheel.value + by), from(Boolean::class.java, true))
    }

    @Test
    fun billsLoadADayExpandsAndLoadsMoreAndAPushedOrderIsAdded() {
        // Today: one payment on cs_0101 and eleven on mch_02 without a checkstand.
        openBills { pay("mch_01", "cs_0101", 500); repeat(11) { pay("mch_02", null, 300) } }
        // After sign-in the tab starts on mch_01 / cs_0101.
        assertEquals(days("mch_01", "cs_0101"), titles().map { it.date })
        assertEquals("cs_0101", target())
        assertTrue(texts().contains("小王餐饮-人民广场店-1号收银台"))

        // Row 0 is today's title, since every payment made above is dated today.
        tapRow(0)
        val first = titles()[0]
        waitFor("day expanded") { first.isExpanded }
        assertEquals(pays("mch_01", "cs_0101").filter { day(it.createdAt) == today }.map { it.id }.toSet(), orders().toSet())
        // Made after the expansion, so it reaches the tab only through the UpdateOrderEvent below.
        // The JSON round trip turns the gateway's record into the app's Order.
        val pushed = pay("mch_01", "cs_0101", 777).id
        val (amount, count) = first.amount to first.payment_count
        val json = Gson().toJson(gw { orderJson(payments.first { it.id == pushed }) })
        EventBus.getDefault().post(UpdateOrderEvent(Gson().fromJson(json, Order::class.java)))
        // The pushed order goes directly under its day's title.
        waitFor("pushed order") { (data()[1] as? Order)?.id == pushed }
        // The open title's totals grow in place: amount by 777 and payment_count by one.
        assertEquals(amount + 777, first.amount, 0.001)
        assertEquals(count + 1, first.payment_count)
        tapRow(0)
        assertFalse(first.isExpanded)
        // Collapsing removes every order row, leaving only titles.
        assertEquals(titles().size, data().size)

        menuRow(0) // a cashier's merchant header with checkstands is not selectable
        // Choosing that header must not start a refresh.
        assertFalse(tab.isRefreshing); settle()
        // Row 3 is mch_02, as the lastId check shows.
        menuRow(3)
        waitFor("other merchant") { UserAccount.getInstance().lastId == "mch_02" && !tab.isRefreshing }
        assertEquals(days("mch_02", null), titles().map { it.date })
        assertEquals("mch_02", target())
        tapRow(0) // today: ten orders and a "load more" row, tapped until the day is complete
        // Expected newest first, the order in which the day's rows are listed.
        val day = pays("mch_02", null).filter { day(it.createdAt) == today }.sortedByDescending { it.createdAt }.map { it.id }
        // Each poll taps the "load more" row of loadType 1000 while orders are missing, until the
        // day's count matches.
        waitFor("whole day") {
            val more = data().indexOfFirst { it is Order && it.isMore && it.loadType == 1000 }
            if (more > 0 && orders().size < day.size) tapRow(more)
            orders().size == day.size
        }
        assertEquals(day, orders())
        tapRow(0); tapRow(0) // collapsed and expanded again: still newest first
        assertEquals(day, orders())

        // A second launch in the same JVM must show the last choice again, found by its visible
        // name.
        val again = Device.launch()
        waitFor("chosen again") { Device.visibleTexts(again).contains("小王餐饮-徐家汇店") }
    }

    @Test
    fun checkedTradeTypesFilterTheBillsMoreShowsRefundsAndResetClears() {
        openBills()
        // Only the wechat row is checked.
        filter(R.id.view_wechatpay)
        val weixin = days("mch_01", "cs_0101", "weixin")
        // The wechat days must differ from all days, so the check below cannot pass without
        // filtering.
        assertNotEquals(days("mch_01", "cs_0101"), weixin)
        waitFor("filtered days") { !tab.isRefreshing && titles().map { it.date } == weixin }

        // The wechat box stays checked, so the refunds below are limited to wechat payments on
        // cs_0101.
        filter(R.id.view_more)
        val refunds = gw { refunds.filter { it.pay.checkstand?.id == "cs_0101" && "weixin" in it.pay.tradeType }.map { it.id } }
        waitFor("refunds") { titles().all { it.isRefund } && orders().toSet() == refunds.toSet() }

        // Reset checks nothing and must bring back the unfiltered days with no refund titles.
        filter(button = R.id.filter_reset)
        waitFor("all days") { !tab.isRefreshing && titles().none { it.isRefund } && titles().map { it.date } == days("mch_01", "cs_0101") }
    }

    @Test
    fun aPickedRangeReturnsToThePanelOverSixtyDaysIsRefusedAndTheSummaryShows() {
        openBills()
        tap("对账")
        // The panel starts on today from 00:00 to 23:59.
        assertTrue(texts().containsAll(listOf("$today 00:00", "$today 23:59")))
        tap(R.id.layout_start_time)
        turn(top<ReconciliationFragment>()!!.view!!.findViewById(R.id.start_time), 3, 1) // 01 o'clock
        // A valid pick closes the picker and writes the new start into the panel.
        top<ReconciliationFragment>()!!.mBtnQuery.performClick(); Device.idle(100)
        assertNull(top<ReconciliationFragment>())
        assertEquals("$today 01:00", tab.view!!.findViewById<TextView>(R.id.start_time).text.toString())

        tap(R.id.layout_start_time)
        val picker = top<ReconciliationFragment>()!!
        turn(picker.view!!.findViewById(R.id.start_time), 0, -1) // a year earlier
        picker.mBtnQuery.performClick(); Device.idle(100)
        // A start a year back exceeds sixty days, so the toast shows and the picker stays open.
        assertEquals("时间间隔不能大于60天", ShadowToast.getTextOfLatestToast())
        assertSame(picker, top<ReconciliationFragment>())
        activity.onBackPressed(); Device.idle(100)

        // Confirming opens the reconciliation page; its URL ends with the panel's start and end.
        tap(R.id.btn_confirm)
        assertTrue(top<WebViewFragment>()!!.arguments!!.getString("param_url")!!.endsWith("start=$today 01:00&end=$today 23:59"))
        // The summary spans four days from three days ago, so it covers today.
        val start = System.currentTimeMillis() / 1000 - 86400 * 3
        main.startTabFragment(CheckBillActivity.newInstance("brand_01", "mch_01", "cs_0101", start, start + 86400 * 4)); Device.idle()
        val summary = top<CheckBillActivity>()!!
        val rows = summary.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter as ExpandableItemAdapter
        // Two rows: the merchant and its checkstand.
        waitFor("summary rows") { rows.data.size == 2 }
        assertEquals(listOf("小王餐饮-人民广场店", "1号收银台"), rows.data.map { (it as CheckBills.DataBean).name })
        assertEquals(day(start), summary.mRangeStartTime.text.take(10))
        // The range is confirmed unchanged, which must still query again into a new adapter.
        summary.mRangeStartTime.performClick(); summary.view!!.findViewById<View>(R.id.confirm_btn).performClick()
        waitFor("range asked again") { (summary.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter as ExpandableItemAdapter).let { it !== rows && it.data.size == 2 } }
        assertEquals(0L, getField<Long>(summary, "timeAfter") % 60) // from the first second of the start minute
        assertEquals(59L, getField<Long>(summary, "timeBefore") % 60) // to the last second of the end minute
    }

    @Test
    fun aQuickButtonOpensItsReconciliationAndResetBringsTodayBack() {
        val ctx = ManagerApplication.appContext
        // Stored before launch, so the panel must show these times instead of today's defaults.
        openBills { CheckTimeStore().setCheckStartTime("$today 08:00", ctx); CheckTimeStore().setCheckEndTime("$today 10:00", ctx) }
        tap("对账")
        assertTrue(texts().containsAll(listOf("$today 08:00", "$today 10:00")))
        // The quick button ignores the stored times and uses all of yesterday.
        tap("昨天")
        val yesterday = day(System.currentTimeMillis() / 1000 - 86400)
        assertTrue(top<WebViewFragment>()!!.arguments!!.getString("param_url")!!.endsWith("start=$yesterday 00:00&end=$yesterday 23:59"))
        activity.onBackPressed(); Device.idle()
        // Reset writes today's defaults back to the store and closes the panel.
        tap("重置")
        assertEquals("$today 00:00" to "$today 23:59", CheckTimeStore().getCheckStartTime(ctx) to CheckTimeStore().getCheckEndTime(ctx))
        assertFalse(tab.view!!.findViewById<View>(R.id.btn_reset).isShown) // the panel is closed
        tap("对账")
        assertTrue(texts().containsAll(listOf("$today 00:00", "$today 23:59")))
    }

    @Test
    fun theDateTabClosedByItsOwnTapLooksUnselectedAgain() {
        openBills()
        fun tabTitle(text: String) = activity.window.decorView.find { it is TextView && it.text == text } as TextView
        tap("对账")
        // While the date panel is open its tab title is coloured differently from the filter tab.
        assertNotEquals(tabTitle("筛选").currentTextColor, tabTitle("对账").currentTextColor)
        // A second tap on the same title closes the panel; its colour must return to the
        // unselected one.
        tap("对账")
        assertFalse(tab.view!!.findViewById<View>(R.id.btn_reset).isShown)
        assertEquals(tabTitle("筛选").currentTextColor, tabTitle("对账").currentTextColor)
    }

    @Test
    fun paymentDetailCreatesARefundWhoseDetailRevokesIt() {
        val (payment, detail) = openDetail(1800)
        // The detail shows the order number's last four digits, the code the refund asks for.
        assertTrue(texts().contains(payment.order_no.takeLast(4)))
        detail.mCodeInput.setText(payment.order_no.takeLast(4))
        detail.mConfirmBtn.performClick()
        waitFor("refund detail") { top<RefundDetailActivity>() != null }
        // Exactly one refund must exist for the payment.
        val refund = gw { refunds.single { it.pay.id == payment.id } }
        val shown = top<RefundDetailActivity>()!!
        waitFor("revoke offered") { shown.mRevokeRefund.visibility == View.VISIBLE }
        assertTrue(texts().contains(refund.id))
        // Revoking asks first, through the dialog fragment tagged "dialogFragment".
        shown.mRevokeRefund.performClick(); Device.idle()
        (activity.supportFragmentManager.findFragmentByTag("dialogFragment") as ConfirmDialogFragment).view!!.findViewById<View>(R.id.confirm_bt).performClick()
        // refund is the gateway's own record, so its status changes when the revoke request
        // arrives.
        waitFor("revoked") { refund.status == "revoked" }
    }

    @Test
    fun refundsOfOneDayShareOneTitleAcrossPages() {
        openBills { // 21 refunds today for mch_02: the first page holds 20
            val made = (1..21).map { pay("mch_02", null, 100 + it) }
            // Each refund is created with the last four digits of its payment's order number.
            runBlocking { made.forEach { ApiClient.createRefundAsync(Refund.CreateRefundRequest(it.id, it.order_no.takeLast(4)), "").await() } }
        }
        menuRow(3)
        waitFor("mch_02") { UserAccount.getInstance().lastId == "mch_02" && !tab.isRefreshing }
        // Shows refunds instead of payments.
        filter(R.id.view_more)
        waitFor("first page") { titles().firstOrNull()?.isRefund == true }
        val expected = gw { refunds.filter { it.pay.merchant.id == "mch_02" }.groupBy { day(it.createdAt) } }
        val list = tab.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolling to the end asks for the next page until every refund row is present.
        waitFor("all pages") { list.scrollToPosition(list.adapter!!.itemCount - 1); orders().size == expected.values.sumOf { it.size } }
        assertEquals(expected.keys.sortedDescending(), titles().map { it.date })
        for (title in titles()) {
            // Each day keeps one title whose count and amount cover all its refunds, even when
            // they span two pages.
            assertEquals(expected[title.date]!!.size, title.payment_count)
            assertEquals(expected[title.date]!!.sumOf { it.amount }.toDouble(), title.amount, 0.001)
        }
    }

    @Test
    fun theRangeMayNotExceedSixtyDays() {
        // This range ends one minute before sixty days and is accepted without a toast.
        assertEquals(true, TimeRangePicker("2024-01-01 00:00", "2024-02-29 23:59").buildTimeRangeParams()["isEffective"])
        // Lets a toast posted to the main looper show before it is counted.
        Device.idle()
        assertEquals(0, ShadowToast.shownToastCount())
        // One minute later, the span reaches sixty days and is refused. The stored end stays the
        // one from the accepted range.
        assertEquals(false, TimeRangePicker("2024-01-01 00:00", "2024-03-01 00:00").buildTimeRangeParams()["isEffective"])
        Device.idle()
        assertEquals("时间间隔不能大于60天", ShadowToast.getTextOfLatestToast())
        assertEquals("2024-02-29 23:59", CheckTimeStore().getCheckEndTime(ManagerApplication.appContext))
    }

    @Test
    fun theRefundCodeMustBeTheOrderNumbersLastFour() {
        val (payment, detail) = openDetail(900)
        // First four digits and last three digits: both are wrong codes.
        for (wrong in listOf(payment.order_no.take(4), payment.order_no.takeLast(3))) {
            detail.mCodeInput.setText(wrong)
            detail.mConfirmBtn.performClick(); settle()
            // The input keeps the wrong text.
            assertEquals(wrong, detail.mCodeInput.text.toString()) // refused before any request
        }
        // The gateway saw no refund, and no refund detail opened.
        assertTrue(gw { refunds.none { it.pay.id == payment.id } })
        assertNull(top<RefundDetailActivity>())
    }

    @Test
    fun twoDaysTappedBeforeEitherLoadsGetTheirOwnOrders() {
        openBills()
        val hold = CountDownLatch(1)
        // Holds each payments request on the server thread until both taps are done. countDown is
        // in a finally block so the server is released even if a tap throws.
        answering({ if (it.path!!.startsWith("/v1/payments?")) hold.await(); null }) {
            try { tapRow(0); tapRow(1) } finally { hold.countDown() } // the second day is tapped while the first one's orders are on the way
            waitFor("both days") { titles().take(2).all { it.isExpanded } }
        }
        for (title in titles().take(2))
            // created_at is in milliseconds. Every order under a title must be of that title's
            // day, so neither day may take the other's reply.
            assertTrue(title.subItems.isNotEmpty() && title.subItems.filter { !it.isMore }.all { day(it.created_at / 1000) == title.date })
    }

    @Test
    fun aPageOfDaysThatFailsToLoadIsOfferedAgain() {
        val m = gw { merchants.first { it.id == "mch_01" } }
        val now = System.currentTimeMillis() / 1000
        // Twenty-five succeeded payments, 10 to 34 days old, one per day.
        val old = (10..34).map { standin.GatewayStandIn.Pay("py_old$it", "old$it", m, m.checkstands[1], 100, "134567890123450000", "pay.weixin.micropay", "succeeded", now - it * 86400L) }
        // The gateway is shared by every test in the JVM, so the finally block removes these
        // payments again.
        gw { payments += old } // more than a page of days for 2号收银台
        try {
            openBills()
            menuRow(2)
            waitFor("cs_0102") { UserAccount.getInstance().lastId == "cs_0102" && !tab.isRefreshing }
            val list = tab.view!!.findViewById<RecyclerView>(R.id.recyclerView)
            // Scrolls to the last row and returns it when it is a TextView, the list's footer.
            fun footer(): TextView? { list.scrollToPosition(list.adapter!!.itemCount - 1); Device.idle(50); return list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)?.itemView as? TextView }
            // Drops the connection on requests for a later page (starting_after) only, so the
            // first page still loads.
            answering({ if (it.path!!.startsWith("/v1/bills?") && "starting_after" in it.path!!) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) else null }) {
                waitFor("next page failed") { footer()?.text == "加载失败，请点我重试" }
            }
            // The default dispatcher is back in place, so the retried page now loads.
            footer()!!.performClick()
            waitFor("all days") { footer(); titles().map { it.date } == days("mch_01", "cs_0102") }
        } finally { gw { payments -= old } }
    }

    @Test
    fun aCheckstandWithNoNameIsHighlightedWhenChosen() {
        // Serves the gateway's normal merchants reply with one checkstand name replaced by an
        // empty one.
        answering({ if (it.path!!.startsWith("/v2/merchants")) gw.dispatch(it).apply { setBody(body!!.readUtf8().replace("\"2号收银台\"", "\"\"")) } else null }) { openBills() }
        menuRow(2)
        waitFor("cs_0102") { UserAccount.getInstance().lastId == "cs_0102" && !tab.isRefreshing }
        val menu = tab.view!!.find { it is RecyclerView && it.adapter is MenuAdapter } as RecyclerView
        tab.dropDownMenu.find { it is TextView }!!.performClick(); Device.idle()
        fun color(position: Int) = menu.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.tv_menu_shop_name).currentTextColor
        // The chosen row with no name is drawn in opacity_blue; the row above stays black.
        assertEquals(android.support.v4.content.ContextCompat.getColor(activity, R.color.opacity_blue), color(2))
        assertEquals(android.support.v4.content.ContextCompat.getColor(activity, R.color.black), color(1))
    }

    @Test
    fun aSummaryLeftWithoutBillsClosesAndACancelledPickKeepsTheShownRange() {
        openBills()
        val start = System.currentTimeMillis() / 1000 - 86400 * 3
        fun summary(): CheckBillActivity {
            main.startTabFragment(CheckBillActivity.newInstance("brand_01", "mch_01", "cs_0101", start, start + 86400)); Device.idle()
            return top<CheckBillActivity>()!!
        }
        var asked = false
        // Every checking request fails with 500 while this block runs, and asked records that one
        // was sent.
        answering({ if (it.path!!.startsWith("/v1/bills/checking")) MockResponse().setResponseCode(500).also { asked = true } else null }) {
            val failed = summary()
            // After the failure the loading view must hide.
            waitFor("failure") { asked && failed.mLoadingView.visibility == View.GONE }
        }
        activity.onBackPressed(); Device.idle(100)
        // Going back closes the summary.
        assertNull(top<CheckBillActivity>())

        val shown = summary()
        val rows = { shown.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter as ExpandableItemAdapter }
        val first = rows()
        waitFor("summary rows") { first.data.size == 2 }
        shown.mRangeStartTime.performClick()
        turn(shown.view!!.findViewById(R.id.start_time), 0, -1) // a year earlier, then cancelled
        // Cancel must keep the range that was shown before the wheel was turned.
        shown.mCancelBtn.performClick()
        shown.mRangeStartTime.performClick(); shown.mConfirmBtn.performClick()
        waitFor("range asked again") { rows().let { it !== first && it.data.size == 2 } }
        // The start is cut to its minute: with start = 1000, start % 60 is 40, giving 960.
        assertEquals(start - start % 60, getField<Long>(shown, "timeAfter"))
    }
}
