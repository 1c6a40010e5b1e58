// Stand-in for the merchant gateway (REST under v1/ and v2/merchants, the v1/oauth/login QR-login
// websocket and the v1/version update check), for tests and the start: an in-process okhttp
// MockWebServer whose dispatcher keeps its state in memory, seeded from stubs/server/gateway-seed.json.
// Answers are computed from that state and the request; helper paths under /standin/ play the parts
// of the merchant's phone (QR approval) and of WeChat (auth code).
package standin

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Answers HTTP requests from in-memory state seeded from the JSON file, with route handling
 * synchronized on the instance and any Fail or other exception turned into a JSON error (other
 * exceptions give 400). Login codes from the QR websocket or WeChat helper work once at
 * v1/oauth/token. Most other routes need a Bearer token issued there. A payment starts as
 * processing and succeeds when fetched by id, which records a push message and publishes it to
 * each device whose target matches its merchant or checkstand. A refund needs a succeeded payment
 * with no unrevoked refund and the order number's last four digits as code.
 */
class GatewayStandIn(seedFile: File) : Dispatcher() {
    class Checkstand(val id: String, val name: String)
    class Merchant(val id: String, val brandId: String, val name: String, val subName: String?, val status: String,
                   val role: String, val apps: List<String>, val commissionRate: Int, val checkstands: List<Checkstand>)
    class Pay(val id: String, val orderNo: String, val merchant: Merchant, val checkstand: Checkstand?, val amount: Int,
              val code: String, val tradeType: String, var status: String, val createdAt: Long, var finishedAt: Long = 0)
    class Ref(val id: String, val pay: Pay, val amount: Int, var status: String, val createdAt: Long, var finishedAt: Long = 0)
    class Device(val id: String, var targetType: String? = null, var targetId: String? = null,
                 var status: JsonObject? = null, var lastPing: Long = 0)
    class Fail(val status: Int, val code: String, message: String) : Exception(message)

    companion object {
        const val WECHAT_GRANT = "https://wx.qq.com"
        private fun id(prefix: String) = prefix + "_" + UUID.randomUUID().toString().replace("-", "").take(16)
        private fun now() = System.currentTimeMillis() / 1000
        private fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
    }

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val seed: JsonObject = JsonParser.parseString(seedFile.readText()).asJsonObject
    private val account = seed.getAsJsonObject("account")
    val phone: String = account.str("phone")!!
    val password: String = account.str("password")!!
    val user: JsonObject = account.getAsJsonObject("user")
    val brand: JsonObject = seed.getAsJsonObject("brand")
    var version: JsonObject = seed.getAsJsonObject("version")
    val merchants: List<Merchant> = seed.getAsJsonArray("merchants").map { it.asJsonObject }.map { m ->
        Merchant(m.str("id")!!, m.str("brand_id")!!, m.str("name")!!, m.str("sub_name"), m.str("status")!!, m.str("role")!!,
            m.getAsJsonArray("apps").map { it.asString }, m.get("commission_rate").asInt,
            m.getAsJsonArray("checkstands").map { it.asJsonObject }.map { Checkstand(it.str("id")!!, it.str("name")!!) })
    }
    val payments = mutableListOf<Pay>()
    val refunds = mutableListOf<Ref>()
    val devices = LinkedHashMap<String, Device>()
    val messages = LinkedHashMap<String, JsonObject?>()          // pushed message id -> state the app reported
    val files = LinkedHashMap<String, Pair<String, ByteArray>>() // uploaded file id -> content type, bytes
    val published = Collections.synchronizedList(mutableListOf<Pair<String, String>>()) // topic, payload
    private val tokens = HashSet<String>()
    private val qrCodes = HashSet<String>()
    private val wechatCodes = HashSet<String>()
    private val qrSessions = Collections.synchronizedMap(LinkedHashMap<String, WebSocket>())
    private var seq = 0
    /** Set by [StandIns] to the broker's publish; called with (topic, JSON payload). */
    var publisher: ((String, String) -> Unit)? = null
    val server = MockWebServer().also { it.setDispatcher(this) }
    val baseUrl: String get() = "http://127.0.0.1:${server.port}/"

