/*
 * Loads bills for a target off the current thread, then updates the fragment's list. With loadMore
 * it appends the page; otherwise it replaces the list, applies the check item, marks the end of
 * paging when no more bills exist, and loads details for position 0. Success and failure both
 * clear the refreshing flag and hide the loading view. On failure, a load-more request marks the
 * adapter's load-more as failed, while a full refresh shows an error toast and tracks the failure.
 */
package com.sysaren.app.speaker.features.main.transactions

import android.view.View
import com.sysaren.app.speaker.notification.ToastUtil
import com.sysaren.app.speaker.bean.Bill
import com.sysaren.app.speaker.bean.Target
import com.sysaren.app.speaker.util.EventTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
     *
     * @param targetSender Varies of Target
     * @param mParams params for request
     * @param loadMore
     * true appends the bills to the list,
     * false replaces the list and selects the first bill
     */
    internal suspend fun FirstTabFragment.switchSubscribeTargetContinuation(
        isDeferredTarget: Boolean,
        targetSender: Target,
        mParams: Map<String, String>,
        loadMore: Boolean,
        checkItem: Int
    ) {
        try {
            // 处理网络请求
            val bill = withContext(Dispatchers.Default) {
                // Runs on Dispatchers.Default; once withContext returns, execution resumes in the
                // caller's context, where the view updates below run.
                DeferredTarget(isDeferredTarget, targetSender, mParams)
            }


            // 处理返回结果
            com.blankj.utilcode.util.LogUtils.a("FirstTabFragment", "request bill success")
            isRefreshing = false
            loadingView.visibility = View.GONE
            if (loadMore) {
                addBills(bill)
            } else {
                setCheckItem(checkItem)

                val data = ArrayList<Bill.BillTitle>()
                // Throws if data is null, and the catch below then handles it like a failed
                // request.
                data.addAll(bill.data!!)

                // 刷新 ItemList
                itemAdapter.run {
                    setNewData(data)
                    if (!bill.has_more) {
                        loadMoreEnd(true)
                    }
                }


                // 刷新 BillTitleItem
                val request = Bill.Request()
                itemAdapter.clickPosition = 0
                loadBillDetails(request, 0)
            }

        } catch (exception: Exception) {
            isRefreshing = false
            com.blankj.utilcode.util.LogUtils.a("FirstTabFragment", "refresh failed")
            loadingView.visibility = View.GONE
            if (loadMore) {
                itemAdapter.loadMoreFail()
            } else {
                ToastUtil.ErrorToaster.show("")
                EventTracker.track("request_bill_failed")
                com.blankj.utilcode.util.LogUtils.a("FirstTabFragment", "request bill failed")
            }
        }
    }
