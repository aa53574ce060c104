/*
 * Draws the buyer side of the app in Compose: the theme, a root that creates one BuyerViewModel
 * and switches between sign-in and the main shell, and the screens and dialogs behind it. Every
 * screen reads the same view model's fields (cart, products, merchants, selectedMerchant,
 * activeConversation, messages) and calls its methods, so that object is the single shared state.
 * BuyerShell decides what to draw in a fixed priority: an open conversation first, then a selected
 * store, then the tabbed screens. Checkout and success dialogs are driven by state held in
 * BuyerShell, with the order number passed back through a callback. Device location lives in
 * file-level state that every MerchantDistance reads; it is filled once permission is granted and
 * turned into a straight-line distance.
 */
package com.soltalia.food.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.soltalia.food.data.KkdRepository
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.produceState
import androidx.core.content.ContextCompat
import com.soltalia.food.data.Merchant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.soltalia.food.data.Product
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.delay
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material.icons.filled.ReceiptLong
import java.text.NumberFormat
import java.util.Locale
import com.soltalia.food.data.CartLine
import kotlin.math.sin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.atan2
import kotlin.math.sqrt
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.layout.widthIn

// Colour palette, the shared theme wrapper, the media URL helper and the root app composable.
val Forest = Color(0xFF103D31)
val Leaf = Color(0xFF167A5A)
val Orange = Color(0xFFFF572D)
private val Cream = Color(0xFFF7F2E8)
internal val Paper = Color(0xFFFFFCF6)
val Gold = Color(0xFFFFD34E)
val Mist = Color(0xFFEAF4EF)
/**
 * The role names below reuse the base palette rather than new values, so changing Leaf also
 * changes Brand and Good, and changing Forest also changes BrandDark and Ink.
 */
val Brand = Leaf
val BrandDark = Forest
val Accent = Orange
val Accent2 = Color(0xFFC2410C)
val AccentDeep = Color(0xFF9A3412)
val Ink = Forest
val Ink2 = Color(0xFF3D5A50)
val Ink3 = Color(0xFF6B7F78)
val Paper2 = Color(0xFFFFF1E6)
val Good = Leaf
val Muted = Color(0xFF7A8580)

// Turns a relative media path into an absolute URL on the server; absolute and data URLs pass through.
fun mediaUrl(path: String?): String? {
    // Null becomes empty, the result is trimmed, and backslashes are turned into forward slashes,
    // so " img\a.png " becomes "img/a.png" before the checks below.
    val raw = path.orEmpty().trim().replace('\\', '/')
    if (raw.isBlank()) return null
    if (raw.startsWith("http://") || raw.startsWith("https://") || raw.startsWith("data:")) return raw
    // The base comes from the "kkd.media" system property, with a built-in default, and trailing
    // slashes are removed. For a base B ending in "/", both "/a.png" and "a.png" therefore produce
    // "B/a.png", with exactly one slash between the parts.
    val base = System.getProperty("kkd.media", "https://waimai.example/").trimEnd('/')
    return if (raw.startsWith('/')) "$base$raw" else "$base/$raw"
}

@Composable
fun KkdTheme(content: @Composable () -> Unit) {
    // Only these colour roles and two text styles are overridden; every other role keeps the light
    // scheme or Typography defaults. The two styles are copied from the MaterialTheme.typography
    // in effect where KkdTheme is called, not from this theme.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Leaf,
            onPrimary = Color.White,
            secondary = Orange,
            background = Cream,
            onBackground = Forest,
            surface = Paper,
            onSurface = Forest
        ),
        typography = Typography(
            titleLarge = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.Black,
                fontSize = 28.sp
            ),
            bodyLarge = MaterialTheme.typography.bodyLarge.copy(
                fontSize = 16.sp
            )
        ),
        content = content
    )
}

