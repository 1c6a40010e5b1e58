/*
 * Shows the selected merchant's or checkstand's transactions as day titles with expandable order
 * rows. It also offers a drop-down for choosing that merchant or checkstand, and a filter and
 * reconciliation menu. onCreateView builds the views, flattens the logged-in user's merchants into
 * menu sections and registers for EventBus, then selectDefaultMerchant starts the first load.
 * loadBills turns the shared billRequest into a string map and fetchBillPage fills itemAdapter
 * from a coroutine, while tapping a day title makes loadBillDetails fill that title's orders. When
 * the filter's checkbox is on, loadRefunds fills the list with refunds grouped by day instead. The
 * selected section is persisted through UserAccount lastPosition and lastId, and a day's load-more
 * row is tracked through itemAdapter loadType and offset.
 */
package com.sysaren.app.speaker.features.main.transactions

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import butterknife.BindView
import butterknife.ButterKnife
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oushangfeng.pinnedsectionitemdecoration.PinnedHeaderItemDecoration
import com.oushangfeng.pinnedsectionitemdecoration.callback.OnHeaderClickAdapter
import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.bean.Bill
import com.sysaren.app.speaker.bean.BillDetail
import com.sysaren.app.speaker.bean.Coordinate
import com.sysaren.app.speaker.bean.MenuSection
import com.sysaren.app.speaker.bean.Order
import com.sysaren.app.speaker.bean.Refund
import com.sysaren.app.speaker.bean.Target
import com.sysaren.app.speaker.bean.User
import com.sysaren.app.speaker.event.EventTag
import com.sysaren.app.speaker.event.MqttStatusEvent
import com.sysaren.app.speaker.event.UpdateOrderEvent
import com.sysaren.app.speaker.notification.LocationHelper
import com.sysaren.app.speaker.base.UnbindingFragment
import com.sysaren.app.speaker.storage.CheckTimeStore
import com.sysaren.app.speaker.features.main.MainFragment
import com.sysaren.app.speaker.features.main.counter.CalculateFragment
import com.sysaren.app.speaker.features.shared.views.AlwaysMarqueeTextView
import com.sysaren.app.speaker.features.shared.views.DateSelectorView
import com.sysaren.app.speaker.features.shared.views.DropDownMenu
import com.sysaren.app.speaker.features.shared.views.FilterView
import com.sysaren.app.speaker.features.shared.views.ListDividerDecoration
import com.sysaren.app.speaker.features.shared.webview.WebViewFragment
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.util.EventTracker
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

/**
 * Bills创建日期为ms，interval为ms，默认获取二十条数据  <br></br>
 * Refund创建日期为s。。
 */
