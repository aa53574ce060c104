/*
 * Keeps the buyer screens' state in Compose-observable properties and updates it from coroutines
 * in viewModelScope, each of which calls KkdRepository and writes the result back into those
 * properties. Login or registration sets authenticated and then loads the discovery lists and the
 * profile. Opening a store loads its menu and balance. The cart lives only in memory until
 * checkout passes it to createOrder. Support chat works through one active conversation, whose
 * number both refreshMessages and send read. Many failures set error to a translated text, while
 * some loads just leave the old state in place.
 */
package com.soltalia.food.ui

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.soltalia.food.data.BuyerOrder
import com.soltalia.food.data.CartLine
import com.soltalia.food.data.ChatMessage
import com.soltalia.food.data.KkdRepository
import com.soltalia.food.data.Merchant
import com.soltalia.food.data.Product
import com.soltalia.food.data.SupportConversation
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every list property is replaced with a new list rather than changed in place, so each assignment
 * is a state change that Compose can observe.
 */
class BuyerViewModel(private val repository: KkdRepository) : ViewModel() {
  /**
   * A non-blank stored session token makes the model start as signed in, without calling login.
   */
  var authenticated by mutableStateOf(repository.session.token().isNotBlank())
  var language by mutableStateOf(repository.session.language())
  var loading by mutableStateOf(false)
  var error by mutableStateOf("")
  var merchants by mutableStateOf(listOf<Merchant>())
  var products by mutableStateOf(listOf<Product>())
  var selectedMerchant by mutableStateOf<Merchant?>(null)
  var storeProducts by mutableStateOf(listOf<Product>())
  /**
   * Reset to 0 together with storeProducts when a menu load fails.
   */
  var storeBalance by mutableLongStateOf(0)
  var cart by mutableStateOf(listOf<CartLine>())
  var orders by mutableStateOf(listOf<BuyerOrder>())
  var profile by mutableStateOf(JsonObject())
  var conversations by mutableStateOf(listOf<SupportConversation>())
  var activeConversation by mutableStateOf<SupportConversation?>(null)
  var messages by mutableStateOf(listOf<ChatMessage>())
  /**
   * Set to "Checkout" while checkout runs and blank otherwise.
   */
  var busyAction by mutableStateOf("")
  /**
   * Both this and csShippingNote go to createOrder as they are, and nothing shown here clears them
   * after an order.
   */
  var deliveryAddress by mutableStateOf("")
  var csShippingNote by mutableStateOf("")