@Composable
fun KkdFoodApp() {
    val context = LocalContext.current
    // The factory lambda runs only when no BuyerViewModel is stored yet for this owner. It passes
    // the application context so the repository does not keep a reference to the activity.
    val vm: BuyerViewModel = viewModel {
        BuyerViewModel(KkdRepository(context.applicationContext))
    }
    // The effect restarts each time authenticated changes, but it loads data only on the switch to
    // true, or on first composition if already signed in. Signing out therefore triggers no
    // loading.
    LaunchedEffect(vm.authenticated) {
        if (vm.authenticated) {
            vm.loadHome()
            vm.loadProfile()
        }
    }
    Surface(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing), color = Cream) {
        // While signed out only the auth screen is composed, so none of BuyerShell's remembered
        // state exists until sign-in.
        if (!vm.authenticated) AuthScreen(vm) else BuyerShell(vm)
    }
}

// State accessors for the auth screen fields and the helper that submits them to the view model.
private fun authScreenAccount(accountDelegate: MutableState<String>): String = accountDelegate.value
private fun updateAuthScreenAccount(
    accountDelegate: MutableState<String>,
    value: String,
) {
    accountDelegate.value = value
}
private fun authScreenPassword(passwordDelegate: MutableState<String>): String = passwordDelegate.value
private fun updateAuthScreenPassword(
    passwordDelegate: MutableState<String>,
    value: String,
) {
    passwordDelegate.value = value
}
private fun authScreenRegister(registerDelegate: MutableState<Boolean>): Boolean = registerDelegate.value
private fun updateAuthScreenRegister(
    registerDelegate: MutableState<Boolean>,
    value: Boolean,
) {
    registerDelegate.value = value
}
private fun authScreenName(nameDelegate: MutableState<String>): String = nameDelegate.value
private fun updateAuthScreenName(
    nameDelegate: MutableState<String>,
    value: String,
) {
    nameDelegate.value = value
}
private fun authScreenPhone(phoneDelegate: MutableState<String>): String = phoneDelegate.value
private fun updateAuthScreenPhone(
    phoneDelegate: MutableState<String>,
    value: String,
) {
    phoneDelegate.value = value
}
private fun authScreenCode(codeDelegate: MutableState<String>): String = codeDelegate.value
private fun updateAuthScreenCode(
    codeDelegate: MutableState<String>,
    value: String,
) {
    codeDelegate.value = value
}
/**
 * Each holder's current value is read at the moment of the call, so a tap submits whatever is in
 * the fields then. The values go to vm.login in the order account, password, register flag, name,
 * code, phone.
 */
internal fun loginFromAuthScreen(
    vm: BuyerViewModel,
    accountDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
    registerDelegate: MutableState<Boolean>,
    nameDelegate: MutableState<String>,
    codeDelegate: MutableState<String>,
    phoneDelegate: MutableState<String>,
) {
    vm.login(
        authScreenAccount(accountDelegate),
        authScreenPassword(passwordDelegate),
        authScreenRegister(registerDelegate),
        authScreenName(nameDelegate),
        authScreenCode(codeDelegate),
        authScreenPhone(phoneDelegate),
    )
}