    init {
        for (p in seed.getAsJsonArray("payments").map { it.asJsonObject }) {
            val m = merchant(p.str("merchant_id"))
            val at = now() - p.get("hours_ago").asLong * 3600
            val pay = newPay(m, p.str("checkstand_id")?.let { c -> checkstand(m, c) }, p.get("amount").asInt, p.str("auth_code")!!, at)
            pay.finishedAt = at + 5
            pay.status = if (pay.status == "failed") "failed" else "succeeded"
        }
        for (r in seed.getAsJsonArray("refunds").map { it.asJsonObject }) {
            val pay = payments[r.get("payment_index").asInt]
            val at = pay.finishedAt + r.get("minutes_after").asLong * 60
            refunds += Ref(id("re"), pay, pay.amount, r.str("status")!!, at, if (r.str("status") == "succeeded") at + 60 else 0)
        }
    }

    private val quiet = java.util.logging.Logger.getLogger(MockWebServer::class.java.name) // kept: a logger held only weakly loses its level

    fun start() {
        quiet.level = java.util.logging.Level.WARNING
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }
    fun stop() { server.shutdown() }
    @Synchronized fun isValidToken(token: String?) = token != null && token in tokens
    @Synchronized fun issueWechatCode(): String = id("wx").also { wechatCodes += it }

    /** What the merchant's phone does after scanning the QR code of [ticket] (the newest open one when null). */
    fun approve(ticket: String?): JsonObject {
        val (t, ws) = synchronized(qrSessions) { if (ticket != null) qrSessions[ticket]?.let { ticket to it } else qrSessions.entries.lastOrNull()?.toPair() }
            ?: throw Fail(404, "qrcode_not_found", "没有等待扫码的二维码")
        val code = synchronized(this) { id("ac").also { qrCodes += it } }
        ws.send(gson.toJson(mapOf("event" to "authorization.approved", "payload" to mapOf("authorization_code" to code))))
        return JsonObject().apply { addProperty("ticket", t); addProperty("authorization_code", code) }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        return try {
            val url = request.requestUrl!!
            val p = url.encodedPathSegments().filter { it.isNotEmpty() }
            if (p == listOf("v1", "oauth", "login")) return qrSocket()
            if (p.size == 2 && p[0] == "standin" && p[1] == "approve") return json(200, approve(url.queryParameter("ticket")))
            synchronized(this) { route(request, url, p, request.method!!) }
        } catch (e: Fail) {
            json(e.status, mapOf("code" to e.code, "message" to e.message))
        } catch (e: Exception) {
            json(400, mapOf("code" to "bad_request", "message" to "请求无法处理: $e"))
        }
    }

