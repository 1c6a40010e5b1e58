// Stand-ins for the merchant gateway and the MQTT push broker together, for tests and the start:
// starts and stops both, wires the gateway's payment pushes into the broker and exposes their URLs and
// the seed account (read from stubs/server/gateway-seed.json).
package standin

import java.io.File

class StandIns(seedFile: File = defaultSeedFile()) {
    companion object {
        /** The data file: -Dstandin.seed=<path>, else <working dir>/stubs/server/gateway-seed.json. */
        fun defaultSeedFile() = File(System.getProperty("standin.seed")
            ?: (System.getProperty("user.dir") + "/stubs/server/gateway-seed.json"))
    }

    val gateway = GatewayStandIn(seedFile)
    val broker = BrokerStandIn { gateway.isValidToken(it) }

    /** The seed account's phone and password, for logging in. */
    val phone: String get() = gateway.phone
    val password: String get() = gateway.password

    /** http://127.0.0.1:<port>/ : the "BaseUrl" gateway. */
    val baseUrl: String get() = gateway.baseUrl
    /** ws://127.0.0.1:<port>/v1/oauth/login : the QR-login websocket. */
    val webSocketUrl: String get() = baseUrl.replaceFirst("http", "ws") + "v1/oauth/login"
    /** http://127.0.0.1:<port>/v1/version : the update check. */
    val versionUrl: String get() = baseUrl + "v1/version"
    /** tcp://127.0.0.1:<port> : the push broker. */
    val brokerUri: String get() = broker.uri

    fun start(): StandIns {
        broker.start()
        gateway.publisher = broker::publish
        gateway.start()
        return this
    }

    fun stop() {
        gateway.publisher = null
        runCatching { gateway.stop() }
        runCatching { broker.stop() }
    }

    /** The merchant's phone approving the shown QR code (the newest open one when [ticket] is null); returns the authorization code sent. */
    fun approveQrLogin(ticket: String? = null): String = gateway.approve(ticket).get("authorization_code").asString

    /** A one-time code as the WeChat app would hand to WXEntryActivity; the token endpoint accepts it once. */
    fun wechatCode(): String = gateway.issueWechatCode()
}