@Composable
private fun BuyerShell(vm: BuyerViewModel) {
    // These three remember calls sit above the early returns, so they run on every composition and
    // keep their values while the chat or store screen is showing; for example, the chosen tab is
    // still in place after a chat is closed.
    var tab by remember { mutableStateOf(Tab.HOME) }
    var showCheckout by remember { mutableStateOf(false) }
    var successNo by remember { mutableStateOf<String?>(null) }

    // An open conversation takes precedence over everything, even a selected store. Leaving it
    // clears activeConversation and reloads the conversation list.
    if (vm.activeConversation != null) {
        ChatScreen(vm, back = { vm.activeConversation = null; vm.loadConversations() })
        return
    }
    // The store path returns before the shared dialogs at the bottom, so it composes its own
    // checkout and success dialogs using the same local state.
    if (vm.selectedMerchant != null) {
        StoreScreen(vm, back = { vm.selectedMerchant = null }, checkout = { showCheckout = true })
        if (showCheckout) {
            CheckoutDialog(vm, close = { showCheckout = false }, done = {
                successNo = it; showCheckout = false
            })
        }
        // Confirming success from a store also clears the selected merchant and switches to the
        // Orders tab, so the buyer lands on the order list rather than back in the store.
        successNo?.let { SuccessDialog(vm, it) { successNo = null; vm.selectedMerchant = null; tab = Tab.ORDERS } }
        return
    }

    Scaffold(
        bottomBar = {
            Column {
                // The cart bar appears only on the Home tab and only while the cart has items.
                if (tab == Tab.HOME && vm.cart.isNotEmpty()) {
                    CartBar(vm, checkout = { showCheckout = true })
                }
                NavigationBar(containerColor = Forest) {
                    // Each tab's enum name is used as the item's label text, and tapping an item
                    // just sets tab.
                    Tab.entries.forEach { t ->
                        NavigationBarItem(
                            selected = tab == t,
                            onClick = { tab = t },
                            icon = { Text(t.name) }
                        )
                    }
                }
            }
        }
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            when (tab) {
                Tab.HOME -> HomeScreen(vm) { showCheckout = true }
                Tab.ORDERS -> OrdersScreen(vm)
                Tab.SUPPORT -> SupportScreen(vm)
                Tab.ACCOUNT -> AccountScreen(vm)
            }
        }
    }
    // The dialogs are composed after the Scaffold so they sit above the tabbed content. The order
    // number from done both opens the success dialog and closes checkout.
    if (showCheckout) {
        CheckoutDialog(vm, close = { showCheckout = false }, done = { successNo = it; showCheckout = false })
    }
    successNo?.let { SuccessDialog(vm, it) { successNo = null; tab = Tab.ORDERS } }
}

/**
 * With a back action the header shows an arrow button; without one it shows the orange "K" badge.
 * The title has weight 1f, so it takes the width left over and is cut to one line, and the compact
 * language buttons sit at the right.
 */
@Composable internal fun AppHeader(title:String, vm:BuyerViewModel, back:(()->Unit)?=null){
    Surface(color=Paper,tonalElevation=1.dp){
        Row(Modifier.fillMaxWidth().padding(horizontal=16.dp,vertical=10.dp),verticalAlignment=Alignment.CenterVertically){
            if(back!=null){IconButton(onClick=back,Modifier.size(44.dp)){Text("←",fontSize=26.sp,fontWeight=FontWeight.Black)}}else{
                Box(Modifier.size(44.dp).clip(RoundedCornerShape(13.dp)).background(Orange),contentAlignment=Alignment.Center){
                    Text("K",color=Color.White,fontSize=22.sp,fontWeight=FontWeight.Black)
                }
            }
            Spacer(Modifier.width(12.dp)); Text(title,fontSize=22.sp,fontWeight=FontWeight.Black,modifier=Modifier.weight(1f),maxLines=1); LanguageRow(vm,true)
        }
    }
}

/** ===================== Screens ===================== */

@Composable private fun HomeScreen(vm: BuyerViewModel, checkout: () -> Unit) {
    // Each header section is its own lazy item, then products follow in rows of two; 5 products
    // give rows of 2, 2 and 1. The spinner is appended after the products only while vm.loading is
    // true.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { homeBanner(vm) }
        item { homeTagline() }
        item { nearbyTitle(vm) }
        item { nearbyMerchants(vm) }
        item { allFoodTitle(vm) }
        // Products are shown two per row
        val rows = vm.products.chunked(2)
        items(rows) { row -> productRow(row, vm, checkout) }
        if (vm.loading) { item { loadingIndicator() } }
    }
}
@Composable
private fun SectionTitle(text: String) {
    Text(text, fontSize = 23.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 18.dp, top = 24.dp, bottom = 12.dp))
}

@Composable
private fun homeBanner(vm: BuyerViewModel) {
    // The error text is shown under the header only when vm.error is not blank.
    AppHeader(vm.t("home"), vm)
    if (vm.error.isNotBlank()) Text(vm.error, Modifier.padding(horizontal = 18.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.error)
}

@Composable
private fun homeTagline() {
    // The tagline is fixed text and does not go through vm.t, so it is the same for every
    // language.
    Text("Antar rasa, dekat di hati", Modifier.padding(start = 18.dp, top = 12.dp), color = Leaf)
}

@Composable
private fun nearbyTitle(vm: BuyerViewModel) = SectionTitle(vm.t("nearby"))

@Composable
private fun nearbyMerchants(vm: BuyerViewModel) {
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Tapping a card calls vm.openStore for that merchant.
        items(vm.merchants) { merchant -> MerchantCard(merchant, vm) { vm.openStore(merchant) } }
    }
}

