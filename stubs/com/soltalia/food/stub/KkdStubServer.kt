// Backend stand-in for KkdApi: a small in-memory HTTP server (JDK HttpServer + Gson), seeded from
// kkd-seed.json. Not the real backend; used for runs and tests. State classes are in KkdStubModel.kt.
package com.soltalia.food.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.net.URLDecoder.decode

class KkdStubServer {
    val accounts: MutableMap<String, Account> = LinkedHashMap()
    val merchants: MutableList<Merchant> = ArrayList()
    val products: MutableList<Product> = ArrayList()
    val orders: MutableList<Order> = ArrayList()
    val conversations: MutableList<Conversation> = ArrayList()
    val tokens: MutableMap<String, String> = LinkedHashMap()
    val requests: MutableList<Pair<String, String?>> = ArrayList()
    /** Uploaded chat images by media file name ("<id>.<ext>") -> (content type, bytes). */
    val media: MutableMap<String, Pair<String, ByteArray>> = LinkedHashMap()

    private var server: HttpServer? = null
    private var boundPort = -1
    private var executor: ExecutorService? = null
    private var orderSeq = 0
    private var conversationSeq = 0
    private var messageSeq = 0L
    private var mediaSeq = 0

    init {
        val stream = KkdStubServer::class.java.getResourceAsStream("/kkd-seed.json")
            ?: error("kkd-seed.json not found on the class path")
        val seed = stream.reader(Charsets.UTF_8).use { Gson().fromJson(it, KkdSeed::class.java) }
        seed.accounts.forEach { accounts[it.account] = it.copy(balances = LinkedHashMap(it.balances)) }
        merchants += seed.merchants
        products += seed.products
    }