  /**
   * Lookup falls back from the chosen language to "id" and then to the key itself. For example,
   * language "fr" with key "cart" gives "Keranjang", and an unknown key "foo" gives "foo".
   */
  fun t(key: String): String = translations[language]?.get(key) ?: translations["id"]?.get(key) ?: key
  /**
   * The choice is saved before loadHome refetches, so any error text set during that reload
   * already uses the new language.
   */
  fun chooseLanguage(value: String) { language = value; repository.session.saveLanguage(value); loadHome() }
  fun login(account: String, password: String, register: Boolean = false, name: String = "", code: String = "+62", phone: String = "") = viewModelScope.launch {
    loading = true; error = ""
    // The register flag chooses which repository call runs, and only registration uses name, code
    // and phone.
    val result = if (register) repository.register(account, name, code, phone, password) else repository.login(account, password)
    // Exactly one of these two branches runs. loadHome and loadProfile are launched as separate
    // jobs and are not awaited here.
    if (result.isSuccess) { authenticated = true; loadHome(); loadProfile() }
    if (result.isFailure) error = t("loginError")
    loading = false
  }
  fun loadHome() = viewModelScope.launch {
    loading = true
    // On failure, merchants and products keep their previous values.
    runCatching { repository.discovery() }.onSuccess { merchants = it.first; products = it.second }.onFailure { error = t("networkError") }
    loading = false
  }
  fun openStore(merchant: Merchant) = viewModelScope.launch {
    // The merchant is selected before the fetch, so it stays selected even if the menu fails to
    // load.
    selectedMerchant = merchant; loading = true
    // The menu call returns a pair of products and balance. On failure both are cleared so the
    // previous store's items do not remain.
    runCatching { repository.menu(merchant.id) }.onSuccess { storeProducts = it.first; storeBalance = it.second }.onFailure { storeProducts = listOf(); storeBalance = 0; error = t("networkError") }
    loading = false
  }
  fun add(product: Product) {
    // The cart only holds products of a single merchant
    if (cart.isNotEmpty() && cart.first().product.merchantId != product.merchantId) cart = listOf()
    // Lines are matched by product id, so each product appears on at most one line.
    val line = cart.firstOrNull { it.product.id == product.id }
    cart = if (line == null) cart + CartLine(product, 1)
    else cart.map { if (it.product.id == product.id) it.copy(quantity = it.quantity + 1) else it }
  }
  /**
   * The delta changes only the matching line, and a line that reaches zero or below is removed.
   * For example, quantity 1 with delta -1 removes it. An unknown id leaves the cart unchanged, and
   * a positive delta never creates a line.
   */
  fun quantity(productId: String, delta: Int) { cart = cart.mapNotNull { if (it.product.id != productId) it else it.copy(quantity = it.quantity + delta).takeIf { line -> line.quantity > 0 } } }
  fun clearCart() { cart = listOf() }
  /**
   * Each line contributes price times quantity. For example, 15000×2 + 8000×1 gives 38000 for
   * formatIdr. An empty cart sums to 0.
   */
  fun totalText(): String = formatIdr(cart.sumOf { it.product.price * it.quantity })
  /**
   * Does nothing without a selected merchant, and a failed call leaves the balance as it was.
   */
  fun useStoreBalance() { viewModelScope.launch { val id = selectedMerchant?.id ?: return@launch; runCatching { repository.walletBalance(id) }.onSuccess { storeBalance = it } } }
  fun loadOrders() = viewModelScope.launch { runCatching { repository.orders() }.onSuccess { orders = it } }
  fun loadProfile() = viewModelScope.launch { runCatching { repository.profile() }.onSuccess { profile = it } }
  /**
   * getOrDefault(false) treats a thrown error and a false result alike as a save failure. Success
   * reloads the profile from the server.
   */
  fun saveProfile(name: String, code: String, phone: String, address: String) = viewModelScope.launch { if (runCatching { repository.saveProfile(name, code, phone, address) }.getOrDefault(false)) loadProfile() else error = t("saveError") }
  fun checkout(fulfillment: String, table: String, payment: String, done: (String) -> Unit) = viewModelScope.launch {
    // An empty cart returns before any busy flags are set. The first line's merchant stands for
    // the whole cart because add keeps the cart to one merchant.
    val merchantId = cart.firstOrNull()?.product?.merchantId ?: return@launch
    loading = true; busyAction = "Checkout"
    // The cart is cleared only on success, and the returned string goes to done. loadOrders is
    // launched without being awaited.
    repository.createOrder(merchantId, cart, fulfillment, table, payment, profile, deliveryAddress, csShippingNote)
      .onSuccess { cart = listOf(); loadOrders(); done(it) }
      .onFailure { error = t("orderError") }
    loading = false; busyAction = ""
  }
  fun loadConversations() = viewModelScope.launch { runCatching { repository.conversations() }.onSuccess { conversations = it } }
  /**
   * activeConversation must be set first because refreshMessages reads it to find the conversation
   * number.
   */
  fun openConversation(conversation: SupportConversation) { activeConversation = conversation; refreshMessages() }
  /**
   * Builds the local conversation entry from the number the repository returns, with a fixed title
   * and type.
   */
  fun openPlatform() = viewModelScope.launch { runCatching { repository.openConversation("platform") }.onSuccess { no -> openConversation(SupportConversation(no, "KKD Food", "platform", null, "", 0)) } }
  /**
   * Manual payment is arranged with the platform service, so the order number is sent into its
   * conversation.
   */
  fun openCheckout(orderNo: String) = viewModelScope.launch { openPlatform().join(); send(orderNo) }
  /**
   * Same as openPlatform, but the merchant id is sent along and kept in the conversation entry.
   */
  fun openMerchant(merchant: Merchant) = viewModelScope.launch { runCatching { repository.openConversation("merchant", merchant.id) }.onSuccess { no -> openConversation(SupportConversation(no, merchant.name, "merchant", merchant.id, "", 0)) } }
  /**
   * Does nothing without an active conversation. On success the message list is replaced as a
   * whole.
   */
  fun refreshMessages() = viewModelScope.launch { val no = activeConversation?.no ?: return@launch; runCatching { repository.messages(no) }.onSuccess { messages = it } }
  fun send(text: String = "", bitmap: Bitmap? = null) = viewModelScope.launch {
    val no = activeConversation?.no ?: return@launch
    // Without a bitmap the image argument is an empty string, so text-only messages use the same
    // call.
    val image = bitmap?.let { KkdRepository.bitmapData(it) }.orEmpty()
    // A successful send refetches the messages so the new one appears as the server stores it.
    if (runCatching { repository.send(no, text, image) }.getOrDefault(false)) refreshMessages() else error = t("sendError")
  }
  /**
   * Only authentication, merchants and cart are reset, so orders, profile and messages stay in
   * memory.
   */
  fun logout() = viewModelScope.launch { repository.logout(); authenticated = false; merchants = listOf(); cart = listOf() }