@Composable
private fun allFoodTitle(vm: BuyerViewModel) = SectionTitle(vm.t("allFood"))

@Composable
private fun productRow(row: List<Product>, vm: BuyerViewModel, checkout: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        row.forEach { p -> ProductTile(p, vm, Modifier.weight(1f), checkout) }
        // A single-tile row gets an equal-weight spacer so the tile keeps half the width instead
        // of stretching across the row.
        if (row.size == 1) Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun loadingIndicator() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Orange) }
}

// ----------------- 定位 (路由/配送里程的出发点) -----------------
// 买家计算路线时以设备定位为出发点: 先取最近一次已知位置, 再请求一次更新.
// 权限只在首次需要时申请一次 (见 MerchantDistance).
private var buyerLocationRequested = false

/**
 * Holds the buyer's position as latitude to longitude. It is Compose state at file level, so it
 * lasts for the process, every MerchantDistance that reads it recomposes when it changes, and null
 * means no fix yet.
 */
private val buyerDeviceLocation = mutableStateOf<Pair<Double, Double>?>(null)

/**
 * The lint check is suppressed because permission is checked by hand on the next lines; if neither
 * fine nor coarse is granted, the function returns without touching the location service.
 */
@SuppressLint("MissingPermission")
private fun fetchBuyerLocation(context: Context) {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) return
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
    // Each provider's last known fix is read, and a throwing provider counts as no fix. The newest
    // one by time is published, so a network fix at time 1000 loses to a GPS fix at time 2000.
    val lastKnown = providers.mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
    lastKnown.maxByOrNull { it.time }?.let { buyerDeviceLocation.value = it.latitude to it.longitude }
    // The first enabled provider in list order is used, so network is preferred over GPS. A
    // failing isProviderEnabled counts as disabled, and if none is enabled only the cached fix
    // from above is used.
    val enabled = providers.firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
    if (enabled != null) {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                buyerDeviceLocation.value = location.latitude to location.longitude
            }
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Deprecated("Deprecated in Android", ReplaceWith(""))
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        // One update is requested on the main looper, so the listener writes the shared state on
        // the main thread. Any exception from the request is swallowed.
        runCatching { lm.requestSingleUpdate(enabled, listener, Looper.getMainLooper()) }
    }
}

/**
 * No routing server is used: the distance is the great-circle distance between the two points.
 */
private fun calculateRoute(buyer: Pair<Double, Double>, lat: Double, lng: Double, merchant: Merchant): String {
    // The latitude and longitude differences are converted to radians for the haversine formula.
    val dLat = Math.toRadians(lat - buyer.first)
    val dLng = Math.toRadians(lng - buyer.second)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(buyer.first)) * cos(Math.toRadians(lat)) * sin(dLng / 2).pow(2)
    // 6371 km is the mean Earth radius. For two points one degree of latitude apart on the same
    // meridian, a is about 7.615e-5, the central angle is about 0.017453 rad, and km is about
    // 111.19, shown as "111.2 km".
    val km = 6371.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    // Locale.US fixes the decimal point as a dot whatever the device locale is. The merchant is
    // used only for its name.
    return "当前位置 → ${merchant.name} · ${"%.1f".format(Locale.US, km)} km"
}

