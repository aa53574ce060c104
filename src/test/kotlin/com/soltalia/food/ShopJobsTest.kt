/*
 * Drives the buyer's shop flow under Robolectric, with MainActivity running against KkdStubServer
 * and the seed buyer already signed in. Tests tap Compose nodes found by their text, then check
 * the outcome both on screen and in the server's own orders, balances, conversations and recorded
 * requests. Server data is read and changed through stubState, which holds the same lock the
 * server takes while it handles a request. The last tests call the view model, the formatting
 * helpers and the JSON helpers directly.
 */
package com.soltalia.food

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.soltalia.food.data.*
import com.soltalia.food.stub.Order
import com.soltalia.food.stub.OrderItem
import com.soltalia.food.ui.BuyerViewModel
import com.soltalia.food.ui.formatIdr
import com.soltalia.food.ui.mediaUrl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShopJobsTest {
    private val stub = StubRule(signedIn = true)
    private val rule = createAndroidComposeRule<MainActivity>()

    // the buyer's location is process-wide; start each test without one
    private val noLocation = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // The property buyerDeviceLocation is reached by reflection through its file class
                // KkdFoodAppKt. get(null) works because a top-level property is backed by a static
                // field, and isAccessible lifts the access check on that field. If the property is
                // renamed or moved, forName or getDeclaredField throws, and every test here fails
                // before it starts.
                @Suppress("UNCHECKED_CAST")
                (Class.forName("com.soltalia.food.ui.KkdFoodAppKt").getDeclaredField("buyerDeviceLocation")
                    .apply { isAccessible = true }.get(null) as MutableState<Any?>).value = null
                base.evaluate()
            }
        }
    }

    /**
     * Order matters: the server is started, the API properties are set and the session is saved,
     * then the location is cleared, and only then is MainActivity launched. The rules end in
     * reverse order, so the server stops after the activity.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(noLocation).around(rule)

    private val s get() = stub.stub
    private val vm get() = rule.activity.viewModel()
    private fun text(t: String) = rule.onNodeWithText(t)
    private fun tap(t: String) = text(t).performClick()
    /**
     * The matchers are joined with "and", so a single node must carry every given text. Called
     * with no texts, reduce throws.
     */
    private fun has(vararg t: String) = rule.onNode(t.map { hasText(it) }.reduce(SemanticsMatcher::and)).assertExists()
    /**
     * Only clickable nodes inside a dialog match here. This tells the dialog's "Pesan sekarang",
     * which placeOrder clicks, apart from the same text on the page, which openCheckout clicks.
     */
    private fun inDialog(t: String) = rule.onNode(hasText(t) and hasClickAction() and hasAnyAncestor(isDialog()))
    private fun addTile(name: String) = rule.onNode(hasText("Tambah") and hasAnyAncestor(hasText(name))).performClick()
    /**
     * The server's handle also locks this object around route, so test code never sees its lists
     * in the middle of a change.
     */
    private fun <T> stubState(f: () -> T) = synchronized(s) { f() }
    private fun home() = rule.waitForText("Nasi Uduk")
    private fun openCheckout() = rule.onNode(hasText("Pesan sekarang") and hasClickAction()).performClick()
    private fun placeOrder() = inDialog("Pesan sekarang").performClick()
    private fun wallet() = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[0].performClick()
    /**
     * Refused orders are counted too, because route records each request before any of its checks
     * can fail.
     */
    private fun orderPosts() = stubState { s.requests.count { it.first == "POST /api/v1/app/orders" } }
    /**
     * nextStartedActivity takes the intent off Robolectric's queue, so each launch is seen only
     * once. The value returned is the "query" parameter of the ACTION_VIEW URI.
     */
    private fun mapQuery() = shadowOf(rule.activity).nextStartedActivity.run {
        assertEquals(Intent.ACTION_VIEW, action); Uri.parse(dataString).getQueryParameter("query")
    }

    /**
     * The error is cleared first so that a message from an earlier refusal cannot satisfy the
     * assertion. The wait ends only when a new POST has reached the server and busyAction is empty
     * again, meaning the app has handled the reply. The checkout dialog must still be open
     * afterwards.
     */
    private fun refused() {
        vm.error = ""
        val n = orderPosts()
        placeOrder()
        rule.waitUntil(10_000) { rule.waitForIdle(); orderPosts() > n && vm.busyAction == "" }
        assertEquals("Gagal membuat pesanan", vm.error)
        inDialog("Pesan sekarang").assertExists()
    }

    @Test
    fun homeShowsMerchantsAndFoodAndANetworkError() {
        home()
        has("Mie Ayam Pak Kumis", "Mie", "PROMO", "Buka")
        has("Nasi Goreng Bu Sri", "Nasi", "🟢", "Buka")
        // A lazy list composes only the items in view, so the store list is scrolled to index 2
        // before the third store's texts are checked.
        rule.onNode(hasScrollToIndexAction() and hasAnyChild(hasText("Nasi Goreng Bu Sri"))).performScrollToIndex(2)
        has("Kopi Senja", "Minuman", "NEW", "Istirahat")
        has("Mie Ayam", "Rp 15.000")
        // chunked(2) pairs consecutive products, and single() throws unless both products of a
        // pair have the same top. Four distinct tops mean the products sit two to a row across
        // four rows.
        val tops = stubState { s.products.map { it.name } }.map { text(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(4, tops.chunked(2).map { it.toSet().single() }.toSet().size)
        s.stop()
        tap("ID")
        rule.waitForText("Tidak dapat terhubung ke server")
        text("Nasi Uduk").assertExists()
    }

    @Test
    fun routeFromTheBuyersLocation() {
        home()
        has("Mie Ayam Pak Kumis", "25 min")
        // m1's map query is -6.2,106.816666, as storeShowsDetailsBalanceAndMap asserts. The fix is
        // therefore 0.016666° of longitude away at the same latitude: 0.016666 × 111.32 km × cos
        // 6.2° ≈ 1.84 km, which is shown as 1.8 km.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(rule.activity.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.2; longitude = 106.8; time = 1 })
        tap("Mie Ayam Pak Kumis")
        rule.waitForText("当前位置 → Mie Ayam Pak Kumis · 1.8 km")
    }

    @Test
    fun storeShowsDetailsBalanceAndMap() {
        home()
        tap("Mie Ayam Pak Kumis")
        rule.waitForText("Es Teh Manis")
        val m1 = stubState { s.merchants[0] }
        listOf("4.8", m1.notice, "🍜", "1280单月售", "Mie Ayam", "Mie Ayam Bakso", "WhatsApp / 电话：+62215550101", "WeChat：miekumis",
            "营业时间：08:00 - 22:00 WIB", m1.address).forEach { text(it).assertExists() }
        text("Nasi Uduk").assertDoesNotExist()
        has("使用余额", "50000")
        // The balance is changed on the server before the tap, so showing 42000 proves the amount
        // is fetched again rather than kept from the first load.
        stubState { s.accounts["buyer"]!!.balances["m1"] = 42000L }
        tap("使用余额")
        rule.waitForText("42000")
        tap("用地图导航到店")
        assertEquals("-6.2,106.816666", mapQuery())
        rule.onAllNodes(hasClickAction()).onFirst().performClick() // back arrow
        tap("Nasi Goreng Bu Sri")
        rule.waitForText("Nasi Uduk")
        text("使用余额").assertDoesNotExist()
        tap("用地图导航到店")
        assertEquals(stubState { s.merchants[1].address }, mapQuery())
        rule.onAllNodes(hasClickAction()).onFirst().performClick()
        s.stop()
        tap("Mie Ayam Pak Kumis")
        rule.waitUntil(10_000) { vm.error == "Tidak dapat terhubung ke server" }
        text("Nasi Uduk").assertDoesNotExist()
    }

    @Test
    fun productDetailAndTileAddToTheCart() {
        home()
        tap("Mie Ayam")
        rule.waitForText("Mie dengan ayam kecap")
        inDialog("Tambah").performClick()
        inDialog("Pesan sekarang - Rp 15.000").assertExists()
        tap("←")
        addTile("Mie Ayam")
        has("2 Keranjang", "Rp 30.000")
        // Nasi Uduk is on the other store's page, not m1's. After this tap the cart holds only p5
        // × 1 at Rp 18.000, so adding from a second store replaces the cart instead of joining it.
        addTile("Nasi Uduk")
        has("1 Keranjang", "Rp 18.000")
        assertEquals(listOf("p5" to 1), vm.cart.map { it.product.id to it.quantity })
    }

    @Test
    fun cartEditorRemovesLinesAndTheOrderCarriesAddressAndNote() {
        home()
        addTile("Mie Ayam"); addTile("Mie Ayam"); addTile("Mie Ayam Bakso")
        // Two Mie Ayam at 15.000 plus one Mie Ayam Bakso make Rp 52.000, so the Bakso line is
        // 22.000. Removing it leaves Rp 30.000 on the checkout button.
        has("3 Keranjang", "Rp 52.000")
        tap("Ubah keranjang")
        text("x2").assertExists()
        rule.onNode(hasText("Hapus") and hasAnySibling(hasText("Mie Ayam Bakso"))).performClick()
        rule.onNode(hasText("Mie Ayam Bakso") and hasAnyAncestor(isDialog())).assertDoesNotExist()
        text("Alamat pengantaran").performTextInput("Jl. Melati 3")
        text("Catatan pengiriman").performTextInput("Pagar hijau")
        tap("Checkout - Rp 30.000")
        placeOrder()
        rule.waitForText("Pesanan berhasil dibuat")
        val o = stubState { s.orders.single() }
        assertEquals(listOf("p1" to 2), o.items.map { it.productId to it.quantity })
        assertEquals("Jl. Melati 3" to "Pagar hijau", o.deliveryAddress to o.note)
    }

    @Test
    fun checkoutPlacesAManualOrderAndOrdersListIt() {
        home()
        addTile("Mie Ayam")
        openCheckout()
        placeOrder()
        rule.waitForText("Pesanan berhasil dibuat")
        val o = stubState { s.orders.single() }
        assertEquals(listOf("delivery", "manual", "pending_payment"), listOf(o.fulfillment, o.payment, o.status))
        text(o.orderNo).assertExists()
        tap("OK")
        rule.waitForText("#${o.orderNo}")
        text("pending payment").assertExists()
        rule.onNodeWithText("Rp 15.000 • delivery", substring = true).assertExists()
    }

    @Test
    fun checkoutDineInWithStoreBalance() {
        home()
        addTile("Mie Ayam")
        openCheckout()
        inDialog("Makan di tempat").performClick()
        text("Nomor meja").performTextInput("7")
        wallet()
        placeOrder()
        rule.waitForText("Pesanan berhasil dibuat")
        val o = stubState { s.orders.single() }
        assertEquals(listOf("dine_in", "7", "merchant_wallet", "paid"), listOf(o.fulfillment, o.tableNumber, o.payment, o.status))
        // The seed balance of 50000 at m1, shown in storeShowsDetailsBalanceAndMap, minus the
        // 15000 order leaves 35000.
        assertEquals(35000L, stubState { s.accounts["buyer"]!!.balances["m1"] })
    }

    @Test
    fun checkoutRefusedWithoutTableOrBalanceOrToAClosedMerchant() {
        // This is set before launch so that 1000 is below the 15000 order. The server's
        // table_required check refuses dine-in without a table, and its insufficient_balance check
        // refuses wallet payment. The Pisang Goreng order, which replaces the cart, is refused as
        // well.
        stubState { s.accounts["buyer"]!!.balances["m1"] = 1000L }
        home()
        addTile("Mie Ayam")
        openCheckout()
        inDialog("Makan di tempat").performClick()
        refused()
        inDialog("Antar").performClick()
        wallet()
        refused()
        tap("Cancel")
        addTile("Pisang Goreng")
        openCheckout()
        refused()
        assertTrue(stubState { s.orders.isEmpty() })
    }

    @Test
    fun ordersRefreshAndPayNowOpensThePlatformChat() {
        fun order(no: String) = Order(no, "buyer", "m1", "Mie Ayam Pak Kumis", listOf(OrderItem("p1", "Mie Ayam", 15000, 1)), 15000,
            "delivery", "", "manual", "pending_payment", "Budi", "", "", "", 0L)
        stubState { s.orders += order("KKD1") }
        home()
        tap("ORDERS")
        rule.waitForText("#KKD1")
        stubState { s.orders += order("KKD2") }
        tap("Muat ulang")
        rule.waitForText("#KKD2")
        // The server's addMessage links a message to an order only when the text equals one of the
        // buyer's order numbers. The orderNo check therefore shows the app sent "KKD1" as the
        // text.
        rule.onNode(hasText("Bayar sekarang") and hasAnySibling(hasText("#KKD1"))).performClick()
        rule.waitForText("KKD1")
        text("KKD Food").assertExists()
        val c = stubState { s.conversations.single() }
        assertEquals("platform" to listOf("KKD1"), c.channelType to c.messages.map { it.orderNo })
    }

    @Test
    fun cartRules() {
        val vm = BuyerViewModel(KkdRepository(rule.activity))
        val a = Product("a", "m1", "A", "", 15000, null)
        val b = Product("b", "m1", "B", "", 8000, null)
        vm.add(a); vm.add(a); vm.add(b)
        assertEquals(listOf(CartLine(a, 2), CartLine(b, 1)), vm.cart)
        assertEquals("Rp 38.000", vm.totalText())
        // quantity applies a change, not a new value. Here a goes from 2 to 1 and the unknown id
        // is ignored; in the next line a reaches 0 and b reaches -2, and both lines are removed.
        vm.quantity("a", -1); vm.quantity("zz", 5)
        assertEquals(listOf(CartLine(a, 1), CartLine(b, 1)), vm.cart)
        vm.quantity("a", -1); vm.quantity("b", -3)
        assertTrue(vm.cart.isEmpty())
        vm.checkout("delivery", "", "manual") { fail() }
        assertEquals(0, orderPosts())
    }

    @Test
    fun formatIdrAndMediaUrl() {
        assertEquals(listOf("Rp 0", "Rp 1.500.000", "Rp -1.500"), listOf(0L, 1_500_000L, -1500L).map(::formatIdr))
        val base = s.baseUrl.trimEnd('/')
        // Blank input gives null. A relative path is trimmed, its backslashes are turned into
        // slashes and a leading slash is added, then it is joined to the server URL without its
        // trailing slash. http, https and data URLs pass through unchanged.
        assertNull(mediaUrl(null)); assertNull(mediaUrl(" "))
        assertEquals("$base/media/a.jpg", mediaUrl("/media/a.jpg"))
        assertEquals("$base/media/a.jpg", mediaUrl(" media\\a.jpg "))
        listOf("https://x/a.png", "http://x/a.png", "data:image/png;base64,AA").forEach { assertEquals(it, mediaUrl(it)) }
    }

    @Test
    fun jsonHelpers() {
        val o = json("n" to null, "i" to 3, "b" to true, "a" to JsonArray(), "o" to JsonObject(), "s" to 'x')
        assertEquals("""{"n":"","i":3,"b":true,"a":[],"o":{},"s":"x"}""", o.toString())
        o.add("nul", JsonNull.INSTANCE)
        assertEquals(listOf("x", "f", "f"), listOf(o.string("s"), o.string("nul", "f"), string(o, "none", "f")))
        assertEquals(listOf(3L, 7L, 7L), listOf(o.long("i"), o.long("s", 7), o.long("none", 7)))
        assertEquals(listOf(3, 0), listOf(o.int("i"), o.int("a")))
        assertEquals(2.5, o.double("s", 2.5), 0.0)
        val names = json("name" to "base", "name_en" to "EN", "name_id" to "ID")
        // en and id pick name_en and name_id. fr gets the name_id value, and zh gets the base
        // name.
        assertEquals(listOf("EN", "ID", "ID", "base"), listOf("en", "id", "fr", "zh").map { names.localized("name", it) })
        val pics = json("a" to "", "b" to " ", "c" to "/c.png")
        assertEquals("/c.png", pics.image("none", "a", "b", "c"))
        assertNull(pics.image("a", "b"))
    }

    @Test
    fun discoveryOpenRule() {
        // An isOpen that is set decides on its own: m1 is false and m3 is true. Otherwise
        // suspended m2 and the added rejected and closed stores count as shut, while busy m6
        // counts as open.
        stubState {
            s.merchants[0].isOpen = false
            s.merchants[1].status = "suspended"
            s.merchants[2].isOpen = true
            listOf("rejected", "closed", "busy").forEachIndexed { i, st -> s.merchants += com.soltalia.food.stub.Merchant(id = "m${i + 4}", status = st) }
        }
        val open = runBlocking { KkdRepository(rule.activity).discovery() }.first.map { it.open }
        assertEquals(listOf(false, false, true, false, false, true), open)
    }
}