  companion object {
    /**
     * Outer keys are the language codes stored in language, and t falls back to the "id" map for
     * any missing entry.
     */
    val translations: Map<String, Map<String, String>> = mapOf(
      "id" to mapOf("home" to "Beranda", "orders" to "Pesanan", "support" to "Bantuan", "account" to "Akun", "nearby" to "Restoran terdekat", "allFood" to "Semua makanan", "login" to "Masuk", "register" to "Daftar", "accountField" to "Akun login", "password" to "Kata sandi", "name" to "Nama", "phone" to "Nomor telepon", "noAccount" to "Belum punya akun?", "haveAccount" to "Sudah punya akun?", "open" to "Buka", "closed" to "Istirahat", "add" to "Tambah", "cart" to "Keranjang", "checkout" to "Pesan sekarang", "delivery" to "Antar", "dineIn" to "Makan di tempat", "table" to "Nomor meja", "wallet" to "Saldo toko", "manual" to "Bayar manual", "empty" to "Belum ada data", "profile" to "Informasi akun", "address" to "Alamat pengantaran", "save" to "Simpan", "logout" to "Keluar", "platformSupport" to "Layanan KKD", "camera" to "Foto langsung", "send" to "Kirim", "loginError" to "Akun atau kata sandi salah", "networkError" to "Tidak dapat terhubung ke server", "saveError" to "Gagal menyimpan", "orderError" to "Gagal membuat pesanan", "sendError" to "Gagal mengirim", "orderSuccess" to "Pesanan berhasil dibuat", "placingOrder" to "Memproses pesanan...", "askQuestion" to "Tulis pertanyaan", "refresh" to "Muat ulang", "pay_now" to "Bayar sekarang", "order" to "Pesanan", "last_reply" to "Balasan terakhir", "csShippingNote" to "Catatan pengiriman"),
      "en" to mapOf("home" to "Home", "orders" to "Orders", "support" to "Support", "account" to "Account", "nearby" to "Nearby stores", "allFood" to "All food", "login" to "Sign in", "register" to "Register", "accountField" to "Login account", "password" to "Password", "name" to "Name", "phone" to "Phone", "noAccount" to "No account yet?", "haveAccount" to "Already registered?", "open" to "Open", "closed" to "Resting", "add" to "Add", "cart" to "Cart", "checkout" to "Checkout", "delivery" to "Delivery", "dineIn" to "Dine in", "table" to "Table number", "wallet" to "Store balance", "manual" to "Manual payment", "empty" to "No data yet", "profile" to "Account information", "address" to "Delivery address", "save" to "Save", "logout" to "Log out", "platformSupport" to "KKD Support", "camera" to "Take photo", "send" to "Send", "loginError" to "Incorrect account or password", "networkError" to "Cannot connect to server", "saveError" to "Save failed", "orderError" to "Order failed", "sendError" to "Send failed", "orderSuccess" to "Order created", "placingOrder" to "Placing order...", "askQuestion" to "Ask a question", "refresh" to "Refresh", "pay_now" to "Pay now", "order" to "Order", "last_reply" to "Last reply", "csShippingNote" to "Delivery note"),
      "zh" to mapOf("home" to "首页", "orders" to "订单", "support" to "客服", "account" to "我的", "nearby" to "附近商家", "allFood" to "全部美食", "login" to "登录", "register" to "注册", "accountField" to "登录账号", "password" to "密码", "name" to "姓名", "phone" to "联系电话", "noAccount" to "还没有账号？", "haveAccount" to "已有账号？", "open" to "营业中", "closed" to "休息中", "add" to "加入", "cart" to "购物车", "checkout" to "立即下单", "delivery" to "配送", "dineIn" to "堂食", "table" to "桌号", "wallet" to "店铺余额", "manual" to "人工付款", "empty" to "暂无数据", "profile" to "账户信息", "address" to "派送地址", "save" to "保存资料", "logout" to "退出登录", "platformSupport" to "平台总客服", "camera" to "现场拍照", "send" to "发送", "loginError" to "账号或密码错误", "networkError" to "无法连接服务器", "saveError" to "保存失败", "orderError" to "订单创建失败", "sendError" to "发送失败", "orderSuccess" to "订单创建成功", "placingOrder" to "正在下单...", "askQuestion" to "请输入问题", "refresh" to "刷新", "pay_now" to "立即付款", "order" to "订单", "last_reply" to "最后回复", "csShippingNote" to "配送备注")
    )
  }
}