// "当前位置 → 目的地" 路线文案: 出发 = 买家设备定位, 目的地 = 该商家店铺坐标.
// 有定位就按商家坐标计算, 没定位则显示商家的 ETA 文案.
@Composable
internal fun MerchantDistance(merchant: Merchant) {
    val context = LocalContext.current
    // The callback fetches location if any of the requested permissions was granted, so coarse
    // alone is enough.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms -> if (perms.values.any { it }) fetchBuyerLocation(context) }
    // This runs once each time the composable enters composition. With permission it refreshes the
    // location every time; without it, the request dialog is shown at most once per process
    // because of the file-level flag.
    LaunchedEffect(Unit) {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED) {
            fetchBuyerLocation(context)
        } else if (!buyerLocationRequested) {
            buyerLocationRequested = true
            permLauncher.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }
    val buyer = buyerDeviceLocation.value
    // A blank ETA becomes null, so without a location the text falls back to "正在定位...".
    val etaFallback = merchant.eta.takeIf { it.isNotBlank() }
    // The producer restarts when the buyer position or merchant id changes, so a location fix
    // arriving later replaces the ETA text. The value is overwritten only when the buyer and both
    // store coordinates are known; otherwise the initial ETA stays.
    val routeText by produceState<String?>(initialValue = etaFallback, buyer, merchant.id) {
        // 先取出商家坐标再判空
        val lat = merchant.latitude; val lng = merchant.longitude
        if (buyer != null && lat != null && lng != null) {
            value = withContext(Dispatchers.IO) { calculateRoute(buyer, lat, lng, merchant) }
        }
    }
    Text(routeText ?: "正在定位...", color = Leaf, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun ProductDetailPage(product: Product, vm: BuyerViewModel, checkout: () -> Unit, onBack: () -> Unit) {
    // Turning off the platform default width lets the Surface fill the whole screen, so the dialog
    // acts as a full page; dismissing it, for example with system back, calls onBack.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = Cream) {
            ProductDetailPageContent(product, vm, onBack, checkout)
        }
    }
}

