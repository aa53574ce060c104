// State classes of the KkdApi backend stand-in (see KkdStubServer.kt). Every constructor parameter has a
// default, so Gson can build these from kkd-seed.json through the generated no-argument constructor.
package com.soltalia.food.stub

data class Account(
    var account: String = "",
    var password: String = "",
    var name: String = "",
    var countryCode: String = "",
    var phone: String = "", // stored with the country code, e.g. "+6281234567890"
    var deliveryAddress: String = "",
    var language: String = "id",
    var balances: MutableMap<String, Long> = mutableMapOf() // merchant id -> IDR balance at that merchant
)

data class Merchant(
    var id: String = "",
    var name: String = "",
    var category: String = "",
    var categoryId: String = "",
    var categoryEn: String = "",
    var categoryZh: String = "",
    var rating: Double = 5.0,
    var logoUrl: String = "",
    var address: String = "",
    var phone: String = "",
    var wechat: String = "",
    var status: String = "open",
    var isOpen: Boolean? = null, // null: openness follows status
    var latitude: Double? = null,
    var longitude: Double? = null,
    var openTime: String = "",
    var closeTime: String = "",
    var eta: String = "",
    var badge: String = "",
    var cover: String = "",
    var salesMonth: Int = 0,
    var notice: String = ""
) {
    /** As in the app: an explicit isOpen wins, else open unless status is closed/rejected/suspended. */
    fun open(): Boolean = isOpen ?: (status !in listOf("closed", "rejected", "suspended"))
}

data class Product(
    var id: String = "",
    var merchantId: String = "",
    var name: String = "",
    var nameId: String = "",
    var nameEn: String = "",
    var nameZh: String = "",
    var description: String = "",
    var descriptionId: String = "",
    var descriptionEn: String = "",
    var descriptionZh: String = "",
    var priceIdr: Long = 0,
    var imageUrl: String = ""
)

data class OrderItem(val productId: String, val name: String, val priceIdr: Long, val quantity: Int)

data class Order(
    val orderNo: String,
    val account: String,
    val merchantId: String,
    val merchantName: String,
    val items: List<OrderItem>,
    val total: Long,
    val fulfillment: String, // "delivery" | "dine_in"
    val tableNumber: String,
    val payment: String, // "manual" | "merchant_wallet"
    var status: String, // "pending_payment" | "paid" | ...
    val customerName: String,
    val customerPhone: String,
    val deliveryAddress: String,
    val note: String,
    val createdAt: Long // epoch millis
)

data class Message(
    val id: Long,
    val senderType: String,
    val text: String,
    val imageUrl: String, // "" or "/media/<id>.<ext>"
    val orderNo: String,
    val createdAt: Long,
    var status: String = "sent"
)

data class Conversation(
    val no: String,
    val account: String,
    val channelType: String, // "platform" | "merchant"
    val merchantId: String, // "" for platform
    val merchantName: String,
    val messages: MutableList<Message> = mutableListOf()
)

/** Shape of kkd-seed.json. */
class KkdSeed(
    val merchants: List<Merchant> = emptyList(),
    val products: List<Product> = emptyList(),
    val accounts: List<Account> = emptyList()
)
