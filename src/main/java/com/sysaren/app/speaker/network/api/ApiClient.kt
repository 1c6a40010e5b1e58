/*
 * ApiClient starts each server request in its own coroutine on GlobalScope and returns a Deferred,
 * so callers choose when to await the result. Most methods get the request API from the
 * NetWorkManager singleton inside the coroutine and pass their arguments through unchanged. Three
 * methods instead delegate to continuation functions from the transactions feature. Methods typed
 * Response<Void> give back the raw HTTP response, and the rest give back parsed beans. No method
 * keeps state, and a request that has started is not cancelled when the caller's own scope ends.
 */
package com.sysaren.app.speaker.network.api

import com.sysaren.app.speaker.bean.Auth
import com.sysaren.app.speaker.bean.Bill
import com.sysaren.app.speaker.bean.BillDetail
import com.sysaren.app.speaker.bean.Brand
import com.sysaren.app.speaker.bean.CheckBills
import com.sysaren.app.speaker.bean.Coordinate
import com.sysaren.app.speaker.bean.Device
import com.sysaren.app.speaker.bean.MessageState
import com.sysaren.app.speaker.bean.Payment
import com.sysaren.app.speaker.bean.Refund
import com.sysaren.app.speaker.bean.Target
import com.sysaren.app.speaker.bean.User
import com.sysaren.app.speaker.features.main.transactions.mergeRequestContinuation
import com.sysaren.app.speaker.features.main.transactions.reportDeviceContinuation
import com.sysaren.app.speaker.features.main.transactions.uploadLocationContinuation
import com.sysaren.app.speaker.network.NetWorkManager
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import retrofit2.Response

object ApiClient {
    fun brandAsync(): Deferred<Brand> {
        // NetWorkManager.getInstance() runs inside the async block, so the singleton is looked up
        // on the coroutine's dispatcher (Dispatchers.Default for GlobalScope with no context)
        // rather than on the caller's thread.
        return GlobalScope.async { NetWorkManager.getInstance().requestApi.getBrand() }
    }

    fun merchantAsync(): Deferred<User> {
        return GlobalScope.async { NetWorkManager.getInstance().requestApi.getMerchant() }
    }

    fun parseUserInfoAsync(): Deferred<User> {
        return GlobalScope.async { NetWorkManager.getInstance().requestApi.getUser() }
    }

    fun getPaymentAsync(payment_id: String): Deferred<Payment> {
        return GlobalScope.async {NetWorkManager.getInstance().requestApi.getPayment(payment_id)}
    }

    /**
     * This overload pings one given device and returns its raw response, so the caller must check
     * the status code itself; the no-argument overload below yields only Unit.
     */
    fun reportDeviceAsync(device_id: String): Deferred<Response<Void>> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.pingDevice(device_id)
        }
    }

    fun reportDeviceAsync(): Deferred<Unit> {
        // Whatever reportDeviceContinuation throws is held by the Deferred and rethrown from
        // await(), not at this call.
        return GlobalScope.async { reportDeviceContinuation() }
    }

    fun unRegisterDeviceAsync(device_id: String): Deferred<Response<Void>> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.deleteDevice(device_id)
        }
    }

    /**
     * The tag is forwarded as a separate argument next to the request body and is not read here.
     */
    fun getTokenAsync(request: Auth.Request, tag: String): Deferred<Auth> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.requestToken(request, tag)
        }
    }

    /**
     * Despite the bill naming, this reads through requestApi.getPayments with the caller's query
     * map and parses the result as BillDetail.
     */
    fun getBillDetailAsync(params: Map<String, String>): Deferred<BillDetail> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.getPayments(params)
        }
    }

    fun getBillListAsync(params: Map<String, String>): Deferred<Bill> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.getBills(params)
        }
    }

    fun getRefundsAsync(params: Map<String, String>): Deferred<Refund> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.getRefunds(params)
        }
    }

    fun registerDeviceAsync(device: Device): Deferred<Response<Void>> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.registerDevice(device)
        }
    }

    fun closeRefundAsync(refund_id: String): Deferred<Response<Void>> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.closeRefund(refund_id)
        }
    }

    fun getRefundDetailAsync(refund_id: String): Deferred<Refund.RefundDetail> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.getRefund(refund_id)
        }
    }

    fun subscribeAsync(device_id: String, target: Target): Deferred<Response<Void>> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.updateDeviceTarget(device_id, target)
        }
    }

    fun paymentAsync(request: Payment.Request, tag: String): Deferred<Payment> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.createPayment(request, tag)
        }
    }

    /**
     * Closing an order goes through requestApi.closePayment, and the returned Payment is the
     * server's reply, not the input.
     */
    fun closeOrderAsync(payment_id: String): Deferred<Payment> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.closePayment(payment_id)
        }
    }

    fun createRefundAsync(request: Refund.CreateRefundRequest, tag: String): Deferred<Refund.RefundDetail> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.createRefund(request, tag)
        }
    }

    fun messageFeedbackAsync(message_id: String, messageState: MessageState): Deferred<Response<Void>> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.updateMessageState(message_id, messageState)
        }
    }

    /**
     * This variant takes an explicit device id and reports the coordinate through
     * updateDeviceStatus.
     */
    fun uploadCoordAsync(device_id: String, location: Coordinate): Deferred<Response<Void>> {
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.updateDeviceStatus(device_id, location)
        }
    }

    /**
     * Unlike uploadCoordAsync, the device id here is not a parameter; uploadLocationContinuation
     * supplies everything beyond the coordinate.
     */
    fun uploadCoordinateAsync(coordinate: Coordinate): Deferred<Unit> {
        return GlobalScope.async { uploadLocationContinuation(coordinate) }
    }

    /**
     * Subscribes this device to the target, then gets the bills.
     */
    fun getBillsAsync(target: Target, params: Map<String, String>): Deferred<Bill> {
        // The Bill comes from mergeRequestContinuation, so an error in either stage surfaces only
        // when the result is awaited.
        return GlobalScope.async { mergeRequestContinuation(target, params) }
    }

    fun checkBillsAsync(params: Map<String, String>): Deferred<CheckBills> {
        // The params map is passed through as is, so an empty map sends the request with no extra
        // query values.
        return GlobalScope.async {
            NetWorkManager.getInstance().requestApi.getCheckBills(params)
        }
    }
}