@Composable
private fun ProductDetailPageContent(product: Product, vm: BuyerViewModel, onBack: () -> Unit, checkout: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AppHeader(product.name, vm, onBack)
        // When the product has no usable image, mediaUrl returns null and only the tinted
        // background fills the 1.2 aspect box.
        AsyncImage(
            model = mediaUrl(product.image),
            contentDescription = product.name,
            modifier = Modifier.fillMaxWidth().aspectRatio(1.2f).background(Color(0xFFFFE7CE)),
            contentScale = ContentScale.Crop
        )
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(formatIdr(product.price), color = Orange, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(product.description, color = Ink2)
            // Each tap adds the product through vm.add; the label comes from
            // ProductTileButtonContent.
            Button(onClick = { vm.add(product) }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Leaf)) { ProductTileButtonContent(vm) }
            // Checkout closes the page first, so the checkout dialog is not hidden behind it.
            if (vm.cart.isNotEmpty()) {
                Button(onClick = { onBack(); checkout() }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Orange)) { Text("${vm.t("checkout")} - ${vm.totalText()}") }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StoreScreen(vm: BuyerViewModel, back: () -> Unit, checkout: () -> Unit) {
    // Nothing to show until a merchant has been selected.
    val store = vm.selectedMerchant ?: return
    // The cart bar is placed as the bottom bar only while the cart is not empty, and its checkout
    // action is the one passed in from BuyerShell.
    Scaffold(bottomBar = { if (vm.cart.isNotEmpty()) CartBar(vm, checkout) }) { pad ->
        LazyColumn(Modifier.padding(pad)) {
            item {
                Box {
                    Box(Modifier.fillMaxWidth().height(176.dp).background(Brush.linearGradient(listOf(Brand, BrandDark))))
                    // The 46 dp downward offset pushes the logo circle and sales badge partly
                    // below the 176 dp banner, so they overlap the white info block that follows.
                    Row(Modifier.align(Alignment.BottomCenter).padding(start = 18.dp).offset(y = 46.dp)) {
                        Surface(Modifier.size(76.dp).border(4.dp, Color.White, CircleShape), color = Accent, shape = CircleShape, shadowElevation = 5.dp) {
                            // The store's cover value is drawn as text at 34 sp, not loaded as an
                            // image.
                            Box(contentAlignment = Alignment.Center) { Text(store.cover, fontSize = 34.sp) }
                        }
                        Spacer(Modifier.width(14.dp))
                        Surface(Modifier.padding(top = 52.dp), color = Color.White, shape = RoundedCornerShape(18.dp), shadowElevation = 3.dp) {
                            Text("${store.salesMonth}单月售", fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.padding(12.dp, 6.dp))
                        }
                    }
                    // statusBarsPadding keeps the translucent back and more buttons clear of the
                    // status bar.
                    Surface(Modifier.padding(14.dp).statusBarsPadding(), color = Color.Black.copy(alpha = .24f), shape = CircleShape) {
                        Row {
                            IconButton(onClick = back) { Icon(Icons.Default.ArrowBack, null, tint = Color.White) }
                            IconButton(onClick = {}) { Icon(Icons.Default.MoreHoriz, null, tint = Color.White) }
                        }
                    }
                }
            }
            item {
                Column(Modifier.fillMaxWidth().background(Color.White).padding(20.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) { Text(store.name, fontSize = 25.sp, fontWeight = FontWeight.Black) }
                    // The distance or ETA text is produced by MerchantDistance, which may trigger
                    // the location permission request the first time a store opens.
                    Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Star, null, tint = Accent); Text("${store.rating}", color = Accent2, fontWeight = FontWeight.Bold); Spacer(Modifier.width(12.dp)); Icon(Icons.Default.LocationOn, null, tint = Ink3); MerchantDistance(store) }
                    Text(store.notice, color = Ink2)
                }
            }
            item {
                LazyRow(contentPadding = PaddingValues(14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.background(Color.White)) {
                    items(listOf("${store.name}服务","API 充值","会员订阅","模型列表","提示词检测","退款售后")) { tag -> Text(tag, color = Accent2, modifier = Modifier.background(Paper2, RoundedCornerShape(999.dp)).padding(10.dp, 5.dp), fontSize = 12.sp) }
                }
            }
            // The balance row appears only when the balance is positive; tapping anywhere on it
            // calls vm.useStoreBalance.
            if (vm.storeBalance > 0) item {
                Surface(Modifier.fillMaxWidth().padding(14.dp), shape = RoundedCornerShape(10.dp), color = Color(0xFFEAF7EF)) {
                    Row(Modifier.fillMaxWidth().clickable(onClick = vm::useStoreBalance).padding(14.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Surface(color = Good, shape = CircleShape, modifier = Modifier.size(18.dp)) { Box(contentAlignment = Alignment.Center) { Text("✓", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black) } }
                        Spacer(Modifier.width(10.dp))
                        Text("使用余额", fontWeight = FontWeight.ExtraBold, color = Color(0xFF17803B), fontSize = 14.sp)
                        Spacer(Modifier.weight(1f))
                        Text("${vm.storeBalance}", fontWeight = FontWeight.ExtraBold, color = AccentDeep)
                    }
                }
            }
            item {
                Row(Modifier.fillMaxWidth().background(Color.White).padding(14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The two buttons call vm.openMerchant for this store and vm.openPlatform,
                    // each taking half the row.
                    Button({ vm.openMerchant(store) }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Accent)) { Text("购买服务") }
                    Button({ vm.openPlatform() }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5C7CFA))) { Text("AI 助手") }
                    IconButton({}, Modifier.background(Paper2, CircleShape).size(42.dp)) { Icon(Icons.Default.MoreHoriz, null) }
                }
            }
            item { MerchantDetailsCard(store) }
            // Products are laid out two per row.
            items(vm.storeProducts.chunked(2)) { row ->
                Row(Modifier.fillMaxWidth().padding(12.dp), Arrangement.spacedBy(10.dp)) {
                    // Same two-per-row layout as Home, with a spacer keeping an odd last tile at
                    // half width.
                    row.forEach { p -> ProductTile(p, vm, Modifier.weight(1f), checkout) }
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun CheckoutDialog(vm: BuyerViewModel, close: () -> Unit, done: (String) -> Unit) {
    // The choices start as "delivery", an empty table and "manual" payment. They are remembered
    // inside the dialog, so they reset each time the dialog is closed and opened again.
    val fulfillment = remember { mutableStateOf("delivery") }
    val table = remember { mutableStateOf("") }
    val payment = remember { mutableStateOf("manual") }
    // The confirm button sends the three current choices with done, and done receives the order
    // number that BuyerShell then shows in the success dialog.
    AlertDialog(onDismissRequest = close, confirmButton = {
        Button(onClick = {
            vm.checkout(fulfillment.value, table.value, payment.value, done)
        }, colors = ButtonDefaults.buttonColors(containerColor = Orange)) {
            // While vm.busyAction is "Checkout", a small spinner and the placing-order label
            // replace the plain checkout label.
            if (vm.busyAction == "Checkout") CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.Black)
            Text(if (vm.busyAction == "Checkout") vm.t("placingOrder") else vm.t("checkout"))
        }
    }, dismissButton = { TextButton(close) { Text("Cancel") } }, title = { Text(vm.t("checkout")) }, text = {
        LazyColumn {
            items(vm.cart) { item ->
                cartItemContent(item, vm)
            }
            // The same three state objects are handed to CheckoutOptionsItem, and the confirm
            // button reads their values when tapped. Its Content is composed with that object as
            // receiver.
            item { Column { with(CheckoutOptionsItem(fulfillment, vm, table, payment)) { Content() } } }
        }
    })
}

@Composable
private fun cartItemContent(item: CartLine, vm: BuyerViewModel) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(item.product.name, Modifier.weight(1f), maxLines = 1, fontWeight = FontWeight.Bold)
        // The minus and plus buttons call vm.quantity with a change of -1 or +1 for this product
        // id.
        TextButton({ vm.quantity(item.product.id, -1) }) { Text("−") }
        Text("${item.quantity}")
        TextButton({ vm.quantity(item.product.id, 1) }) { Text("+") }
        // The line total is unit price times quantity; 15000 × 2 shows as "Rp 30.000".
        Text(formatIdr(item.product.price * item.quantity), color = Orange, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun SuccessDialog(vm: BuyerViewModel, no: String, close: () -> Unit) {
    // Both the OK button and dismissing the dialog run close, so either way the caller's cleanup
    // happens.
    AlertDialog(onDismissRequest = close, confirmButton = { Button(onClick = close) { Text("OK") } }, icon = { Text("🎉") }, title = { Text(vm.t("orderSuccess")) }, text = { Text(no, fontWeight = FontWeight.Black) })
}

@Composable
private fun ChatScreen(vm: BuyerViewModel, back: () -> Unit) {
    val text = remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    val context = LocalContext.current

    // The preview contract returns a bitmap, or null if the user cancels; only a real bitmap is
    // sent as a message.
    val camera =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
                if (bitmap != null) vm.send(bitmap = bitmap)
            }

    val cameraPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) camera.launch(null)
            else {
                // The context is unwrapped to find the activity needed for the rationale check; if
                // none is found, permanent stays false and nothing more happens.
                val activity = context.findActivity()
                // Right after a denial, a false rationale answer means the system will not show
                // the prompt again.
                val permanent =
                    activity != null &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            Manifest.permission.CAMERA,
                        )
                // Once the permission is permanently denied, only the app settings can grant it
                if (permanent) {
                    // Opens this app's details page in system settings, built from a package URI
                    // of the app's own package name.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ),
                    )
                }
            }
        }

    // Poll the open conversation for new messages while it stays active
    LaunchedEffect(vm.activeConversation?.no) {
        // The loop is keyed on the conversation number, so opening another conversation restarts
        // it. It stops when activeConversation becomes null or the screen leaves composition,
        // refreshing every 2000 ms until then.
        while (vm.activeConversation != null) {
            vm.refreshMessages()
            delay(2000)
        }
    }

    // Keyed on the message count, so each new message, fetched or sent, scrolls the list to the
    // last one.
    LaunchedEffect(vm.messages.size) {
        if (vm.messages.isNotEmpty()) listState.animateScrollToItem(vm.messages.lastIndex)
    }

    Scaffold(
        topBar = {
            AppHeader(
                title = vm.activeConversation?.title ?: vm.t("support"),
                vm = vm,
                back = back,
            )
        },
        bottomBar = {
            Surface(color = Paper, shadowElevation = 12.dp) {
                // The input bar gets both launchers so it can ask for camera permission before
                // taking a photo.
                ChatInputBar(text, context, camera, cameraPermission, vm)
            }
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize().background(Cream), state = listState, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            // The label prefers the order number; if that is blank it uses the handoff with the
            // status, and otherwise there is no label. An empty order number with handoff "H1" and
            // status "open" gives "H1 · open".
            items(vm.messages) { message -> MessageBubble(mediaUrl(message.image), message.sender, message.text, message.orderNo.takeIf { it.isNotBlank() } ?: message.handoff.takeIf { it.isNotBlank() }?.let { "$it · ${message.status}" }, vm) }
        }
    }
}