    val port: Int get() = boundPort.also { check(it >= 0) { "KkdStubServer not started" } } // kept after stop()
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(port: Int = 0): KkdStubServer {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        boundPort = s.address.port
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private class HttpError(val code: Int, val error: String) : Exception(error)

    private class Reply(val code: Int, val body: ByteArray, val type: String)

    private fun fail(code: Int, error: String): Nothing = throw HttpError(code, error)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(this) { route(ex.requestMethod.uppercase(), ex.requestURI.path, ex.requestURI.rawQuery, ex.requestHeaders.getFirst("Authorization"), raw) }
        } catch (e: HttpError) {
            jsonReply(e.code, jo("error" to e.error))
        } catch (e: Exception) {
            e.printStackTrace()
            jsonReply(500, jo("error" to "server_error"))
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun jsonReply(code: Int, body: JsonElement) =
        Reply(code, body.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun route(method: String, fullPath: String, query: String?, authHeader: String?, rawBody: String): Reply {
        requests += "$method $fullPath" to authHeader
        val path = fullPath.trimStart('/')
        val caller = authHeader?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()?.let { tokens[it] }?.let { accounts[it] }
        fun auth(): Account = caller ?: fail(401, "unauthorized")
        val body: JsonObject by lazy {
            if (rawBody.isBlank()) JsonObject()
            else runCatching { JsonParser.parseString(rawBody).asJsonObject }.getOrElse { fail(400, "bad_json") }
        }
        fun raw(key: String) = body.get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        fun str(key: String) = raw(key).trim()
        val params = query.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('='), "UTF-8") to decode(it.substringAfter('=', ""), "UTF-8")
        }
        val convMessages = Regex("api/v1/app/support/conversations/([^/]+)/messages").matchEntire(path)
        val result: JsonElement = when {
            method == "POST" && path == "api/v1/app/auth/login" -> {
                val acc = accounts[str("account")]
                if (acc == null || acc.password != raw("password")) fail(401, "invalid_credentials")
                jo("token" to newToken(acc.account))
            }
            method == "POST" && path == "api/v1/app/auth/register" -> {
                val account = str("account")
                val password = raw("password")
                if (account.isEmpty() || password.isBlank()) fail(400, "account_and_password_required")
                if (accounts.containsKey(account)) fail(409, "account_taken")
                accounts[account] = Account(account, password, str("name"), str("countryCode"), withCode(str("countryCode"), str("phone")), "", str("language").ifEmpty { "id" })
                jo("token" to newToken(account))
            }
            method == "POST" && path == "api/v1/app/auth/logout" -> {
                authHeader?.removePrefix("Bearer ")?.trim()?.let { tokens.remove(it) }
                JsonObject()
            }
            method == "GET" && path == "api/v1/app/account/profile" -> {
                val a = auth()
                jo("user" to jo("login_account" to a.account, "name" to a.name, "display_name" to a.name, "country_code" to a.countryCode,
                    "phone" to a.phone, "delivery_address" to a.deliveryAddress, "language" to a.language))
            }
            method == "POST" && path == "api/v1/app/account/profile" -> {
                val a = auth()
                a.name = str("name"); a.countryCode = str("countryCode"); a.phone = withCode(str("countryCode"), str("phone"))
                a.deliveryAddress = str("deliveryAddress"); a.language = str("language").ifEmpty { a.language }
                jo("ok" to true)
            }
            method == "GET" && path == "api/v1/app/discovery" ->
                jo("merchants" to JsonArray().apply { merchants.forEach { add(merchantJson(it)) } },
                    "products" to JsonArray().apply { products.forEach { add(productJson(it)) } })
            method == "GET" && path == "api/v1/app/menu" -> {
                val id = params["merchant_id"].orEmpty()
                merchants.find { it.id == id } ?: fail(404, "merchant_not_found")
                jo("items" to JsonArray().apply { products.filter { it.merchantId == id }.forEach { add(productJson(it)) } },
                    "merchantWalletBalanceIdr" to (caller?.balances?.get(id) ?: 0L))
            }
            method == "POST" && path == "api/v1/app/orders" -> createOrder(auth(), body, ::str)
            method == "GET" && path == "api/v1/app/account/orders" -> {
                val a = auth()
                val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm")
                jo("items" to JsonArray().apply {
                    orders.filter { it.account == a.account }.asReversed().forEach { o ->
                        add(jo("order_no" to o.orderNo, "merchant_name" to o.merchantName, "status" to o.status, "total_idr" to o.total,
                            "fulfillment_type" to o.fulfillment, "table_number" to o.tableNumber, "delivery_tracking_url" to "",
                            "created_at" to fmt.format(Date(o.createdAt)), "delivery_address" to o.deliveryAddress, "note" to o.note))
                    }
                })
            }
            method == "GET" && path == "api/v1/app/support/conversations" -> {
                val a = auth()
                jo("items" to JsonArray().apply {
                    conversations.filter { it.account == a.account }.forEach { c ->
                        val last = c.messages.lastOrNull()
                        add(jo("conversation_no" to c.no, "channel_type" to c.channelType, "merchant_id" to c.merchantId, "merchant_name" to c.merchantName,
                            "last_message" to (last?.text?.ifEmpty { if (last.imageUrl.isNotEmpty()) "[image]" else "" } ?: ""),
                            "unread_count" to 0, "order_id" to (c.messages.lastOrNull { it.orderNo.isNotEmpty() }?.orderNo ?: "")))
                    }
                })
            }
            method == "POST" && path == "api/v1/app/support/conversations" -> {
                val a = auth()
                val channel = str("channelType")
                val merchant = when (channel) {
                    "platform" -> null
                    "merchant" -> merchants.find { it.id == str("merchantId") } ?: fail(404, "merchant_not_found")
                    else -> fail(400, "bad_channel")
                }
                val mid = merchant?.id ?: ""
                val c = conversations.find { it.account == a.account && it.channelType == channel && it.merchantId == mid }
                    ?: Conversation("CS%05d".format(++conversationSeq), a.account, channel, mid, merchant?.name ?: "KKD Food").also { conversations += it }
                if (str("message").isNotEmpty()) addMessage(a, c, str("message"), "")
                jo("conversationNo" to c.no, "conversation_no" to c.no)
            }
            convMessages != null && (method == "GET" || method == "POST") -> {
                val a = auth()
                val c = conversations.find { it.no == convMessages.groupValues[1] && it.account == a.account } ?: fail(404, "conversation_not_found")
                if (method == "GET") jo("messages" to JsonArray().apply {
                    c.messages.forEach { m ->
                        add(jo("id" to m.id, "sender_type" to m.senderType, "text_original" to m.text, "image_url" to m.imageUrl, "created_at" to m.createdAt,
                            "order_no" to m.orderNo, "handoff" to "", "status" to m.status))
                    }
                }) else {
                    val text = str("message")
                    val data = str("imageData")
                    if (text.isEmpty() && data.isEmpty()) fail(400, "empty_message")
                    val imageUrl = if (data.isEmpty()) "" else keepImage(data)
                    jo("id" to addMessage(a, c, text, imageUrl).id)
                }
            }
            method == "GET" && path.startsWith("media/") -> {
                val (type, bytes) = media[path.removePrefix("media/")] ?: fail(404, "not_found")
                return Reply(200, bytes, type)
            }
            else -> fail(404, "not_found")
        }
        return jsonReply(200, result)
    }

