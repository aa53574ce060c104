/*
 * Wraps a Retrofit client for a food-ordering backend and turns its JSON replies into the app's
 * models. Every request goes through one OkHttp client whose interceptor adds the bearer token and
 * language held in the session. Login and register save a token there and logout clears it, so
 * those calls change the headers of every later call. Read calls such as discovery, menu, orders
 * and messages map JSON arrays field by field and return empty results when the reply has no body.
 * Login, register and createOrder instead return a Result whose failure message is the server's
 * error field.
 */
package com.soltalia.food.data

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class KkdRepository(private val context: Context) {
    /**
     * Holds the token and language. The interceptor reads both on every request, so changes made
     * by login, register and logout apply to the next call without rebuilding the client.
     */
    val session = SessionStore(context)
    private val api: KkdApi

    init {
        val auth = Interceptor { chain ->
            val builder = chain.request().newBuilder()
            // A missing or blank token means no Authorization header is sent.
            session.token()?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
            builder.header("Accept-Language", session.language())
            chain.proceed(builder.build())
        }
        // Auth is added before logging, so the logger sees requests with the headers already
        // attached. At BASIC level it prints only request and response lines, not headers or
        // bodies.
        val client = OkHttpClient.Builder()
            .addInterceptor(auth)
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
            .build()
        // The kkd.api system property can override the base URL. Retrofit rejects a base URL whose
        // path does not end in a slash.
        api = Retrofit.Builder()
            .baseUrl(System.getProperty("kkd.api", "https://api.example/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(KkdApi::class.java)
    }

    suspend fun login(account: String, password: String): Result<Unit> = runCatching {
        val response = api.login(json("account" to account, "password" to password))
        val body = response.body()
        // On error statuses body is null, so the parsed error body supplies the error code, and
        // the fixed code is used when neither has one. A success reply without a token field makes
        // body["token"] null, and runCatching turns the resulting exception into a failed Result.
        if (response.isSuccessful && body != null) session.saveToken(body["token"].asString)
        else throw IllegalStateException((body ?: response.errorJson())?.get("error")?.asString ?: "login_failed")
    }

    suspend fun register(account: String, name: String, code: String, phone: String, password: String): Result<Unit> = runCatching {
        val response = api.register(json("account" to account, "name" to name, "countryCode" to code, "phone" to phone, "password" to password, "language" to session.language()))
        val body = response.body()
        // Token and error handling match login, and the session language is sent with the new
        // account.
        if (response.isSuccessful && body != null) session.saveToken(body["token"].asString)
        else throw IllegalStateException((body ?: response.errorJson())?.get("error")?.asString ?: "register_failed")
    }

    suspend fun discovery(): Pair<List<Merchant>, List<Product>> {
        // Only a missing body yields empty lists. Network and parse exceptions are not caught here
        // and reach the caller.
        val body = api.discovery().body() ?: return emptyList<Merchant>() to emptyList()
        val merchants = body.array("merchants").map { item ->
            item.asJsonObject.run {
                // For example, with no is_open field and effective_status "suspended", the
                // merchant is closed, while any status outside the three listed counts as open.
                // Latitude and longitude stay null when absent or JSON null.
                Merchant(
                    id = string("id"),
                    name = string("name"),
                    category = localized("category", session.language()),
                    rating = double("rating", 5.0),
                    logo = (image("logo_path", "logo_url") ?: "").ifBlank { string("logo") },
                    address = string("address"),
                    phone = string("phone"),
                    // Without an explicit is_open flag, the merchant status decides
                    open = get("is_open")?.takeIf { !it.isJsonNull }?.asBoolean ?: (string("effective_status", string("status")) !in listOf("closed", "rejected", "suspended")),
                    wechat = string("wechat"),
                    latitude = if (has("latitude") && !get("latitude").isJsonNull) get("latitude").asDouble else null,
                    longitude = if (has("longitude") && !get("longitude").isJsonNull) get("longitude").asDouble else null,
                    openTime = string("open_time"),
                    closeTime = string("close_time"),
                    eta = string("eta"),
                    badge = string("badge"),
                    cover = string("cover"),
                    salesMonth = int("sales_month"),
                    notice = string("notice"))
            }
        }
        // No fallback merchant is given here, so each product's merchantId comes only from its own
        // merchant_id field.
        val products = body.array("products").map { it.asJsonObject.parseProduct() }
        return merchants to products
    }

    suspend fun menu(merchantId: String): Pair<List<Product>, Long> {
        val body = api.menu(merchantId).body() ?: return emptyList<Product>() to 0L
        // Items without merchant_id take the requested merchantId. The second value is
        // merchantWalletBalanceIdr, or 0 when the body is missing.
        val products = body.array("items").map { it.asJsonObject.parseProduct(merchantId) }
        return products to body.long("merchantWalletBalanceIdr")
    }

    suspend fun orders(): List<BuyerOrder> {
        val body = api.orders().body() ?: return emptyList()
        // A blank delivery_tracking_url becomes null, and fulfillment_type gets delivery as its
        // default argument.
        return body.array("items").map { item ->
            item.asJsonObject.run { BuyerOrder(string("order_no"), string("merchant_name"), string("status"), long("total_idr"), string("fulfillment_type", "delivery"), string("table_number"), string("delivery_tracking_url").takeIf { it.isNotBlank() }, string("created_at")) }
        }
    }

    /**
     * Returns an empty object rather than null when the reply or its user field is missing.
     */
    suspend fun profile(): JsonObject = api.profile().body()?.getAsJsonObject("user") ?: JsonObject()

    /**
     * Reports only the HTTP success flag and ignores the reply body.
     */
    suspend fun saveProfile(name: String, code: String, phone: String, address: String): Boolean =
        api.saveProfile(json("name" to name, "countryCode" to code, "phone" to phone, "deliveryAddress" to address, "language" to session.language())).isSuccessful

    suspend fun walletBalance(merchantId: String): Long {
        // Fetches the whole menu and keeps only the balance, so each call costs a full menu
        // request.
        return menu(merchantId).second
    }

    suspend fun createOrder(
        merchantId: String,
        lines: List<CartLine>,
        fulfillment: String,
        table: String,
        payment: String,
        profile: JsonObject,
        address: String = "",
        note: String = ""
    ): Result<String> = runCatching {
        val items = JsonArray()
        // Each cart line sends the product id under both menuItemId and itemId, together with its
        // quantity.
        lines.forEach {
            items.add(json("menuItemId" to it.product.id, "itemId" to it.product.id, "quantity" to it.quantity))
        }
        // The customer name prefers display_name over name from the passed profile. A blank
        // address argument falls back to the profile's delivery_address.
        val body = json(
            "merchantId" to merchantId,
            "items" to items,
            "fulfillmentType" to fulfillment,
            "tableNumber" to table,
            "paymentMethod" to payment,
            "customerName" to profile.string("display_name", profile.string("name")),
            "customerPhone" to profile.string("phone"),
            "deliveryAddress" to address.ifBlank { profile.string("delivery_address") },
            "note" to note
        )
        val response = api.createOrder(body)
        val result = response.body()
        // The order number is read from orderNo, with order_no passed as the default. Failures are
        // handled the same way as in login.
        if (response.isSuccessful && result != null) result.string("orderNo", result.string("order_no"))
        else throw IllegalStateException((result ?: response.errorJson())?.get("error")?.asString ?: "order_failed")
    }

    suspend fun conversations(): List<SupportConversation> {
        val body = api.conversations().body() ?: return emptyList()
        return body.array("items").map { item ->
            item.asJsonObject.run {
                val channel = string("channel_type")
                // The default display name depends on the channel: platform conversations get the
                // platform label and all others get Merchant. Blank merchant_id and order_id
                // become null.
                SupportConversation(string("conversation_no"), string("merchant_name", if (channel == "platform") "KKD Food" else "Merchant"), channel, string("merchant_id").ifBlank { null }, string("last_message"), int("unread_count"), string("order_id").ifBlank { null })
            }
        }
    }

    suspend fun openConversation(channel: String, merchantId: String? = null): String {
        // An absent merchant is sent as an empty string, and the conversation opens with an empty
        // message.
        val response = api.createConversation(json("channelType" to channel, "merchantId" to (merchantId ?: ""), "message" to "", "language" to session.language()))
        // Any reply without a body, error statuses included, throws instead of returning a
        // default.
        val body = response.body() ?: throw IllegalStateException("conversation_failed")
        return body.string("conversationNo", body.string("conversation_no"))
    }

    suspend fun messages(no: String): List<ChatMessage> {
        val body = api.messages(no).body() ?: return emptyList()
        // A blank image_url becomes null. Here created_at is read as a number, while orders reads
        // it as a string.
        return body.array("messages").map { item ->
            item.asJsonObject.run { ChatMessage(string("id"), string("sender_type"), string("text_original"), string("image_url").ifBlank { null }, long("created_at"), string("order_no"), string("handoff"), string("status")) }
        }
    }

    suspend fun send(no: String, message: String = "", imageData: String = ""): Boolean {
        // Text and image travel in one request, and either may be left empty.
        return api.sendMessage(no, json("message" to message, "imageData" to imageData, "language" to session.language())).isSuccessful
    }

    suspend fun logout() {
        // The local session is cleared even when the server call fails
        runCatching { api.logout() }
        session.clear()
    }

    /** Error statuses carry their JSON reply in errorBody(), since body() is null for them. */
    private fun Response<JsonObject>.errorJson(): JsonObject? =
        runCatching { JsonParser.parseString(errorBody()?.string()).asJsonObject }.getOrNull()

    /**
     * Name and description are localized to the session language at parse time. Products already
     * parsed keep that language until they are fetched again.
     */
    private fun JsonObject.parseProduct(fallbackMerchant: String = ""): Product =
        Product(
            id = string("id"),
            merchantId = string("merchant_id", fallbackMerchant),
            name = localized("name", session.language()),
            description = localized("description", session.language()),
            price = long("price_idr"),
            image = (image("image_path", "image_url") ?: "").ifBlank { string("image") }
        )

    companion object {
        // Encodes the bitmap as JPEG at quality 82 on the 0–100 scale and prefixes the data URI
        // header. NO_WRAP keeps the base64 text on a single line, and a string of this form can be
        // passed to send as imageData.
        fun bitmapData(bitmap: Bitmap): String {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, out)
            return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    }
}