// The buyer's own messages sit on the right, everyone else's on the left.
@Composable
private fun MessageBubble(imageUrl: String?, role: String, text: String, label: String?, vm: BuyerViewModel) {
    val mine = role == "buyer"
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        if (label != null) Text(label, color = Muted, fontSize = 11.sp)
        Surface(color = if (mine) Leaf else Paper, contentColor = if (mine) Color.White else Ink, shape = RoundedCornerShape(16.dp)) {
            // Bubbles are capped at 280 dp wide. An image and text can both appear in one bubble,
            // and blank text is skipped.
            Column(Modifier.widthIn(max = 280.dp).padding(horizontal = 12.dp, vertical = 8.dp)) {
                if (imageUrl != null) AsyncImage(model = imageUrl, contentDescription = vm.t("camera"), modifier = Modifier.size(180.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
                if (text.isNotBlank()) Text(text)
            }
        }
    }
}

@Composable
internal fun ChatCameraIcon(vm: BuyerViewModel) = Icon(Icons.Default.CameraAlt, vm.t("camera"))

@Composable
internal fun ChatInputPlaceholder(vm: BuyerViewModel) = Text(vm.t("askQuestion"))

@Composable
internal fun ChatSendLabel(vm: BuyerViewModel) = Text(vm.t("send"), fontWeight = FontWeight.Bold)

/**
 * Walks the ContextWrapper chain through baseContext until it finds an Activity; a context that is
 * neither an Activity nor a wrapper yields null.
 */
private fun Context.findActivity(): Activity? = this as? Activity ?: (this as? ContextWrapper)?.baseContext?.findActivity()

// Country code selector: an outlined button that opens a dropdown listing the two codes.
@Composable internal fun CountrySelector(value: String, set: (String) -> Unit) {
    // Any value other than "+86", including an empty one, is shown as "ID +62". Picking an item
    // passes the code through set and closes the menu.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) { Text(if (value == "+86") "CN +86" else "ID +62") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("ID +62") }, onClick = { set("+62"); open = false })
            DropdownMenuItem(text = { Text("CN +86") }, onClick = { set("+86"); open = false })
        }
    }
}

