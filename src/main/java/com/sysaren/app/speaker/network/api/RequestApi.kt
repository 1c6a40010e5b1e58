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
import com.sysaren.app.speaker.bean.UploadFileResponse
import com.sysaren.app.speaker.bean.User
import j.z
import m.r
import m.z.a
import m.z.b
import m.z.e_2
import m.z.i_2
import m.z.j_2
import m.z.l_2
import m.z.m_2
import m.z.n_2
import m.z.o
import m.z.q
import m.z.s
import m.z.v

/**
 * Each method sends a Domain-Name header, which RetrofitUrlManager uses to send the call to the
 * URL registered under that name in NetWorkManager.
 */
interface RequestApi {
    @m_2("v1/oauth/token")
    @i_2("Domain-Name: BaseUrl")
    suspend fun requestToken(@a request: Auth.Request, @v domainName: String): Auth

    @e_2("v1/bills")
    @i_2("Domain-Name: BaseUrl")
    suspend fun getBills(@s params: Map<String, String>): Bill

    @e_2("v1/bills/checking")
    @i_2("Domain-Name: BaseUrl")
    suspend fun getCheckBills(@s params: Map<String, String>): CheckBills

    @e_2("v1/brand")
    @i_2("Domain-Name: BaseUrl")
    suspend fun getBrand(): Brand

    /**
     * The {payment_id} path placeholder and the annotated argument name must match exactly, or the
     * path is not filled.
     */
    @e_2("v1/payments/{payment_id}")
    @i_2("Domain-Name: BaseUrl")
    suspend fun getPayment(@q("payment_id") paymentId: String): Payment

    @e_2("v1/payments")
    @i_2("Domain-Name: BaseUrl")
    suspend fun getPayments(@s params: Map<String, String>): BillDetail

    @m_2("v1/payments")
    @i_2("Domain-Name: BaseUrl")
    suspend fun createPayment(@a request: Payment.Request, @v domainName: String): Payment

    /**
     * Closing uses POST on a sub-path of the payment, not DELETE.
     */
    @m_2("v1/payments/{payment_id}/close")
    @i_2("Domain-Name: BaseUrl")
    suspend fun closePayment(@q("payment_id") paymentId: String): Payment

    @e_2("v1/refunds")
    @i_2("Domain-Name: BaseUrl")
    suspend fun getRefunds(@s params: Map<String, String>): Refund

    @m_2("v1/refunds")
    @i_2("Domain-Name: BaseUrl")
    suspend fun createRefund(@a request: Refund.CreateRefundRequest, @v domainName: String): Refund.RefundDetail

    @e_2("v1/refunds/{refund_id}")
    @i_2("Domain-Name: BaseUrl")
    suspend fun getRefund(@q("refund_id") refundId: String): Refund.RefundDetail

    @m_2("v1/refunds/{refund_id}/close")
    @i_2("Domain-Name: BaseUrl")
    suspend fun closeRefund(@q("refund_id") refundId: String): r<Void>

    @e_2("v1/user")
    @i_2("Domain-Name: BaseUrl")
    suspend fun getUser(): User

    /**
     * This v2 path is parsed into User, the same type as getUser.
     */
    @e_2("v2/merchants")
    @i_2("Domain-Name: BaseUrl")
    suspend fun getMerchant(): User

    @j_2
    @m_2("v1/merchants/files")
    @i_2("Domain-Name: BseUrl")
    suspend fun uploadMerchantFile(@o file: z.c): UploadFileResponse

    @m_2("v1/devices")
    @i_2("Domain-Name: BaseUrl")
    suspend fun registerDevice(@a device: Device): r<Void>

    /**
     * The {message_id} placeholder is filled from id, and the body carries the new state.
     */
    @l_2("v1/push/messages/{message_id}")
    @i_2("Domain-Name: BaseUrl")
    suspend fun updateMessageState(
        @q("message_id") id: String,
        @a state: MessageState
    ): r<Void>


    /**
     * The {device_id} placeholder must match the annotation name on id.
     */
    @n_2("v1/devices/{device_id}/target")
    @i_2("Domain-Name: BaseUrl")
    suspend fun updateDeviceTarget(@q("device_id") id: String, @a target: Target): r<Void>


    @n_2("v1/devices/{device_id}/ping")
    @i_2("Domain-Name: BaseUrl")
    suspend fun pingDevice(@q("device_id") id: String): r<Void>

    /**
     * Status is sent together with a coordinate body.
     */
    @m_2("v1/devices/{device_id}/status")
    @i_2("Domain-Name: BaseUrl")
    suspend fun updateDeviceStatus(
            @q("device_id") id: String,
            @a coordinate: Coordinate
    ): r<Void>


    /**
     * Removes the device by the id in the {device_id} path placeholder.
     */
    @b("v1/devices/{device_id}")
    @i_2("Domain-Name: BaseUrl")
    suspend fun deleteDevice(@q("device_id") id: String): r<Void>
}