    private fun route(req: RecordedRequest, url: HttpUrl, p: List<String>, m: String): MockResponse {
        val body: JsonObject by lazy { JsonParser.parseString(req.body.readUtf8().ifEmpty { "{}" }).asJsonObject }
        val path = p.joinToString("/")
        when {
            m == "POST" && path == "v1/oauth/token" -> return token(body)
            m == "GET" && path == "v1/version" -> return json(200, version.deepCopy().apply {
                str("url")?.let { if (!it.contains("://")) addProperty("url", baseUrl + it) } })
            m == "POST" && path == "standin/wechat/code" -> return json(200, mapOf("code" to issueWechatCode()))
            m == "GET" && p.size == 4 && path.startsWith("v1/merchants/files/") -> return files[p[3]]?.let {
                MockResponse().setHeader("Content-Type", it.first).setBody(okio.Buffer().write(it.second)) } ?: fail(404, "文件不存在")
            m == "GET" && p.size == 3 && p[0] == "standin" && p[1] == "orders" -> return pay(p[2]).let {
                MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
                    "<html><body><h1>${it.merchant.name}</h1><p>${it.orderNo}</p><p>${"%.2f".format(it.amount / 100.0)}</p><p>${it.status}</p></body></html>") }
        }
        val auth = req.getHeader("Authorization")
        if (auth == null || !auth.startsWith("Bearer ") || !isValidToken(auth.removePrefix("Bearer ").trim()))
            throw Fail(401, "unauthorized", "登录已失效，请重新登录")
        return when {
            m == "GET" && path == "v1/user" -> json(200, user)
            m == "GET" && path == "v2/merchants" -> json(200, mapOf("has_more" to false, "total" to merchants.size, "data" to merchants.map { merchantJson(it) }))
            m == "GET" && path == "v1/brand" -> json(200, mapOf("data" to brand))
            m == "GET" && path == "v1/bills" -> bills(url)
            m == "GET" && path == "v1/bills/checking" -> checking(url)
            m == "GET" && path == "v1/payments" -> page(filterPays(url), url, { it.id }, ::orderJson)
            m == "POST" && path == "v1/payments" -> createPayment(body)
            m == "GET" && p.size == 3 && p[1] == "payments" -> getPayment(pay(p[2]))
            m == "POST" && p.size == 4 && p[1] == "payments" && p[3] == "close" -> pay(p[2]).let {
                if (it.status == "processing") { it.status = "closed"; it.finishedAt = now() }; json(200, paymentJson(it)) }
            m == "GET" && path == "v1/refunds" -> page(filterRefunds(url), url, { it.id }, ::refundJson)
            m == "POST" && path == "v1/refunds" -> createRefund(body)
            m == "GET" && p.size == 3 && p[1] == "refunds" -> refund(p[2]).let {
                if (it.status == "auditing") it.status = "processing"; json(200, refundDetail(it)) }
            m == "POST" && p.size == 4 && p[1] == "refunds" && p[3] == "close" -> refund(p[2]).let {
                if (it.status != "auditing" && it.status != "processing") fail(409, "退款已无法撤销")
                it.status = "revoked"; it.finishedAt = now(); MockResponse().setResponseCode(204) }
            m == "PATCH" && p.size == 4 && path.startsWith("v1/push/messages/") -> {
                if (!messages.containsKey(p[3])) fail(404, "消息不存在"); messages[p[3]] = body; MockResponse().setResponseCode(204) }
            m == "POST" && path == "v1/merchants/files" -> upload(req)
            m == "POST" && path == "v1/devices" -> {
                val d = body.str("device_id"); if (d.isNullOrEmpty()) fail(400, "缺少 device_id")
                devices.getOrPut(d) { Device(d) }; MockResponse().setResponseCode(201) }
            p.size >= 3 && p[1] == "devices" -> device(m, p, body)
            else -> fail(404, "没有这个接口: $m /$path")
        }
    }

    private fun fail(status: Int, message: String, code: String = "invalid_request"): Nothing = throw Fail(status, code, message)
    private fun json(status: Int, body: Any) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun qrSocket() = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        var ticket = ""
        override fun onOpen(webSocket: WebSocket, response: Response) {
            ticket = id("qr"); qrSessions[ticket] = webSocket
            webSocket.send(gson.toJson(mapOf("event" to "qrcode.refresh", "payload" to mapOf("url" to baseUrl + "standin/approve?ticket=" + ticket))))
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { qrSessions.remove(ticket); webSocket.close(code, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { qrSessions.remove(ticket) }
    })

    private fun token(b: JsonObject): MockResponse {
        if (b.str("client_id").isNullOrEmpty()) fail(400, "缺少 client_id", "invalid_client")
        val ok = when (b.str("grant_type")) {
            "password" -> b.str("username") == phone && b.str("password") == password
            "authorization_code" -> qrCodes.remove(b.str("code"))
            WECHAT_GRANT -> wechatCodes.remove(b.str("code"))
            else -> fail(400, "不支持的授权方式: ${b.str("grant_type")}", "unsupported_grant_type")
        }
        if (!ok) fail(400, if (b.str("grant_type") == "password") "手机号或密码错误" else "授权码无效或已使用", "invalid_grant")
        val t = UUID.randomUUID().toString().replace("-", "")
        tokens += t
        return json(200, mapOf("access_token" to t, "token_type" to "Bearer", "secret_key" to b.str("secret_key")))
    }

    private fun merchant(id: String?) = merchants.firstOrNull { it.id == id } ?: fail(404, "商户不存在: $id")
    private fun checkstand(m: Merchant, id: String) = m.checkstands.firstOrNull { it.id == id } ?: fail(404, "收银台不存在: $id")
    private fun pay(id: String) = payments.firstOrNull { it.id == id } ?: fail(404, "订单不存在: $id")
    private fun refund(id: String) = refunds.firstOrNull { it.id == id } ?: fail(404, "退款不存在: $id")

    private fun newPay(m: Merchant, c: Checkstand?, amount: Int, code: String, at: Long): Pay {
        val trade = when (code.take(2).toIntOrNull() ?: 0) {
            in 10..15 -> "pay.weixin.micropay"; in 25..30 -> "pay.alipay.micropay"
            62 -> "pay.unionpay.micropay"; 18 -> "pay.jdpay.micropay"; else -> "pay.unknown" }
        val no = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date(at * 1000)) + "%06d".format(++seq)
        return Pay(id("py"), no, m, c, amount, code, trade, if (trade == "pay.unknown") "failed" else "processing", at).also { payments += it }
    }

    private fun createPayment(b: JsonObject): MockResponse {
        val m = merchant(b.str("merchant_id"))
        val c = b.str("checkstand_id")?.let { checkstand(m, it) }
        val amount = b.get("amount")?.asInt ?: 0
        val code = b.str("auth_code") ?: ""
        if (amount <= 0) fail(400, "金额必须大于 0")
        if (!code.matches(Regex("\\d{16,24}"))) fail(400, "付款码无效")
        val pay = newPay(m, c, amount, code, now())
        if (pay.status == "failed") pay.finishedAt = now()
        return json(201, paymentJson(pay))
    }

    /** A processing payment succeeds when it is queried (the customer has paid by then); the devices are told. */
    private fun getPayment(pay: Pay): MockResponse {
        if (pay.status == "processing") {
            pay.status = "succeeded"; pay.finishedAt = now()
            val order = orderJson(pay)
            val payload = gson.toJson(mapOf("type" to "payment.succeeded", "data" to order, "alert" to mapOf(
                "title" to "收款到账", "body" to "${tradeName(pay.tradeType)}收款 ${"%.2f".format(pay.amount / 100.0)} 元",
                "sound" to "sounds.default_pay",
                "target" to mapOf("type" to "url", "url" to baseUrl + "standin/orders/" + pay.id, "title" to "订单详情"))))
            messages[pay.id] = null
            for (d in devices.values.filter { (it.targetType == "merchant" && it.targetId == pay.merchant.id) ||
                        (it.targetType == "checkstand" && it.targetId != null && it.targetId == pay.checkstand?.id) }) {
                published += "/devices/${d.id}" to payload
                publisher?.invoke("/devices/${d.id}", payload)
            }
        }
        return json(200, paymentJson(pay))
    }

    private fun tradeName(t: String) = when {
        "weixin" in t -> "微信"; "alipay" in t -> "支付宝"; "unionpay" in t -> "银联"; "jdpay" in t -> "京东"; else -> "" }

    private fun createRefund(b: JsonObject): MockResponse {
        val pay = pay(b.str("payment_id") ?: "")
        if (pay.status != "succeeded") fail(409, "订单未支付成功，不能退款")
        if (refunds.any { it.pay === pay && it.status != "revoked" }) fail(409, "该订单已有退款")
        if ((b.str("code") ?: b.str("auth_code")) != pay.orderNo.takeLast(4)) fail(400, "退款码错误")
        val r = Ref(id("re"), pay, pay.amount, "auditing", now()).also { refunds += it }
        return json(201, refundDetail(r))
    }

    private fun device(m: String, p: List<String>, b: JsonObject): MockResponse {
        val d = devices[p[2]] ?: fail(404, "设备未注册: ${p[2]}")
        when (if (p.size == 4) "$m ${p[3]}" else m) {
            "PUT target" -> {
                val type = b.str("type"); val tid = b.str("id")
                when (type) {
                    "merchant" -> merchant(tid)
                    "checkstand" -> merchants.flatMap { it.checkstands }.firstOrNull { it.id == tid } ?: fail(404, "收银台不存在: $tid")
                    else -> fail(400, "不支持的订阅类型: $type")
                }
                d.targetType = type; d.targetId = tid
            }
            "PUT ping" -> d.lastPing = now()
            "POST status" -> d.status = b
            "DELETE" -> devices.remove(d.id)
            else -> fail(404, "没有这个接口: $m /${p.joinToString("/")}")
        }
        return MockResponse().setResponseCode(204)
    }

    private fun upload(req: RecordedRequest): MockResponse {
        val ct = req.getHeader("Content-Type") ?: ""
        if (!ct.startsWith("multipart/")) fail(400, "需要 multipart 上传")
        val boundary = "--" + ct.substringAfter("boundary=").trim('"')
        val text = String(req.body.readByteArray(), Charsets.ISO_8859_1)
        val part = text.split(boundary).map { it.removePrefix("\r\n") }.firstOrNull { it.substringBefore("\r\n\r\n").contains("filename=") }
            ?: fail(400, "没有上传文件")
        val head = part.substringBefore("\r\n\r\n")
        val type = Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream"
        val fid = id("file")
        files[fid] = type to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        return json(201, mapOf("id" to fid, "url" to baseUrl + "v1/merchants/files/" + fid))
    }

    // ---- queries: filters over the stored payments and refunds

    private fun HttpUrl.q(k: String) = queryParameter(k)?.takeIf { it.isNotEmpty() && it != "0" }
    private fun scope(url: HttpUrl, pay: Pay): Boolean {
        url.q("merchant_id")?.let { merchant(it); if (pay.merchant.id != it) return false }
        url.q("checkstand_id")?.let { if (pay.checkstand?.id != it) return false }
        url.q("brand_id")?.let { if (pay.merchant.brandId != it) return false }
        val types = url.q("trade_type")?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
        return types.isEmpty() || types.any { it in pay.tradeType }
    }
    private fun inTime(url: HttpUrl, t: Long) =
        (url.q("time_after")?.toLong()?.let { t >= it } ?: true) && (url.q("time_before")?.toLong()?.let { t <= it } ?: true)
    private fun filterPays(url: HttpUrl) = payments.filter { it.status == "succeeded" && scope(url, it) && inTime(url, it.createdAt) }
        .sortedByDescending { it.createdAt }
    private fun filterRefunds(url: HttpUrl) = refunds.filter { scope(url, it.pay) && inTime(url, it.createdAt) }.sortedByDescending { it.createdAt }
    private fun day(t: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(t * 1000))

    private fun <T> page(all: List<T>, url: HttpUrl, id: (T) -> String, view: (T) -> Any): MockResponse {
        var list = all
        url.q("starting_after")?.let { s -> list = list.drop(list.indexOfFirst { id(it) == s } + 1) }
        url.q("ending_before")?.let { s -> list.indexOfFirst { id(it) == s }.takeIf { it >= 0 }?.let { i -> list = list.take(i) } }
        val limit = url.q("limit")?.toInt() ?: 10
        return json(200, mapOf("total" to all.size, "has_more" to (list.size > limit), "data" to list.take(limit).map(view)))
    }

    /** Days (newest first) summed from the stored payments; a day's id is its date, the starting_after cursor. */
    private fun bills(url: HttpUrl): MockResponse {
        val pays = filterPays(url); val refs = filterRefunds(url).filter { it.status != "revoked" }
        val days = pays.groupBy { day(it.createdAt) }.map { (date, ps) ->
            val dayRefs = refs.filter { day(it.createdAt) == date }
            val sum = ps.sumOf { it.amount }
            mapOf("id" to date, "date" to date, "amount" to sum.toDouble(), "receipt_amount" to sum - dayRefs.sumOf { it.amount },
                "payment_count" to ps.size, "refund_count" to dayRefs.size, "isLoad" to false, "isRefund" to false)
        }
        val after = url.q("starting_after")
        val before = url.q("ending_before")
        return page(days.filter { (after == null || (it["date"] as String) < after) && (before == null || (it["date"] as String) > before) },
            url.newBuilder().removeAllQueryParameters("starting_after").removeAllQueryParameters("ending_before").build(),
            { it["id"] as String }, { it })
    }

    private fun checking(url: HttpUrl): MockResponse {
        val pays = filterPays(url); val refs = filterRefunds(url).filter { it.status != "revoked" }
        fun summary(f: (Pay) -> Boolean): Map<String, Int> {
            val ps = pays.filter(f); val rs = refs.filter { f(it.pay) }
            val amount = ps.sumOf { it.amount }; val refund = rs.sumOf { it.amount }; val fee = ps.sumOf { commission(it) }
            return mapOf("amount" to amount, "settlement_amount" to amount - refund - fee, "receipt_amount" to amount,
                "receipt_count" to ps.size, "total_amount" to ps.size + rs.size, "refund_amount" to refund, "refund_count" to rs.size,
                "merchant_discount" to 0, "merchant_discount_count" to 0, "commission" to fee)
        }
        val ms = merchants.filter { m -> (url.q("merchant_id") ?: m.id) == m.id && (url.q("brand_id") ?: m.brandId) == m.brandId &&
                (url.q("checkstand_id")?.let { c -> m.checkstands.any { it.id == c } } ?: true) }
        return json(200, mapOf("brand" to brand, "summary" to summary { true }, "merchants" to ms.map { m ->
            mapOf("merchant" to mapOf("id" to m.id, "name" to m.name, "subname" to m.subName), "summary" to summary { it.merchant === m },
                "checkstands" to m.checkstands.filter { c -> url.q("checkstand_id") == null || url.q("checkstand_id") == c.id }.map { c ->
                    mapOf("checkstand" to mapOf("id" to c.id, "name" to c.name), "summary" to summary { it.checkstand === c }) })
        }))
    }

    // ---- JSON views, with the field names of the app's beans

    private fun commission(p: Pay) = (p.amount.toLong() * p.merchant.commissionRate / 10000).toInt()
    private fun merchantJson(m: Merchant) = mapOf("id" to m.id, "brand_id" to m.brandId, "name" to m.name, "sub_name" to m.subName,
        "status" to m.status, "role" to m.role, "apps" to m.apps, "checkstands" to m.checkstands.map { mapOf("id" to it.id, "name" to it.name) })

    fun orderJson(p: Pay): Map<String, Any?> = mapOf("id" to p.id, "order_no" to p.orderNo, "status" to p.status,
        "hint" to (if (p.status == "processing" && p.amount >= 100000) "password" else null), "trade_type" to p.tradeType,
        "amount" to p.amount, "receipt_amount" to p.amount, "code" to p.code, "created_at" to p.createdAt, "finished_at" to p.finishedAt,
        "user" to mapOf("id" to "buyer_" + p.code.takeLast(6), "nickname" to tradeName(p.tradeType) + "用户" + p.code.takeLast(4)),
        "merchant" to mapOf("id" to p.merchant.id, "name" to p.merchant.name, "subname" to p.merchant.subName),
        "checkstand" to p.checkstand?.let { mapOf("id" to it.id, "name" to it.name) }, "tags" to emptyList<String>(),
        "merchant_discount" to 0, "platform_discount" to 0, "commission" to commission(p), "commission_rate" to p.merchant.commissionRate,
        "refunds" to refunds.filter { it.pay === p }.map { mapOf("id" to it.id, "amount" to it.amount, "status" to it.status,
            "created_at" to it.createdAt, "finished_at" to it.finishedAt) })

    private fun paymentJson(p: Pay) = mapOf("data" to orderJson(p), "capabilities" to listOfNotNull(
        "payments.close".takeIf { p.status == "processing" },
        "refunds.create".takeIf { p.status == "succeeded" && refunds.none { it.pay === p && it.status != "revoked" } }))

    private fun refundJson(r: Ref) = mapOf("id" to r.id, "payment" to orderJson(r.pay), "status" to r.status, "amount" to r.amount,
        "created_at" to r.createdAt, "finished_at" to r.finishedAt, "operator" to mapOf("id" to user.str("id"), "nickname" to user.str("nickname")))

    private fun refundDetail(r: Ref) = mapOf("data" to refundJson(r),
        "capabilities" to listOfNotNull("refunds.revoke".takeIf { r.status == "auditing" || r.status == "processing" }))
}