@Composable private fun Metric(label: String, value: String) {
    // The fixed 130 dp width keeps metrics aligned in columns whatever the length of the value.
    Column(modifier = Modifier.padding(end = 18.dp).width(130.dp)) {
        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}

// One button per language; the selected language is drawn bold in orange.
@Composable
internal fun LanguageRow(vm: BuyerViewModel, compact: Boolean = false) {
    // In compact form the row only wraps its buttons and uses 5 dp padding, so it fits in the
    // header; otherwise it spans the width and centres them.
    Row(if (compact) Modifier else Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        listOf("id", "en", "zh").forEach { code ->
            TextButton(onClick = { vm.chooseLanguage(code) }, contentPadding = if (compact) PaddingValues(5.dp) else ButtonDefaults.TextButtonContentPadding) { Text(code.uppercase(), color = if (vm.language == code) Orange else Leaf, fontWeight = if (vm.language == code) FontWeight.Black else FontWeight.Normal) }
        }
    }
}

@Composable
private fun EmptyState(text: String) {
    // A grey receipt icon with the message, centred with generous padding, is shown when a list
    // has nothing in it.
    Box(Modifier.fillMaxWidth().padding(64.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            Icon(Icons.Default.ReceiptLong, null, Modifier.size(42.dp), tint = Color.Gray)
            Text(text, color = Color.Gray)
        }
    }
}

/**
 * Uses Indonesian grouping with dots and no decimals, so 1250000 becomes "Rp 1.250.000" and a
 * negative value comes out as "Rp -5.000".
 */
internal fun formatIdr(value: Long): String = "Rp " + NumberFormat.getIntegerInstance(Locale("id", "ID")).format(value)
