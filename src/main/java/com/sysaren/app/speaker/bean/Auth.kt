/*
 * Gson model for the token exchange. Request is serialized with snake_case JSON names, and the
 * outer fields are filled from the response JSON.
 */
package com.sysaren.app.speaker.bean

import com.google.gson.annotations.SerializedName

class Auth {

    data class Request(
        @SerializedName("grant_type") val grantType: String,
        @SerializedName("client_id") val clientId: String,
        @SerializedName("code") val code: String?,
        @SerializedName("username") val username: String?,
        @SerializedName("password") val password: String?,
        @SerializedName("secret_key") val secretKey: String?
    )

    /**
     * The setters are private, so these values are set only through Gson's reflection.
     */
    @SerializedName("access_token")
    var accessToken: String? = null
        private set

    @SerializedName("token_type")
    var tokenType: String? = null
        private set

    @SerializedName("secret_key")
    var secretKey: String? = null
        private set

    @SerializedName("certificate")
    var certificate: String? = null
        private set
}