    private fun createOrder(a: Account, body: JsonObject, str: (String) -> String): JsonElement {
        val m = merchants.find { it.id == str("merchantId") } ?: fail(404, "merchant_not_found")
        if (!m.open()) fail(409, "merchant_closed")
        val fulfillment = str("fulfillmentType").ifEmpty { "delivery" }
        if (fulfillment !in listOf("delivery", "dine_in")) fail(400, "bad_fulfillment_type")
        if (fulfillment == "dine_in" && str("tableNumber").isEmpty()) fail(400, "table_required")
        val payment = str("paymentMethod").ifEmpty { "manual" }
        if (payment !in listOf("manual", "merchant_wallet")) fail(400, "bad_payment_method")
        val lines = body.get("items")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        if (lines.size() == 0) fail(400, "no_items")
        val items = lines.map { el ->
            val line = el.takeIf { it.isJsonObject }?.asJsonObject ?: fail(400, "bad_item")
            fun s(k: String) = line.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim() ?: ""
            val id = s("menuItemId").ifEmpty { s("itemId") }
            val p = products.find { it.id == id } ?: fail(400, "unknown_item")
            if (p.merchantId != m.id) fail(400, "item_of_other_merchant")
            val qty = s("quantity").toDoubleOrNull()?.toInt() ?: 0
            if (qty < 1) fail(400, "bad_quantity")
            OrderItem(p.id, p.name, p.priceIdr, qty)
        }
        val total = items.sumOf { it.priceIdr * it.quantity }
        val status = if (payment == "merchant_wallet") {
            val balance = a.balances[m.id] ?: 0L
            if (balance < total) fail(402, "insufficient_balance")
            a.balances[m.id] = balance - total
            "paid"
        } else "pending_payment"
        val now = System.currentTimeMillis()
        val no = "KKD" + SimpleDateFormat("yyyyMMdd").format(Date(now)) + "%04d".format(++orderSeq)
        orders += Order(no, a.account, m.id, m.name, items, total, fulfillment, str("tableNumber"), payment, status,
            str("customerName"), str("customerPhone"), str("deliveryAddress"), str("note"), now)
        return jo("orderNo" to no, "order_no" to no, "total_idr" to total, "status" to status)
    }

    private fun addMessage(a: Account, c: Conversation, text: String, imageUrl: String): Message {
        val orderNo = orders.find { it.account == a.account && it.orderNo == text }?.orderNo ?: ""
        return Message(++messageSeq, "buyer", text, imageUrl, orderNo, System.currentTimeMillis()).also { c.messages += it }
    }

    /** Decodes a "data:image/<type>;base64,<data>" URL, keeps the bytes and returns their media path. */
    private fun keepImage(dataUrl: String): String {
        val match = Regex("data:image/([A-Za-z0-9.+-]+);base64,(.+)", RegexOption.DOT_MATCHES_ALL).matchEntire(dataUrl) ?: fail(400, "bad_image")
        val type = match.groupValues[1].lowercase().let { if (it == "jpg") "jpeg" else it }
        val bytes = runCatching { Base64.getDecoder().decode(match.groupValues[2].filterNot { it.isWhitespace() }) }.getOrNull()?.takeIf { it.isNotEmpty() } ?: fail(400, "bad_image")
        val name = "img${++mediaSeq}." + (if (type == "jpeg") "jpg" else type)
        media[name] = "image/$type" to bytes
        return "/media/$name"
    }

    private fun newToken(account: String) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = account }

    private fun withCode(code: String, phone: String) = if (phone.isEmpty() || phone.startsWith("+")) phone else code + phone

    private fun merchantJson(m: Merchant) = jo("id" to m.id, "name" to m.name, "category" to m.category, "category_id" to m.categoryId,
        "category_en" to m.categoryEn, "category_zh" to m.categoryZh, "rating" to m.rating, "logo_url" to m.logoUrl, "address" to m.address,
        "phone" to m.phone, "wechat" to m.wechat, "status" to m.status, "is_open" to m.isOpen, "latitude" to m.latitude, "longitude" to m.longitude,
        "open_time" to m.openTime, "close_time" to m.closeTime, "eta" to m.eta, "badge" to m.badge, "cover" to m.cover,
        "sales_month" to m.salesMonth, "notice" to m.notice)

    private fun productJson(p: Product) = jo("id" to p.id, "merchant_id" to p.merchantId, "name" to p.name, "name_id" to p.nameId,
        "name_en" to p.nameEn, "name_zh" to p.nameZh, "description" to p.description, "description_id" to p.descriptionId,
        "description_en" to p.descriptionEn, "description_zh" to p.descriptionZh, "price_idr" to p.priceIdr, "image_url" to p.imageUrl)

    /** null values are left out, so is_open / latitude / longitude are omitted when absent. */
    private fun jo(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (k, v) ->
            when (v) {
                null -> {}
                is JsonElement -> add(k, v)
                is Number -> addProperty(k, v)
                is Boolean -> addProperty(k, v)
                else -> addProperty(k, v.toString())
            }
        }
    }
}

/** Runs the stand-in alone on 127.0.0.1:<args[0]> (default 8080) until killed. */
fun main(args: Array<String>) {
    val stub = KkdStubServer().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    println("KkdStubServer listening at ${stub.baseUrl}")
    CountDownLatch(1).await()
}
