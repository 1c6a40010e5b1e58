/*
 * Hosts a four-tab screen whose bottom bar positions 0 to 3 map onto the child fragments in the
 * fragments array. onCreateView checks the user's merchant apps to choose whether slot 2 is a
 * ScanOrderFragment or a WebFragment, builds the bar with the matching title and registers for
 * EventBus. onActivityCreated then creates the children, or looks them up again after recreation.
 * Selecting a tab swaps the visible child, bus events show or hide the bar and keep an unread
 * badge on the first tab, and fragment results are forwarded to the current tab.
 */
package com.sysaren.app.speaker.features.main

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.bean.User
import com.sysaren.app.speaker.event.BottomBarEvent
import com.sysaren.app.speaker.event.EventTag
import com.sysaren.app.speaker.event.UpdateOrderEvent
import com.sysaren.app.speaker.base.BaseSupportFragment
import com.sysaren.app.speaker.features.main.diancan.ScanOrderFragment
import com.sysaren.app.speaker.features.main.income.SecondFragment
import com.sysaren.app.speaker.features.main.settings.FourTabFragment
import com.sysaren.app.speaker.features.main.transactions.FirstTabFragment
import com.sysaren.app.speaker.features.main.web.WebFragment
import com.sysaren.app.speaker.features.shared.views.BottomBar
import com.sysaren.app.speaker.features.shared.views.BottomBarTab
import com.sysaren.app.speaker.network.UserAccount
import com.blankj.utilcode.util.LogUtils
import me.yokeyword.fragmentation.ISupportFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MainFragment : BaseSupportFragment() {
    /**
     * Set in onCreateView, which runs before onActivityCreated, so the bar title and the slot 2
     * fragment type come from the same value.
     */
    private var isShowScanPage: Boolean = false
    private lateinit var bottomBar: BottomBar
    private lateinit var bottomShadow: View
    /**
     * Indexed by bottom bar position. initBottomBar adds tabs in the same order as these slots, so
     * fragments[position] is the child for that tab.
     */
    val fragments = arrayOfNulls<BaseSupportFragment>(4)

    /**
     * Shows or hides the bar and its shadow together so they never disagree.
     */
    @Subscribe
    fun onBottomBarEvent(event: BottomBarEvent) {
        LogUtils.d("EVENT", "MainFragment onBottonBarEvent")

        if (event.isShow) {
            bottomBar.visibility = View.VISIBLE
            bottomShadow.visibility = View.VISIBLE
        } else {
            bottomBar.visibility = View.GONE
            bottomShadow.visibility = View.GONE
        }
    }

    /**
     * If no FirstTabFragment is found, no children exist yet, so all four are created. Otherwise
     * they already live in the child fragment manager and are only collected back into the array.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        var firstFragment = findChildFragment(FirstTabFragment::class.java)
        if (firstFragment == null) {
            val firstTabFragment = FirstTabFragment.newInstance()
            fragments[0] = firstTabFragment
            val tab2_url = "https://business.merchant.example/b/dayincome"
            val tab2_title = resources.getString(R.string.second_tab)

            val secondFragment = SecondFragment.newInstance(tab2_url, tab2_title, false)
            fragments[1] = secondFragment

            // The restore branch below also reads isShowScanPage, so it looks up the same type
            // that was created here.
            if (isShowScanPage) {
                val tab3_url = "https://business.merchant.example/b/dc/merchant/list"
                val tab3_title = resources.getString(R.string.scan_tab)
                val thirdFragment = ScanOrderFragment.newInstance(tab3_url, tab3_title, false)
                fragments[2] = thirdFragment
            } else {
                val tab3WebUrl = "https://business.merchant.example/b/tool/list"
                val tab3Title = resources.getString(R.string.third_tab)
                val thirdFragment = WebFragment.newInstance(tab3WebUrl, tab3Title, false)
                fragments[2] = thirdFragment
            }

            val fourthFragment = FourTabFragment.newInstance()
            fragments[3] = fourthFragment


            // The 0 shows slot 0 first, and the other three children are loaded hidden.
            loadMultipleRootFragments(R.id.fl_container, 0,
                    fragments[0] as ISupportFragment, fragments[1] as ISupportFragment,
                    fragments[2] as ISupportFragment, fragments[3] as ISupportFragment)
        } else {
            fragments[0] = firstFragment
            fragments[1] = findChildFragment(SecondFragment::class.java)

            if (isShowScanPage) {
                fragments[2] = findChildFragment(ScanOrderFragment::class.java)
            } else {
                fragments[2] = findChildFragment(WebFragment::class.java)
            }

            fragments[3] = findChildFragment(FourTabFragment::class.java)
        }

        // On first launch, switch to the settings tab after a short delay
        if (UserAccount.instance.isFirstOpen) {
            // markFirstOpenDone runs right away rather than inside the delayed block, so later
            // creations skip the jump to tab 3. The jump itself fires after 2000 ms.
            Handler().postDelayed({
                bottomBar.setCurrentItem(3)

                (fragments[3] as FourTabFragment).openQuickSetup()

            }, 2000)

            UserAccount.instance.markFirstOpenDone()
        }
    }

    /**
     * Only acts when a tab other than 0 is showing, and then adds one to the first tab's badge.
     * For example, two updates while on tab 2 raise the badge from 0 to 2. On tab 1 the
     * SecondFragment is also reloaded.
     */
    @Subscribe
    fun onUpdateEvent(event: UpdateOrderEvent) {
        LogUtils.d("EVENT", "MainFragment onUpdateEvent")
        if (bottomBar.currentItemPosition != 0) {
            val tab = bottomBar.getTab(0)!!
            tab.setUnreadCount(tab.unreadCount + 1)
            if (bottomBar.currentItemPosition == 1) {
                val fragment = fragments[1] as SecondFragment
                fragment.reload()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Requires a logged-in User with non-null data. The loop stops at the first merchant whose
        // apps contain "diancan".
        val user = UserAccount.instance.user as User
        val merchants = user.data!!

        // Merchants with the ordering app get the scan-order tab
        for (merch in merchants) {
            val apps = merch.apps
            if (apps != null && apps.contains("diancan")) {
                isShowScanPage = true
                break
            }
        }

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        // initBottomBar reads isShowScanPage, so the merchant loop must run first.
        initBottomBar(view)
        registerEventBus()
        return view
    }

    override fun onDestroyView() {
        // Matches the register call in onCreateView, so each view lifetime registers once.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    private fun registerEventBus() {
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initBottomBar(view: View) {
        bottomBar = view.findViewById<BottomBar>(R.id.bottomBar)
        bottomShadow = view.findViewById(R.id.bottom_shadow)

        bottomBar.addTab(BottomBarTab(this.hostActivity, R.drawable.ic_home2, R.drawable.ic_home2_highlight, getString(R.string.first_tab)))
        bottomBar.addTab(BottomBarTab(this.hostActivity, R.drawable.ic_home, R.drawable.ic_home_highlight, getString(R.string.second_tab)))

        val bottomTab3Title = if (isShowScanPage) R.string.scan_tab else R.string.third_tab
        bottomBar.addTab(BottomBarTab(this.hostActivity, R.drawable.ic_checkbox, R.drawable.ic_checkbox_highlighted, getString(bottomTab3Title)))
        bottomBar.addTab(BottomBarTab(this.hostActivity, R.drawable.ic_settings, R.drawable.ic_settings_highlighted, getString(R.string.four_tab)))

        bottomBar.setOnTabSelectedListener(object : BottomBar.OnTabSelectedListener {
            override fun onTabSelected(position: Int, prevPosition: Int) {
                // Relies on onActivityCreated having filled the array before any tap.
                showHideFragment(fragments[position] as ISupportFragment, fragments[prevPosition] as ISupportFragment)

                val tab = bottomBar.getTab(0)
                // Opening the first tab clears its badge. Tab 1 reloads on every selection, and
                // tab 2 reloads only when it is a ScanOrderFragment.
                if (position == 0) {
                    tab!!.setUnreadCount(0)
                } else if (position == 1) {
                    val f = fragments[position]
                    if (f is SecondFragment) {
                        f.reload()
                    }
                } else if (position == 2) {
                    val f = fragments[position]
                    if (f is ScanOrderFragment) {
                        f.reload()
                    }
                }
            }

            override fun onTabUnselected(position: Int) {}

            override fun onTabReselected(position: Int) {
                // Tapping the already selected first tab posts an EventTag to the bus.
                if (position == 0) {

                    EventBus.getDefault().post(EventTag())
                }
            }
        })
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        val currentPosition = bottomBar.currentItemPosition
        // The safe call skips a null slot.
        fragments[currentPosition]?.onFragmentResult(requestCode, resultCode, data)
    }

    fun startTabFragment(targetFragment: BaseSupportFragment) {
        startFragment(targetFragment)
    }

    fun startTabFragmentForResult(targetFragment: BaseSupportFragment, requestCode: Int) {
        startFragmentForResult(targetFragment, requestCode)
    }

    companion object {
        fun newInstance(): MainFragment {
            val args = Bundle()
            val fragment = MainFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