class FirstTabFragment : UnbindingFragment(), FilterView.FilterViewListener,
        DateSelectorView.DateSelectorListener {
    /**
     * ButterKnife assigns the bound views in onCreateView before any setup method runs, so they
     * can't be read earlier.
     */
    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar
    @BindView(R.id.iv_toolbar_right)
    lateinit var mRightBtn: ImageView
    /**
     * Hosts the two popups named by tabNames, the filter view and the date selector, over
     * contentView.
     */
    @BindView(R.id.filtrate_menu)
    lateinit var mFiltrateMenu: DropDownMenu
    /**
     * Hosts the merchant and checkstand list built by setupMenu, wrapped around mContentLayout.
     */
    @BindView(R.id.drop_down_menu)
    lateinit var mDropDownMenu: DropDownMenu
    @BindView(R.id.loading_indicator)
    lateinit var mLoadingView: AVLoadingIndicatorView
    @BindView(R.id.content_layout)
    lateinit var mContentLayout: RelativeLayout

    /**
     * Read once in onCreateView; its data list is the merchant list that buildMenuSections and
     * setupMenu read.
     */
    private lateinit var userInfo: User
    private lateinit var menuAdapter: MenuAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var filterView: FilterView
    private lateinit var hintLayout: LinearLayout
    private lateinit var hintText: AlwaysMarqueeTextView
    private lateinit var dateSelectorView: DateSelectorView
    /**
     * Holds one flat row list: day titles (Bill.BillTitle) followed, when expanded, by their order
     * rows; the click handler treats view type 0 as a title, 1 as an order and 2 as a load-more
     * row.
     */
    internal lateinit var itemAdapter: ExpandableItemAdapter

    private val views = ArrayList<View>()
    private val tabNames = arrayOf("筛选", "对账")
    /**
     * The title tapped last, or the one being filled; addDetailsToTitle finds it in the list by
     * identity.
     */
    private lateinit var billTitle: Bill.BillTitle
    /**
     * Shared by loadBills and loadRefunds across calls, so each load sets limit, merchant_id,
     * starting_after and trade_type again before it is serialized.
     */
    private val billRequest = Bill.Request()
    /**
     * Each merchant header followed by its checkstands; the same list backs menuAdapter, so menu
     * positions index both.
     */
    private lateinit var menuSectionList: List<MenuSection>

    /**
     * Holds the reconciliation start and end times that onResume restores into the date selector.
     */
    private val localCache = CheckTimeStore()
    private val appContext: Context = ManagerApplication.appContext
    private lateinit var contentView: View
    /**
     * True from fetchBillPage's start until its coroutine finishes; loadBills returns at once
     * while it is set, so an overlapping bill load is dropped, not queued.
     */
    internal var isRefreshing: Boolean = false
    /**
     * A tap on the pinned header toggles the title at that adapter position, as a tap on the title
     * row does.
     */
    private var headerListener: OnHeaderClickAdapter =
            object : OnHeaderClickAdapter() {
                override fun onHeaderClick(view: View, id: Int, position: Int) {
                    toggleBillTitle(position)
                }
            }

    /**
     * Needs contentView, so setupContentView must run first; popups are added in tabNames order,
     * filter first, and this fragment listens to both.
     */
    private fun setupFilterMenu() {
        val popupViews = ArrayList<View>()
        filterView = FilterView(this)
        popupViews.add(filterView.getView())
        dateSelectorView = DateSelectorView(this)
        popupViews.add(dateSelectorView.getDateSelectorView())
        mFiltrateMenu.setupMenu(tabNames.asList(), popupViews, contentView)
    }

    /**
     * Builds the merchant popup: a vertical container with an arrow image above a padded box that
     * holds a RecyclerView of menu sections, added to views as mDropDownMenu's only popup.
     */
    private fun setupMenu() {
        val containerParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Both containers share match-parent width and wrap-content height.
        val menuParams = ViewGroup.LayoutParams(containerParams)

        val menuContainer = LinearLayout(hostActivity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = menuParams
            addView(ImageView(this@FirstTabFragment.context).apply {
                setImageResource(R.drawable.shape_drop_down_menu_direction)
            })
        }
        // 设置商户列表
        val contentContainer = LinearLayout(hostActivity).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are raw pixels, not dp.
            setPadding(0, 18, 0, 12)
            setBackgroundResource(R.drawable.shape_drop_down_menu_content_container)
            layoutParams = menuParams
        }

        val recyclerView = RecyclerView(hostActivity).apply {
            val dividerColor = ContextCompat.getColor(ManagerApplication.appContext, R.color.divider)
            addItemDecoration(ListDividerDecoration(hostActivity, 0, 1, dividerColor))
            layoutManager = LinearLayoutManager(hostActivity)
            setHasFixedSize(true)
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        contentContainer.addView(recyclerView)

        // Built before the adapter because the adapter is given this list, which keeps menu
        // positions equal to menuSectionList indexes.
        menuSectionList = buildMenuSections()
        menuAdapter = MenuAdapter(R.layout.drop_down_menu_item,
                R.layout.drop_down_menu_header, menuSectionList)
        recyclerView.adapter = menuAdapter
        LogUtils.a("FirstTabFragment", "MenuAdapter init")
        menuContainer.addView(contentContainer)
        views.add(menuContainer)

        menuAdapter.setOnItemClickListener { _, _, position ->
            val section: MenuSection = menuAdapter.getItem(position) ?: return@setOnItemClickListener
            // A cashier merchant's header can't be picked while it has checkstands; only its
            // checkstand rows load data. For rows [M, A, B] with M a cashier merchant, tapping M
            // does nothing and tapping A loads A's bills.
            if ("merchant_cashier" == section.merchant.role && section.isHeader) {
                val checkstands = section.merchant.checkstands
                if (checkstands != null && !checkstands.isEmpty()) {
                    return@setOnItemClickListener
                }
            }
            // Tapping the row already selected only closes the popup, unless refunds are shown;
            // then it reloads so the list goes back to bills.
            if (menuAdapter.selectedPosition == position && !filterView.isCheckBoxChecked) {
                dropDownMenu.hidePopup()
                return@setOnItemClickListener
            }
            if (section.isHeader) {
                EventTracker.track("switch_merchant")//统计日志:切换商户
            } else {
                EventTracker.track("switch_checkstand")//statics: switch checkstand//
            }
            // Clearing the request and the filter makes the new section start unfiltered;
            // switchCompany true makes loadBills use the tapped position instead of the stored
            // lastPosition.
            billRequest.clearData()
            filterView.uncheckAll()
            loadBills(position, false, true, true)
        }

        //加载商户侧边栏
        val list: MutableList<String> = ArrayList()
        // The tab starts with the first merchant's "name-sub_name" until setCheckItem replaces it.
        // With null data, null != 0 holds and the menu is set up with no tab text; with an empty
        // list it isn't set up.
        if (userInfo.data?.size != 0) {
            val merchantInfoList = userInfo.data
            val merchant = merchantInfoList?.get(0)
            if (merchant != null) {
                list.add(merchant.name + "-" + merchant.sub_name)
            }
            mDropDownMenu.setupMenu(list, views, mContentLayout)
        }
    }

    /**
     * Opens the counter screen for the selected menu section; nothing happens when that position
     * has no item.
     */
    private fun setupRightButton() {
        mRightBtn.visibility = View.VISIBLE
        mRightBtn.setOnClickListener {
            //statics: scan code collection//
            EventTracker.track("scan_code_click")
            val item = menuAdapter.getItem(menuAdapter.selectedPosition)
            if (item != null) {
                val mainFragment = parentFragment as MainFragment?
                mainFragment?.startTabFragment(CalculateFragment.newInstance(item))
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun setupContentView() {
        // Inflated without a parent, hence the lint suppression; it becomes the content under
        // mFiltrateMenu.
        contentView = LayoutInflater.from(hostActivity).inflate(R.layout.fragment_content_layout, null)
        hintLayout = contentView.findViewById(R.id.hint_content)
        hintText = hintLayout.findViewById(R.id.new_message_scroll)
        recyclerView = contentView.findViewById(R.id.recyclerView)
        // Closing hides the connection hint only until the next disconnected MQTT status shows it
        // again.
        contentView.findViewById<View>(R.id.close).setOnClickListener {
            hintLayout.visibility = View.GONE
        }
        recyclerView.layoutManager = LinearLayoutManager(hostActivity)

        // The builder's 0 is the title view type, so day titles stay pinned at the top while their
        // orders scroll.
        val decoration = PinnedHeaderItemDecoration.Builder(0)
        decoration.setHeaderClickListener(headerListener)
        recyclerView.addItemDecoration(decoration.create())

        recyclerView.setHasFixedSize(true)
        // Starts empty; fetchBillPage or loadRefunds fills it.
        itemAdapter = ExpandableItemAdapter(null)
        // Reaching the end asks refreshFilteredList for the next page of whichever mode is shown.
        itemAdapter.setOnLoadMoreListener({
            refreshFilteredList()
        }, recyclerView)
        recyclerView.adapter = itemAdapter
        itemAdapter.setOnItemClickListener { adapter, view, position ->
            when (adapter.getItemViewType(position)) {
                0 -> toggleBillTitle(position)
                1 -> {
                    val order = adapter.getItem(position) as Order
                    val mainFragment = parentFragment as MainFragment?
                    if (mainFragment != null) {
                        // Refunds and payments open different detail pages, both keyed by
                        // order.id.
                        if (order.isRefund) {
                            val url = String.format("https://business.merchant.example/b/v1/refund/info/%s", order.id)
                            val title = resources.getString(R.string.refund_detail)
                            mainFragment.startTabFragment(WebViewFragment.newInstance(url, title, true))
                        } else {
                            val url = String.format("https://business.merchant.example/b/v1/payment/%s", order.id)
                            val title = resources.getString(R.string.order_detail)
                            mainFragment.startTabFragment(WebViewFragment.newInstance(url, title, true))
                        }
                        EventTracker.track("look_order_detail")//statistics: look order detail//
                    }
                }
                // Acts only while the row shows its load-more button or its loading view. loadType
                // 1001 on adapter and row marks a load in progress, and offset remembers the row
                // so loadBillDetails appends instead of filling a title.
                2 -> {
                    val loadMoreView = view.findViewById<View>(R.id.click_load_more_view)
                    val loadingMoreView = view.findViewById<View>(R.id.consecutive_loading)
                    if (loadMoreView.visibility == View.VISIBLE || loadingMoreView.visibility == View.VISIBLE) {
                        val placeholder = adapter.getItem(position) as Order?
                        itemAdapter.loadType = 1001
                        itemAdapter.offset = position
                        if (placeholder != null) {
                            placeholder.loadType = 1001
                            itemAdapter.notifyItemChanged(position)
                        }
                        // A fresh request, so the list-level cursor in billRequest is not reused.
                        val billRequest = Bill.Request()
                        val section = menuAdapter.data[menuAdapter.selectedPosition]
                        val checkstand = section.t
                        if (checkstand != null) {
                            billRequest.checkstand_id = checkstand.id
                        }
                        // The cursor is the order just above this row. With rows [title, o1, o2,
                        // more] and a tap on row 3, starting_after is o2's id.
                        val nextOrder = adapter.getItem(position - 1) as Order
                        billRequest.starting_after = nextOrder.id
                        // The row's parent title gives loadBillDetails the day whose time range is
                        // queried.
                        loadBillDetails(billRequest, itemAdapter.getParentPosition(itemAdapter.getItem(position) as MultiItemEntity))
                    }
                }
            }
        }
    }

    /**
     * Reloads the first page of the mode shown; isRefresh re-applies the selection, and
     * switchCompany false lets the stored lastPosition win.
     */
    private fun refreshCurrent() {
        val menuPosition = menuAdapter.selectedPosition
        if (filterView.isCheckBoxChecked) {
            loadRefunds(menuPosition, false)
        } else {
            loadBills(menuPosition, false, true, false)
        }
    }

    /**
     * Loads the next page; isRefresh and switchCompany are false, so the selection is not
     * re-applied.
     */
    private fun refreshFilteredList() {
        if (filterView.isCheckBoxChecked) {
            loadRefunds(menuAdapter.selectedPosition, true)
        } else {
            val menuPosition = menuAdapter.selectedPosition
            loadBills(menuPosition, true, false, false)
        }
    }

    private fun refreshData() {
        refreshCurrent()
    }

    /**
     * Runs in GlobalScope, not tied to this fragment's lifecycle; a failure is only logged.
     */
    private fun launchReportDeviceTask(): Job = GlobalScope.launch(Dispatchers.IO) {
        try {
            ApiClient.reportDeviceAsync().await()
        } catch (e: Exception) {
            LogUtils.a("FirstTabFragment", "report except:$e")
        }
    }

    /**
     * Returns without sending when there is no helper or no known location. Longitude and latitude
     * go as strings with the device IPv4 address.
     */
    private fun uploadLocation() {
        val locationHelper = LocationHelper.getInstance(ManagerApplication.appContext) ?: return
        val location = locationHelper.location ?: return
        val longitude = location.longitude.toString()
        val latitude = location.latitude.toString()
        val loc = com.sysaren.app.speaker.bean.Location(longitude, latitude)
        val clientIP = NetworkUtils.getIPAddress(true)
        val coordinate = Coordinate(loc, clientIP)
        LogUtils.a("FirstTabFragment",
                "纬度：" + location.latitude + " 经度：" + location.longitude + " IP: " + NetworkUtils.getIPAddress(true))
        GlobalScope.launch(Dispatchers.IO) {
            try {
                ApiClient.uploadCoordinateAsync(coordinate).await()
            } catch (e: Exception) {
                LogUtils.a("FirstTabFragment", "upload location except:$e")
            }
        }
    }

    /**
     * Paired with the unregister in onDestroyView; both run once per view.
     */
    private fun registerEventBus() {
        EventBus.getDefault().register(this)
    }

    /**
     * 选择上次查看的商户,设置为默认商户
     */
    private fun selectDefaultMerchant() {
        // Finds the first row whose header merchant id or checkstand id equals the stored lastId,
        // ignoring case. For rows [M1, C1, M2] and lastId equal to M2's id, position ends at 2.
        val lastMerchantId = UserAccount.getInstance().lastId
        val defaultPosition = 0
        var position = defaultPosition
        val sectionNumber = menuSectionList.size
        while (position < sectionNumber) {
            if (menuSectionList[position].isHeader) {
                if (menuSectionList[position].merchant.id.equals(lastMerchantId, ignoreCase = true)) {
                    break
                }
            } else {
                if (menuSectionList[position].t.id.equals(lastMerchantId, ignoreCase = true)) {
                    break
                }
            }
            position++
        }
        // With no match the scan ends at sectionNumber and falls back to row 0.
        if (position == sectionNumber) {
            position = defaultPosition
        }
        val latestMerchant: MenuSection? = menuAdapter.getItem(position)
        // The drop-down has one tab, so its index is 0.
        mDropDownMenu.setCurrentPosition(0)
        // With no stored id, row 0 is used, except that a cashier merchant with checkstands at row
        // 0 is skipped for row 1, its first checkstand, since that header can't be chosen.
        if (latestMerchant != null && TextUtils.isEmpty(lastMerchantId)) {
            if ("merchant_cashier" == latestMerchant.merchant.role && latestMerchant.merchant.checkstands != null) {
                val checkstands = latestMerchant.merchant.checkstands!!
                if (!checkstands.isEmpty()) {
                    loadBills(1, false, true, true)
                    return
                }
            }
            loadBills(defaultPosition, false, true, true)
        } else {
            loadBills(position, false, true, true)
        }
    }

    /**
     * Flattens merchants into headers titled "name-sub_name", each followed by its checkstand
     * rows, which carry their merchant. Merchant A with checkstands x and y plus merchant B with
     * none gives [A, x, y, B]. Null data gives an empty list, and loadBills then returns at once.
     */
    private fun buildMenuSections(): List<MenuSection> {
        val menuSectionData: MutableList<MenuSection> = ArrayList()
        val merchants = userInfo.data
        if (merchants != null) {
            for (merchant in merchants) {
                menuSectionData.add(MenuSection(true, merchant.name + "-" + merchant.sub_name, merchant))
                val checkstands = merchant.checkstands
                if (checkstands != null && !checkstands.isEmpty()) {
                    for (checkstand in checkstands) {
                        menuSectionData.add(MenuSection(checkstand, merchant))
                    }
                }
            }
        }
        return menuSectionData
    }

    /**
     * Opens the reconciliation page for today from 00:00 to 23:59, the date formatted yyyy-MM-dd
     * in the default locale.
     */
    override fun onTodayClick() {
        //对账视图(今天)
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val strTime = TimeUtils.getNowString(format)
        val url = "https://business.merchant.example/b/bills/lists?start=$strTime 00:00&end=$strTime 23:59"
        val mainFragment = parentFragment as MainFragment
        mainFragment.startTabFragment(WebViewFragment.newInstance(url, "对账", true))
    }

    /**
     * Applies the filter: clears the cursor and loads page one of refunds or bills by the
     * checkbox. switchCompany false uses the stored lastPosition, and the selection is not
     * re-applied.
     */
    override fun onConfirm() {
        billRequest.starting_after = null
        if (filterView.isCheckBoxChecked) {
            loadRefunds(menuAdapter.selectedPosition, false)
        } else {
            loadBills(menuAdapter.selectedPosition, false, false, false)
        }
        mFiltrateMenu.hidePopup()
    }

    /**
     * Resetting always reloads page one of bills, whatever the checkbox shows.
     */
    override fun onReset() {
        //重置
        billRequest.starting_after = null
        loadBills(menuAdapter.selectedPosition, false, false, false)
        mFiltrateMenu.hidePopup()
    }

    /**
     * getStringByNow with -1 and a one-day unit of 86400000 ms gives yesterday's date.
     */
    override fun onYesterdayClick() {
        //对账视图(昨天)
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val strTime = TimeUtils.getStringByNow(-1L, format, 86400000)
        val url = "https://business.merchant.example/b/bills/lists?start=$strTime 00:00&end=$strTime 23:59"
        val mainFragment = parentFragment as MainFragment
        mainFragment.startTabFragment(WebViewFragment.newInstance(url, "对账", true))
    }

    /**
     * The order matters: the right button, content view and menus must exist before the EventBus
     * registration and selectDefaultMerchant, whose load touches the adapters and views.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.main_first_tab_layout, container, false)
        setUnbinder(ButterKnife.bind(this, view))
        // The account must hold a logged-in User here, or the cast throws.
        userInfo = UserAccount.getInstance().user as User
        setupRightButton()
        setupContentView()
        setupMenu()
        setupFilterMenu()
        registerEventBus()
        selectDefaultMerchant()
        return view
    }

    /**
     * Unregistering before the view goes stops handlers from touching hintLayout and itemAdapter
     * after the view is destroyed.
     */
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * EventBus's default thread mode runs this on the posting thread, and it changes views
     * directly. Disconnected shows the hint with the event's text; connected hides it.
     */
    @Subscribe
    fun onMQTTStatusEvent(event: MqttStatusEvent) {
        val connected = event.connected
        val describe = event.describe
        if (connected) {
            hintLayout.visibility = View.GONE
        } else {
            hintLayout.visibility = View.VISIBLE
            hintText.text = describe
        }
    }

    /**
     * A stored start and end time, when both exist, replace the selector's defaults; then page one
     * is reloaded on each resume.
     */
    override fun onResume() {
        super.onResume()
        // 如果有存储的开始时间与结束时间,使用该时间不使用默认
        if (localCache.getCheckStartTime(appContext) != null && localCache.getCheckEndTime(appContext) != null) {
            dateSelectorView.setStartTime(localCache.getCheckStartTime(appContext) as String)
            dateSelectorView.setEndTime(localCache.getCheckEndTime(appContext) as String)
        }

        refreshData()
    }

    /**
     * Any EventTag reloads page one of the current mode.
     */
    @Subscribe
    fun onSelectedEvent(eventTag: EventTag) {
        refreshData()
    }

    /**
     * A pushed order is ignored while refunds are shown. Otherwise it goes into today's title, and
     * the location and a device report are then sent.
     */
    @Subscribe
    fun onUpdateBillList(updateOrderEvent: UpdateOrderEvent) {
        LogUtils.a("EVENT", "FirstFragment onUpdateBillList")
        if (filterView.isCheckBoxChecked) {
            return
        }
        val order = updateOrderEvent.order
        addOrderToLatest(order)
        uploadLocation()
        launchReportDeviceTask()
    }

    /**
     * 点击了对账
     */
    override fun onWeekClick() {
        // If getWeekIndex returns k for now, offsetDay is 1-k, and the range runs from offsetDay-6
        // to offsetDay days from today. For k = 4, offsetDay is -3, so the range is today-9 to
        // today-3.
        val now = System.currentTimeMillis()
        val offsetDay: Int = -(TimeUtils.getWeekIndex(now) - 1) //相对偏移
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val startTime = TimeUtils.getStringByNow((offsetDay - 6).toLong(), format, 86400000)
        val endTime = TimeUtils.getStringByNow(offsetDay.toLong(), format, 86400000)
        val url = "https://business.merchant.example/b/bills/lists?start=$startTime 00:00&end=$endTime 23:59"
        val mainFragment = parentFragment as MainFragment
        mainFragment.startTabFragment(WebViewFragment.newInstance(url, "对账", true))
    }

    /**
     * 点击了"本月对账"
     */
    override fun onMonthClick() {
        //对账视图(本月)
        val menuSection = menuSectionList[menuAdapter.selectedPosition]
        // The page is keyed by the selected row's merchant id, so a checkstand row uses its owning
        // merchant.
        val tabUrl = String.format("https://business.merchant.example/b/v1/bill/month/%s", menuSection.merchant.id)
        val mainFragment = parentFragment as MainFragment
        mainFragment.startTabFragment(WebViewFragment.newInstance(tabUrl, "对账", true))
    }

    /**
     * Exposed for the menu click listener, which closes the popup through it.
     */
    val dropDownMenu: DropDownMenu
        get() = mDropDownMenu

    /**
     * Read inside the load coroutines to hide or show the spinner.
     */
    val loadingView: AVLoadingIndicatorView
        get() = mLoadingView

    /**
     * Rows that aren't titles are ignored. A loaded title just expands or collapses; an unloaded
     * one fetches its day's orders, narrowed to the checkstand when a checkstand row is selected.
     */
    private fun toggleBillTitle(position: Int) {
        val item: MultiItemEntity? = itemAdapter.getItem(position)
        when (item) {
            !is Bill.BillTitle -> return
            else -> {
                // clickPosition and billTitle record the tapped title. When the response arrives,
                // loadBillDetails sets billTitle to the title of its own request for
                // addDetailsToTitle.
                itemAdapter.clickPosition = position
                val date = item
                billTitle = date
                if (date.isLoad) { // 已经加载,直接显示
                    if (date.isExpanded) {
                        itemAdapter.collapse(position, true)
                    } else {
                        itemAdapter.expand(position, true)
                    }
                } else { // 未加载,加载数据
                    // A fresh request keeps billRequest's page cursor out of the per-day query.
                    val request = Bill.Request()
                    val menuSection = menuAdapter.data[menuAdapter.selectedPosition]
                    val checkstand = menuSection.t
                    if (checkstand != null) { // 收银员
                        request.checkstand_id = checkstand.id
                    }
                    loadBillDetails(request, position)
                }
            }
        }
    }

    /**
     * 发送网络请求获取Bills
     * @param isLoadMore 是否为加载更多
     */
    private fun loadBills(position: Int, isLoadMore: Boolean, isRefresh: Boolean, switchCompany: Boolean) {
        // No menu sections means nothing to query.
        if (menuAdapter.data.size == 0) {
            return
        }
        if (isRefreshing) {
            LogUtils.a("FirstTabFragment", "mIsRefresh= $isRefreshing")
            return
        }
        var menuPosition = position
        // Unless switching, a stored lastPosition (-1 means none) overrides the argument.
        // onConfirm passing 0 with lastPosition 3 loads section 3.
        if (!switchCompany) {
            val lastPosition = UserAccount.getInstance().lastPosition
            if (lastPosition != -1) {
                menuPosition = lastPosition
            }
        }
        LogUtils.a("FirstTabFragment", "mIsRefresh: $isRefreshing")
        // The spinner covers only first pages; load-more shows its own footer.
        if (!isLoadMore) {
            mLoadingView.visibility = View.VISIBLE
        }
        val menuSection = menuAdapter.data[menuPosition]
        val checkstand = menuSection.t
        // A merchant header clears checkstand_id so results cover the whole merchant.
        if (checkstand != null) {
            billRequest.checkstand_id = checkstand.id
        } else {
            billRequest.checkstand_id = null
        }
        // The page size is 20.
        billRequest.limit = 20
        billRequest.merchant_id = menuSection.merchant.id
        // The cursor is the id of the list's last title, or the parent title of the last row when
        // that row is an order. For [T1, o1, T2, o2, o3], o3's parent is T2, so starting_after is
        // T2's id.
        if (isLoadMore) { //获取商户上次获取Bills最老的一天
            val bills = itemAdapter.data
            val oldest = bills[bills.size - 1]
            if (oldest is Bill.BillTitle) {
                billRequest.starting_after = oldest.id
            } else {
                val billTitlePosition = itemAdapter.getParentPosition(oldest)
                val title = itemAdapter.data[billTitlePosition] as Bill.BillTitle
                billRequest.starting_after = title.id
            }
        } else {
            billRequest.starting_after = null
        }
        // Selected trade types are joined with commas; none selected gives an empty string.
        billRequest.trade_type = TextUtils.join(",", filterView.selectedTradeTypes)
        // The round trip through JSON turns each request field into a query parameter; Gson leaves
        // out null fields, and numbers come back as text, so limit becomes "20".
        val token = object : TypeToken<Map<String, String>>() {}.type
        val params: Map<String, String> = Gson().fromJson(Gson().toJson(billRequest), token)

        // A header queries the merchant target by merchant id; a checkstand row queries the
        // checkstand target by checkstand id.
        if (menuSection.isHeader) {
            val targetId: String = menuSection.merchant.id
            val queryTarget = Target("merchant", targetId)
            fetchBillPage(queryTarget, menuPosition, isLoadMore, params, isRefresh)
        } else {
            val checkstandId: String = menuSection.t.id!!
            val queryTarget = Target("checkstand", checkstandId)
            fetchBillPage(queryTarget, menuPosition, isLoadMore, params, isRefresh)
        }
    }

    /**
     * isRefreshing is set before the launch, so a loadBills call made while this request runs
     * returns early. The coroutine runs on the main thread and awaits requestBills. A first page
     * replaces the rows and a next page is appended by addBills. The selection is applied only
     * after data arrives, and a failed first page leaves the old rows.
     */
    private fun fetchBillPage(queryTarget: Target, menuPosition: Int, isLoadMore: Boolean, params: Map<String, String>, isRefresh: Boolean) {
        isRefreshing = true
        LogUtils.a("FirstTabFragment", "start refresh :$isRefreshing")
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val bill = requestBills(queryTarget, params).await()
                loadingView.visibility = View.GONE
                if (isLoadMore) {
                    addBills(bill)
                } else {
                    itemAdapter.setNewData(bill.data)
                    // With no later page, load-more is ended so the end of the list no longer asks
                    // for more.
                    if (!bill.has_more) {
                        itemAdapter.loadMoreEnd(true)
                    }
                }
                if (isRefresh) {
                    setCheckItem(menuPosition)
                }
            } catch (e: Exception) {
                LogUtils.a("FirstTabFragment", "bill except:$e")
                loadingView.visibility = View.GONE
                // A failed next page offers its retry on the load-more row.
                if (isLoadMore) {
                    itemAdapter.loadMoreFail()
                }
            } finally {
                // Cleared on success and failure alike, or every later bill load would be dropped.
                isRefreshing = false
            }
        }
    }

    /**
     * The call is wrapped in a GlobalScope async, and the caller awaits the returned Deferred.
     */
    suspend fun requestBills(queryTarget: Target, params: Map<String, String>): Deferred<Bill> {
        return GlobalScope.async {
            ApiClient.getBillsAsync(queryTarget, params).await()
        }
    }

    /**
     * 发送网络请求获取Refunds
     */
    private fun loadRefunds(position: Int, isLoadMore: Boolean) {
        // A stored lastPosition always overrides the argument here; there is no switchCompany
        // parameter and no isRefreshing check.
        var menuPosition = position
        val lastPosition = UserAccount.getInstance().lastPosition
        if (lastPosition != -1) {
            menuPosition = lastPosition
        }
        if (!isLoadMore) {
            mLoadingView.visibility = View.VISIBLE
        }
        val menuSection = menuAdapter.data[menuPosition]
        val checkstand = menuSection.t
        // checkstand_id is set for a checkstand row and otherwise left as the previous load set
        // it.
        if (checkstand != null) {
            billRequest.checkstand_id = checkstand.id
        }
        billRequest.limit = 20
        billRequest.merchant_id = menuSection.merchant.id
        // The cursor is the id of the last refund row shown, taken from the last title's last
        // sub-item when the last row is a title.
        if (isLoadMore) { //刷新Bills,获取商户上次获取Bills最老的一天
            val bills = itemAdapter.data
            val title = bills[bills.size - 1]
            if (title is Bill.BillTitle) {
                val order = title.getSubItem(title.subItems.size - 1)
                billRequest.starting_after = order.id
            } else {
                billRequest.starting_after = (title as Order).id
            }
        } else {
            billRequest.starting_after = null
        }
        billRequest.trade_type = TextUtils.join(",", filterView.selectedTradeTypes)
        val token = object : TypeToken<Map<String, String>>() {}.type
        val params: Map<String, String> = Gson().fromJson(Gson().toJson(billRequest), token)
        LogUtils.a("FirstTabFragment", "refund params:$params")
        // Runs on the main thread and does the network call on the IO dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                var refunds: Refund? = null
                withContext(Dispatchers.IO) {
                    refunds = ApiClient.getRefundsAsync(params).await()
                }
                LogUtils.a("FirstTabFragment", "refund results:$refunds")
                loadingView.visibility = View.GONE
                // A null result or null data only hides the spinner; the rows stay as they were.
                if (refunds == null) {
                    return@launch
                }
                if (refunds?.data == null) {
                    return@launch
                }
                val refundBills = refunds!!.data!!
                // The date of the last row shown, set only for load-more; refunds of that date are
                // added to the existing title instead of starting a duplicate one.
                var refreshDate = ""
                if (isLoadMore && itemAdapter.data.size > 0) {
                    val bills = itemAdapter.data
                    val bill = bills[bills.size - 1]
                    val time: Long
                    if (bill is Bill.BillTitle) {
                        time = bill.getSubItem(bill.subItems.size - 1).created_at
                    } else {
                        time = (bill as Order).created_at
                    }
                    val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    refreshDate = TimeUtils.millis2String(time, format)
                }

                // Refunds are walked in response order, and those without a payment are skipped.
                // Each date change starts a new title whose id and amount come from its first
                // refund, and later refunds of that date add to the title's amount and count.
                // Refunds r1 (day D, 5.0), r2 (D, 3.0) and r3 (day E, 2.0) give title D with
                // amount 8.0 and orders r1, r2, then title E with 2.0.
                val billTitles = ArrayList<Bill.BillTitle>()
                var lastDate: String? = null
                var title: Bill.BillTitle? = null
                for (j in refundBills.indices) {
                    val refundBill = refundBills[j]
                    if (refundBill.payment != null) {
                        val date = refundBills[j].created_at * 1000L
                        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        val dateString = TimeUtils.millis2String(date, format)
                        if (dateString == lastDate) {
                            //同一天退款
                            if (title == null) {
                                continue
                            }
                            val orderId: String = refundBill.id!!
                            val amount: Double = refundBill.amount!!
                            val payment = refundBill.payment
                            val user = payment?.user
                            val merchant = payment?.merchant
                            val checkstand = payment?.checkstand
                            val loadCreateTime = refundBill.created_at
                            val createTime = refundBill.created_at
                            val tradeType = payment?.trade_type
                            val order = Order(orderId, amount, user, merchant, checkstand, loadCreateTime, createTime, tradeType)
                            order.isRefund = true
                            // On load-more, a refund dated refreshDate joins the title that owns
                            // the list's last row. If that title is expanded, the order is also
                            // appended as a row at the end so it shows.
                            if (isLoadMore && refreshDate == dateString) { //刷新时,该天的数据恢复完整
                                val titlePosition = itemAdapter.getParentPosition(itemAdapter.data[itemAdapter.data.size - 1])
                                val parentTitle = itemAdapter.data[titlePosition] as Bill.BillTitle
                                parentTitle.addSubItem(order)
                                parentTitle.amount = parentTitle.amount + amount
                                parentTitle.payment_count = parentTitle.payment_count + 1
                                if (parentTitle.isExpanded) { // 显示到时间轴上
                                    itemAdapter.addData(order)
                                    itemAdapter.notifyItemRangeChanged(titlePosition, parentTitle.subItems.size)
                                }
                            } else { //加入当前日期的Title中
                                title.addSubItem(order)
                                title.amount = title.amount + amount
                                title.payment_count = title.payment_count + 1
                            }
                        } else {
                            val refundId: String = refundBill.id!!
                            val totalAmount: Double = refundBill.amount!!
                            title = Bill.BillTitle(refundId, dateString, totalAmount, 0, 1, 0, true, true)
                            val payment = refundBill.payment
                            val user = payment?.user
                            val merchant = payment?.merchant
                            val checkstand = payment?.checkstand
                            val loadCreateTime = refundBill.created_at
                            val createTime = refundBill.created_at
                            val tradeType = payment?.trade_type
                            val order = Order(refundId, totalAmount, user, merchant, checkstand, loadCreateTime, createTime, tradeType)
                            order.isRefund = true
                            if (isLoadMore && refreshDate == dateString) { //刷新时,该天的数据恢复完整
                                val titlePosition = itemAdapter.getParentPosition(itemAdapter.data[itemAdapter.data.size - 1])
                                val parentTitle = itemAdapter.data[titlePosition] as Bill.BillTitle
                                parentTitle.addSubItem(order)
                                lastDate = dateString
                                parentTitle.amount = parentTitle.amount + totalAmount
                                parentTitle.payment_count = parentTitle.payment_count + 1
                                if (parentTitle.isExpanded) { // 显示到时间轴上
                                    itemAdapter.addData(order)
                                    itemAdapter.notifyItemRangeChanged(titlePosition, parentTitle.subItems.size)
                                }
                            } else {
                                lastDate = dateString
                                title.addSubItem(order)
                                billTitles.add(title)
                            }
                        }
                    }
                }
                // New titles are appended expanded; the footer then ends or waits for the next
                // page according to has_more.
                if (isLoadMore) { // 追加到列表中
                    if (billTitles.size > 0) {
                        itemAdapter.addData(billTitles)
                        itemAdapter.expandAll()
                    }
                    if (!refunds!!.has_more) {
                        itemAdapter.loadMoreEnd(true)
                    } else {
                        itemAdapter.loadMoreComplete()
                    }
                } else { // 替换ListView显示的内容
                    // A first page replaces all rows with the new titles, expanded.
                    val billTitleList = ArrayList<Bill.BillTitle>()
                    billTitleList.addAll(billTitles)
                    itemAdapter.setNewData(billTitleList)
                    itemAdapter.expandAll()
                    if (!refunds!!.has_more) {
                        itemAdapter.loadMoreEnd(true)
                    }
                }
            } catch (e: Exception) {
                LogUtils.a("FirstTabFragment", "refund except:$e")
                loadingView.visibility = View.GONE
                if (isLoadMore) {
                    itemAdapter.loadMoreFail()
                }
            }
        }
    }

    /**
     * 获取某一天的流水详情
     * @param request Bill 请求参数
     * @param position Bill所在的位置
     */
    internal fun loadBillDetails(request: Bill.Request, position: Int) {
        // A list with no rows has no title to read the day from.
        if (itemAdapter.data.size == 0) {
            return
        }
        val menuSection = menuAdapter.data[menuAdapter.selectedPosition]
        request.merchant_id = menuSection.merchant.id
        // The day's bounds are its date at 00:00:00 and at 23:59:59 local time, in seconds, so the
        // two differ by 86399 on a day without a clock change.
        request.time_after = TimeUtils.string2Millis((itemAdapter.data[position] as Bill.BillTitle).date + " 00:00:00",
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())) / 1000
        request.time_before = TimeUtils.string2Millis((itemAdapter.data[position] as Bill.BillTitle).date + " 23:59:59",
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())) / 1000
        request.trade_type = TextUtils.join(",", filterView.selectedTradeTypes)
        val checkstand = menuSection.t
        if (checkstand != null) {
            request.checkstand_id = checkstand.id
        } else {
            request.checkstand_id = null
        }
        val token = object : TypeToken<Map<String, String>>() {}.type
        val params: Map<String, String> = Gson().fromJson(Gson().toJson(request), token)
        // Captured before the launch, so the title filled is the one asked for even if rows change
        // while waiting.
        val title = itemAdapter.data[position] as Bill.BillTitle
        GlobalScope.launch(Dispatchers.Main) {
            loadingView.visibility = View.VISIBLE
            try {
                lateinit var billDetail: BillDetail
                withContext(Dispatchers.IO) {
                    billDetail = ApiClient.getBillDetailAsync(params).await()
                }
                loadingView.visibility = View.GONE
                // 1001 is set only by the load-more row handler, so this branch appends a page to
                // a day. Afterwards the adapter goes back to 1000, and the row gets 1000 if more
                // pages remain and 1003 if not.
                if (itemAdapter.loadType == 1001) {
                    val pos = itemAdapter.offset
                    itemAdapter.loadType = 1000
                    // appendBillDetails adds the orders to the title's sub-items, and addData
                    // inserts the same orders as rows at the old row position. With the load-more
                    // row at 3 and two new orders, rows 3 and 4 are orders and the load-more row
                    // moves to 5.
                    val parentPosition = appendBillDetails(billDetail)
                    itemAdapter.addData(pos, billDetail.data!!)
                    val placeholder = itemAdapter.data[parentPosition] as Order
                    if (billDetail.has_more) {
                        placeholder.loadType = 1000
                    } else {
                        placeholder.loadType = 1003
                    }
                    itemAdapter.notifyItemChanged(parentPosition)
                } else {
                    // Another title may have been tapped while this one loaded, so this request's
                    // title is the one filled, at its current row.
                    billTitle = title
                    val clickPosition = itemAdapter.data.indexOfFirst { it === title }
                    val titlePosition = addDetailsToTitle(clickPosition, billDetail)
                    // The title at its found position is written back at its current row before
                    // expanding, and expanding adds its orders as rows under it.
                    itemAdapter.setData(clickPosition, itemAdapter.data[titlePosition])
                    itemAdapter.expand(clickPosition, true)
                }
            } catch (e: Exception) {
                loadingView.visibility = View.GONE
                // A failed page marks the load-more row with 1002 and redraws it at offset.
                if (itemAdapter.loadType == 1001) {
                    itemAdapter.loadType = 1000
                    val placeholder = itemAdapter.data[itemAdapter.offset] as Order
                    placeholder.loadType = 1002
                    itemAdapter.notifyItemChanged(itemAdapter.offset)
                }
                withContext(Dispatchers.Main) {
                    LogUtils.a("FirstTabFragment", "load bill detail failed")
                }
            }
        }
    }

    /**
     * Marks the title loaded so later taps only toggle it. Null or empty data adds one no-data
     * marker order, which addOrderToLatest checks for. When more pages remain, a marker order for
     * loading more is added after the orders.
     */
    private fun addDetailsToTitle(billTitlePosition: Int, details: BillDetail?): Int {
        for (i in 0 until itemAdapter.data.size) {
            // The title is matched by identity with billTitle, set by loadBillDetails. When the
            // title's position is 0, the first row is taken right away. If nothing matches, 0 is
            // returned.
            if (billTitlePosition == 0 || itemAdapter.data[i] === billTitle) {
                val title = itemAdapter.data[i] as Bill.BillTitle
                title.isLoad = true
                if (details?.data == null || details.data!!.isEmpty()) {
                    title.addSubItem(Order(true, false))
                } else {
                    for (order in details.data!!) {
                        title.addSubItem(order)
                    }
                    if (details.has_more) {
                        //显示加载数据按钮
                        title.addSubItem(Order(false, true))
                    }
                }
                return i
            }
        }
        return 0
    }

    /**
     * Each order goes in before the title's last sub-item, keeping the load-more marker last and
     * the orders in response order. [o1, o2, M] with [a, b] becomes [o1, o2, a, b, M]. The
     * returned value is offset plus the number of new orders.
     */
    private fun appendBillDetails(details: BillDetail): Int {
        val pos = itemAdapter.offset
        val placeholder = itemAdapter.getItem(pos)!!
        val parentPosition = itemAdapter.getParentPosition(placeholder)
        val title = itemAdapter.data[parentPosition] as Bill.BillTitle
        val position = title.subItems.size
        val orders = details.data!!
        for (order in orders) {
            title.addSubItem(title.subItems.size - 1, order)
        }
        return pos + details.data!!.size
    }

    /**
     * Highlights the row, shows its name in the tab, and stores the section JSON, lastPosition and
     * lastId. Later non-switching loads and selectDefaultMerchant use them to come back to this
     * row.
     */
    internal fun setCheckItem(position: Int) {
        LogUtils.a("FirstTabFragment", "setCheckItem position:$position")
        menuAdapter.selectedPosition = position
        val menuSection = menuSectionList[position]
        if (menuSection.isHeader) {
            mDropDownMenu.setTabText(menuSection.header)
        } else {
            val checkStand = menuSection.t
            // A checkstand row shows the checkstand's full name in the tab.
            val checkstandFullName = checkStand.fullName!!
            mDropDownMenu.setTabText(checkstandFullName)
        }
        menuAdapter.notifyDataSetChanged()

        val sectionJson = Gson().toJson(menuSection)
        UserAccount.getInstance().currentMerchant = sectionJson
        UserAccount.getInstance().lastPosition = position

        val lastId: String? = if (menuSection.isHeader) {
            menuSection.merchant.id
        } else {
            menuSection.t.id
        }
        UserAccount.getInstance().lastId = lastId

        mDropDownMenu.hidePopup()
    }

    /**
     * 在今天的Title中添加新订单
     * @param newOrder 刚收到的新订单数据
     */
    private fun addOrderToLatest(newOrder: Order) {
        // The time is logged only.
        val instant = TimeUtils.millis2String(newOrder.finished_at, SimpleDateFormat("HH:mm:ss", Locale.getDefault()))
        Log.i("FirstTabFragment", "create time: $instant")

        // With no rows there is no today's title to add to, so the last-viewed section is
        // reloaded.
        if (itemAdapter.data.size == 0) {
            selectDefaultMerchant()
            return
        }
        // Row 0 is read as a title, the first row of every list built here.
        val firstTitle = itemAdapter.data[0] as Bill.BillTitle
        val date = firstTitle.date
        val isToday = TimeUtils.isToday(date, SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
        // When the top title is not today, a full reload of the last-viewed section is made
        // instead of adding a title here.
        if (!isToday) {
            //刷新UI
            selectDefaultMerchant()
            return
        }
        // A title holding only the no-data marker gets the order in place of the marker; otherwise
        // an order already in the title (by equals) is skipped.
        if (firstTitle.subItems.size == 1 && firstTitle.getSubItem(0).isNoData) {
            insertOrderIntoTitle(firstTitle, newOrder)
        } else {
            val titleWithOrders = itemAdapter.data[0] as Bill.BillTitle
            val hasOrder = titleWithOrders.subItems.contains(newOrder)
            if (hasOrder) {
                return
            }
            addOrderToTitle(firstTitle, newOrder)
        }
    }

    /**
     * The new order goes first in the sub-items, and the title's totals are raised. An expanded
     * title gets the order as a row right under it at 1, and row 0 is redrawn for the totals. A
     * collapsed but loaded title is expanded to show it, and an unloaded one stays collapsed, so
     * its first tap fetches the day.
     */
    private fun addOrderToTitle(title: Bill.BillTitle, newOrder: Order) {
        title.addSubItem(0, newOrder)
        title.amount = title.amount + newOrder.amount!!
        title.payment_count = title.payment_count + 1
        if (title.isExpanded) {
            itemAdapter.addData(1, newOrder)
            itemAdapter.notifyItemChanged(0)
        } else if (title.isLoad) {
            itemAdapter.expand(0)
        }
    }

    /**
     * The marker is removed, and the amount and count now describe this one order. When expanded,
     * the marker's row at 1 is replaced in place; otherwise the title is expanded.
     */
    private fun insertOrderIntoTitle(title: Bill.BillTitle, newOrder: Order) {
        title.removeSubItem(0)
        title.addSubItem(newOrder)
        title.amount = newOrder.amount!!
        title.payment_count = 1
        if (title.isExpanded) {
            itemAdapter.setData(1, newOrder)
            itemAdapter.notifyItemChanged(0)
        } else {
            itemAdapter.expand(0)
        }
    }

    internal fun addBills(bills: Bill) {
        // Null data counts as zero rows, so only the footer state changes.
        val billSize = bills.data?.size ?: 0
        if (billSize > 0) {
            itemAdapter.addData(bills.data!!)
        }
        if (!bills.has_more) {
            itemAdapter.loadMoreEnd(true)
        } else {
            // loadMoreComplete lets reaching the end trigger the next page again.
            itemAdapter.loadMoreComplete()
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        // Request code 1000 matches onDateDetailClick. The chosen start and end times go into the
        // selector only when both are non-empty.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null) {
            //返回的时间
            val startTime = data.getString("key_start_time") as String
            val endTime = data.getString("key_end_time") as String
            if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                dateSelectorView.setStartTime(startTime)
                dateSelectorView.setEndTime(endTime)
            }
        }
    }

    fun onDateRangeClick(startTime: String, endTime: String) {
        // The two times are put into the reconciliation page query as given.
        val url = "https://business.merchant.example/b/bills/lists?start=$startTime&end=$endTime"
        val mainFragment = parentFragment as MainFragment
        mainFragment.startTabFragment(WebViewFragment.newInstance(url, "对账", true))
    }

    /**
     * 选择日期查看详细
     */
    fun onDateDetailClick(startTime: String, endTime: String) {
        val mainFragment = parentFragment as MainFragment
        // The result comes back to onFragmentResult with request code 1000.
        mainFragment.startTabFragmentForResult(ReconciliationFragment.newInstance(startTime, endTime), 1000)
    }

    /**
     * Both time fields open the same detail screen with the selector's current start and end text.
     */
    override fun onStartTimeClick() = onDateDetailClick(dateSelectorView.mStartTime.text.toString(), dateSelectorView.mEndTime.text.toString())
    override fun onEndTimeClick() = onStartTimeClick()
    override fun onConfirm(startTime: String, endTime: String) = onDateRangeClick(startTime, endTime)
    /**
     * Reset, dismiss and cancel from the date selector only close the popup.
     */
    override fun onReset(startTime: String, endTime: String) = mFiltrateMenu.hidePopup()
    override fun onDismissClick() = mFiltrateMenu.hidePopup()
    override fun onCancel() = mFiltrateMenu.hidePopup()

    /**
     * Back first closes an open popup, the filter menu before the merchant menu, and only then
     * goes to the default handling.
     */
    override fun onBackPressedSupport(): Boolean {
        when {
            mFiltrateMenu.isTabSelected -> {
                mFiltrateMenu.hidePopup()
                return true
            }
            mDropDownMenu.isTabSelected -> {
                mDropDownMenu.hidePopup()
                return true
            }
        }
        return super.onBackPressedSupport()
    }

    companion object {
        /**
         * Arguments are an empty Bundle; the fragment takes its state from UserAccount instead.
         */
        fun newInstance(): FirstTabFragment {
            val args = Bundle()
            val fragment = FirstTabFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
