// Stand-in for the MQTT push broker, for tests and the start: an in-process Moquette 0.17 broker on
// 127.0.0.1 at a free port, no persistence. A client may connect anonymously, or as user "jwt" with a
// gateway access token as its password (what SocketService sends); a wrong token is refused.
// The gateway stand-in publishes its payment.succeeded messages through publish().
package standin

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import io.moquette.broker.security.PermitAllAuthorizatorPolicy
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import java.net.ServerSocket
import java.util.Properties

class BrokerStandIn(private val isValidToken: (String) -> Boolean) {
    private val server = Server()
    var port = 0
        private set
    val uri: String get() = "tcp://127.0.0.1:$port"

    fun start() {
        port = ServerSocket(0).use { it.localPort }
        val props = Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", port.toString())
            setProperty("websocket_port", "disabled")
            setProperty("persistence_enabled", "false")
            setProperty("allow_anonymous", "true")
            setProperty("netty.mqtt.message_size", "65536")
        }
        val auth = IAuthenticator { _, user, password -> user == "jwt" && password != null && isValidToken(String(password)) }
        server.startServer(MemoryConfig(props), emptyList(), null, auth, PermitAllAuthorizatorPolicy())
    }

    fun stop() = server.stopServer()

    /** Publishes [payload] at QoS 1 to [topic] for the clients subscribed to it. */
    fun publish(topic: String, payload: String) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_LEAST_ONCE)
            .payload(Unpooled.copiedBuffer(payload.toByteArray(Charsets.UTF_8))).build(), "standin-gateway")
    }
}
