/*
 * Declares the gateway's REST endpoints as Retrofit suspend functions; NetWorkManager.requestApi
 * builds the implementation. Each method carries the "Domain-Name: BaseUrl" header, so
 * RetrofitUrlManager sends it to the domain registered under that name. Response bodies are
 * decoded into bean types by the Gson converter. Methods that return Response<Void> give the
 * caller the status without decoding a body. The @Tag parameters attach a String to the OkHttp
 * request, which an interceptor can read with tag(String::class.java).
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
import com.sysaren.app.speaker.bean.UploadFileResponse
import com.sysaren.app.speaker.bean.User
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.QueryMap
import retrofit2.http.Tag

interface RequestApi {
    /**
     * The returned Auth is the type that UserAccount.setAuth stores; AuthHeaderInterceptor sends
     * its accessToken on later requests.
     */
    @POST("v1/oauth/token")
    @Headers("Domain-Name: BaseUrl")
    suspend fun requestToken(@Body request: Auth.Request, @Tag domainName: String): Auth

    /**
     * Each map entry becomes a query parameter; for example, mapOf("page" to "1") requests
     * v1/bills?page=1.
     */
    @GET("v1/bills")
    @Headers("Domain-Name: BaseUrl")
    suspend fun getBills(@QueryMap params: Map<String, String>): Bill

    @GET("v1/bills/checking")
    @Headers("Domain-Name: BaseUrl")
    suspend fun getCheckBills(@QueryMap params: Map<String, String>): CheckBills

    @GET("v1/brand")
    @Headers("Domain-Name: BaseUrl")
    suspend fun getBrand(): Brand

    /**
     * The {payment_id} segment is replaced by paymentId after URL encoding; for example, "p1"
     * requests v1/payments/p1.
     */
    @GET("v1/payments/{payment_id}")
    @Headers("Domain-Name: BaseUrl")
    suspend fun getPayment(@Path("payment_id") paymentId: String): Payment

    /**
     * This list endpoint is decoded into BillDetail, not Payment.
     */
    @GET("v1/payments")
    @Headers("Domain-Name: BaseUrl")
    suspend fun getPayments(@QueryMap params: Map<String, String>): BillDetail

    @POST("v1/payments")
    @Headers("Domain-Name: BaseUrl")
    suspend fun createPayment(@Body request: Payment.Request, @Tag domainName: String): Payment

    /**
     * The close request sends no body; the result is decoded into Payment.
     */
    @POST("v1/payments/{payment_id}/close")
    @Headers("Domain-Name: BaseUrl")
    suspend fun closePayment(@Path("payment_id") paymentId: String): Payment

    @GET("v1/refunds")
    @Headers("Domain-Name: BaseUrl")
    suspend fun getRefunds(@QueryMap params: Map<String, String>): Refund

    @POST("v1/refunds")
    @Headers("Domain-Name: BaseUrl")
    suspend fun createRefund(@Body request: Refund.CreateRefundRequest, @Tag domainName: String): Refund.RefundDetail

    @GET("v1/refunds/{refund_id}")
    @Headers("Domain-Name: BaseUrl")
    suspend fun getRefund(@Path("refund_id") refundId: String): Refund.RefundDetail

    /**
     * Because the return type is Response<Void>, an HTTP error status comes back in the response
     * and is not thrown, so the caller must check the code itself.
     */
    @POST("v1/refunds/{refund_id}/close")
    @Headers("Domain-Name: BaseUrl")
    suspend fun closeRefund(@Path("refund_id") refundId: String): Response<Void>

    @GET("v1/user")
    @Headers("Domain-Name: BaseUrl")
    suspend fun getUser(): User

    /**
     * This is a v2 path, and its body is decoded into the same User type as getUser.
     */
    @GET("v2/merchants")
    @Headers("Domain-Name: BaseUrl")
    suspend fun getMerchant(): User

    /**
     * The part is sent as given, so the caller builds the MultipartBody.Part with its own form
     * name and content type.
     */
    @Multipart
    @POST("v1/merchants/files")
    @Headers("Domain-Name: BaseUrl")
    suspend fun uploadMerchantFile(@Part file: MultipartBody.Part): UploadFileResponse

    @POST("v1/devices")
    @Headers("Domain-Name: BaseUrl")
    suspend fun registerDevice(@Body device: Device): Response<Void>

    /**
     * PATCH sends the MessageState body as the new state of the message named in the path.
     */
    @PATCH("v1/push/messages/{message_id}")
    @Headers("Domain-Name: BaseUrl")
    suspend fun updateMessageState(
        @Path("message_id") id: String,
        @Body state: MessageState
    ): Response<Void>


    @PUT("v1/devices/{device_id}/target")
    @Headers("Domain-Name: BaseUrl")
    suspend fun updateDeviceTarget(@Path("device_id") id: String, @Body target: Target): Response<Void>


    @PUT("v1/devices/{device_id}/ping")
    @Headers("Domain-Name: BaseUrl")
    suspend fun pingDevice(@Path("device_id") id: String): Response<Void>

    /**
     * The coordinate is sent as a POST body to the status path of the device.
     */
    @POST("v1/devices/{device_id}/status")
    @Headers("Domain-Name: BaseUrl")
    suspend fun updateDeviceStatus(
            @Path("device_id") id: String,
            @Body coordinate: Coordinate
    ): Response<Void>


    /**
     * The device id in the path selects which device registration is removed.
     */
    @DELETE("v1/devices/{device_id}")
    @Headers("Domain-Name: BaseUrl")
    suspend fun deleteDevice(@Path("device_id") id: String): Response<Void>
}
