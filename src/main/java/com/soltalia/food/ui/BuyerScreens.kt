/*
 * Draws the buyer side of the app with Jetpack Compose: sign-in and registration, merchant and
 * product cards, the cart bar and its editing dialog, the order and support lists, and the account
 * page. Every screen reads its text, cart, orders, profile and error state from one shared
 * BuyerViewModel and sends taps back to it, so that view model is the only state the screens have
 * in common. Short-lived UI state, such as open dialogs and form fields, is held with remember and
 * is lost when the composable leaves composition. Lists that come from the view model are loaded
 * through LaunchedEffect when their screen appears, and most user-facing text goes through vm.t
 * for the current language.
 */
package com.soltalia.food.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.soltalia.food.data.Merchant
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.soltalia.food.data.Product
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.LaunchedEffect
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import com.soltalia.food.data.string
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

// Login and register form: brand header, input fields, country selector,
// submit button and the switch between the two modes.
@Composable
internal fun AuthScreen(vm: BuyerViewModel) {
    // remember keeps these values across recompositions only; a configuration change resets the
    // form to login mode with empty fields.
    val register = remember { mutableStateOf(false) }
    // The login identifier is used in both modes. Apart from the password, it is the only field
    // the two modes share.
    val account = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // Holds the registration phone prefix apart from the digits in phone. It starts as "+62" until
    // CountrySelector reports another code through its callback.
    val phoneCode = remember { mutableStateOf("+62") }
    // Centred vertically so the form sits in the middle of tall screens, but start-aligned so
    // labels line up on the left. The mode toggle below sets its own centre alignment.
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 58 dp square with 16 dp rounded corners, filled with Orange, with one large white
            // letter centred inside.
            Box(Modifier.size(58.dp).clip(RoundedCornerShape(16.dp)).background(Orange), contentAlignment = Alignment.Center) {
                Text("K", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text("ACME EATS", fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text("Antar rasa, dekat di hati", color = Leaf)
            }
        }
        Spacer(Modifier.height(34.dp))
        // The heading reads the same mode flag as the submit button label, so both change together
        // when the toggle is tapped.
        Text(vm.t(if (register.value) "register" else "login"), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(account.value, { account.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(vm.t("accountField")) })
        // Name and phone are shown only when registering, but their state lives above this branch,
        // so typed values survive switching modes.
        if (register.value) {
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(vm.t("name")) })
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                CountrySelector(phoneCode.value) { phoneCode.value = it }
                Spacer(Modifier.width(8.dp))
                // Only digits are kept, so typed or pasted spaces, dashes or a leading plus are
                // dropped; the prefix comes from phoneCode instead.
                OutlinedTextField(phone.value, { phone.value = it.filter(Char::isDigit) }, Modifier.weight(1f), singleLine = true, label = { Text(vm.t("phone")) })
            }
        }
        Spacer(Modifier.height(10.dp))
        // PasswordVisualTransformation masks only what is drawn, and the held value stays the
        // typed text. The Password keyboard type lets the system show its password keyboard.
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(vm.t("password")) }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // Blank errors take no space; any non-blank message appears under the password field.
        vm.error.takeIf { it.isNotBlank() }?.let { Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(18.dp))
        // The state holders are passed rather than their values. The button is disabled while
        // loading, so a second tap cannot submit again before the first finishes.
        Button({ loginFromAuthScreen(vm, account, password, register, name, phoneCode, phone) }, Modifier.fillMaxWidth().height(54.dp), enabled = !vm.loading, colors = ButtonDefaults.buttonColors(containerColor = Orange), shape = RoundedCornerShape(16.dp)) {
            // While loading, the spinner replaces the label, so the button keeps its 54 dp height.
            if (vm.loading) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White) else Text(vm.t(if (register.value) "register" else "login"), fontWeight = FontWeight.Bold)
        }
        // Toggling only flips the mode and leaves all field values as typed.
        TextButton({ register.value = !register.value }, Modifier.align(Alignment.CenterHorizontally)) { Text(vm.t(if (register.value) "haveAccount" else "noAccount")) }
        // Sits inside the form column, so the language can be changed before signing in.
        LanguageRow(vm)
    }
}

// Merchant card of the buyer list: logo, name, category, distance and open status.
@Composable
internal fun MerchantCard(
    merchant: Merchant,
    vm: BuyerViewModel,
    onClick: () -> Unit
) {
    // Fixed width keeps every card the same size whatever the name or logo.
    Card(
        modifier = Modifier
            .width(190.dp)
            .clickable { onClick() },
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Paper)
    ) {
        // A fixed 150 dp logo area with a white fill, so transparent or narrow logos sit on white
        // rather than on the card's Paper colour.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // Fit plus padding keeps the whole logo visible without cropping, with the white box
            // showing around logos of other aspect ratios.
            AsyncImage(
                model = mediaUrl(merchant.logo),
                contentDescription = merchant.name,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                contentScale = ContentScale.Fit
            )

            // Declared after the image so the Box draws it on top, pinned to the logo's top-start
            // corner.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(10.dp),
                shape = CircleShape,
                color = Paper.copy(alpha = 0.92f)
            ) {
                // Trimmed so stray spaces neither widen the pill nor count as a badge, and a
                // whitespace-only badge falls back to the status dot.
                val badge = merchant.badge.trim()

                // The inner padding gives the text or dot a margin inside the round Surface, so
                // the pill grows with the badge text.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 8.dp, vertical = 5.dp)
                ) {
                    // A non-blank badge takes the pill's place instead of the open/closed dot, so
                    // the status is also spelled out under the category.
                    if (badge.isNotBlank()) {
                        Text(
                            text = badge.uppercase(),
                            color = Color.Black,
                            fontWeight = FontWeight.Black,
                            fontSize = 10.sp
                        )
                    } else if (merchant.open) {
                        // The dot appears only when the badge is blank, so an open merchant that
                        // has a badge shows no green dot in this corner.
                        Text(
                            text = "🟢",
                            fontSize = 12.sp
                        )
                    } else {
                        Text(
                            text = "🔴",
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }

        // The text block under the logo. Name, category, distance and status always stack in this
        // order, with small spacers between them.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // One line only, so long names don't make this card taller than its neighbours.
            Text(
                merchant.name,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )

            // Category has no line limit, so a long category wraps onto more lines instead of
            // being cut.
            Text(
                merchant.category,
                color = Color.Gray
            )

            Spacer(modifier = Modifier.height(5.dp))

            // MerchantDistance receives the whole merchant and draws its own row between the
            // category and the status.
            MerchantDistance(merchant)

            Spacer(modifier = Modifier.height(3.dp))

            // Green only when open, grey when closed.
            Text(
                text = vm.t(
                    if (merchant.open) "open"
                    else "closed"
                ),
                color = if (merchant.open)
                    Leaf
                else
                    Color.Gray,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Product tile: a card with the product image, name, price and an add button,
// which opens the product detail page when tapped.
@Composable
fun ProductTile(product: Product, vm: BuyerViewModel, modifier: Modifier = Modifier, checkout: () -> Unit) {
    // Held with remember, so an open detail page is forgotten when the composition is rebuilt,
    // such as after a configuration change.
    var showDetail by remember { mutableStateOf(false) }
    // A tap anywhere on the card except the add button sets showDetail, and the detail page below
    // is then composed.
    Card(
        onClick = { showDetail = true },
        modifier = modifier.padding(6.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Paper),
    ) {
        // The tinted background shows while the image loads or if it fails. Height is width /
        // 1.08, so 162dp wide gives 150dp tall; Crop fills that box and trims the edges.
        AsyncImage(
            model = mediaUrl(product.image),
            contentDescription = product.name,
            modifier = Modifier.fillMaxWidth().aspectRatio(1.08f).background(Color(0xFFFFE7CE)),
            contentScale = ContentScale.Crop
        )
        Column(Modifier.padding(12.dp)) {
            // One line only, so a long name cannot make the tile taller.
            Text(product.name, fontSize = 17.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Spacer(Modifier.height(3.dp))
            // The price goes through formatIdr in Orange, the same formatting and colour the cart
            // dialog uses for prices.
            Text(formatIdr(product.price), color = Orange, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            // Tapping this button runs only vm.add; the button takes the tap, so the card's
            // onClick does not fire and the detail page stays closed.
            Button(
                onClick = { vm.add(product) },
                modifier = Modifier.fillMaxWidth().height(42.dp),
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Leaf),
            ) { ProductTileButtonContent(vm) }
        }
    }
    // Composed after the card as a sibling rather than inside it, so the card's padding and shape
    // do not apply to the detail page.
    if (showDetail) {
        // The closing lambda clears the flag, which is the only way to take the detail page back
        // out of composition.
        ProductDetailPage(product, vm, checkout) { showDetail = false }
    }
}

/**
 * Holds only the translated "add" label for the tile's button and reads nothing else from the view
 * model.
 */
@Composable
fun ProductTileButtonContent(vm: BuyerViewModel) {
    Text(vm.t("add"), fontWeight = FontWeight.Bold)
}

/**
 * Card with the merchant's contact details, opening hours, open status and address,
 * plus a button that opens the location in Google Maps.
 */
@Composable
fun MerchantDetailsCard(merchant: Merchant) {
    // The context is captured during composition because the map button's click lambda needs it
    // later to start the viewing activity.
    val context = LocalContext.current
    // Blank times are dropped before joining, so "09:00" and "21:00" give "09:00 - 21:00", a lone
    // "09:00" shows without a dash, and two blanks give "", which hides the hours line.
    val hours = listOf(merchant.openTime, merchant.closeTime).filter { it.isNotBlank() }.joinToString(" - ")
    // Full width with 16 dp side padding. The light tinted fill sets the merchant details apart
    // from the cards around them.
    Card(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF4F7F2)),
    ) {
        // spacedBy(9.dp) spaces each line that is shown, so hidden lines leave no empty gaps.
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // The section headings and line labels are fixed Chinese text and do not go through
            // vm.t, so they stay the same whatever language is chosen.
            Text("店铺联系方式", color = Forest, fontSize = 17.sp, fontWeight = FontWeight.Black)
            // Each contact line appears only when its value is non-blank. A merchant with no phone
            // and no WeChat shows only the heading, any hours line and the status.
            if (merchant.phone.isNotBlank()) Text("WhatsApp / 电话：${merchant.phone}")
            if (merchant.wechat.isNotBlank()) Text("WeChat：${merchant.wechat}")
            // A fixed WIB suffix is added to the hours, which are shown as stored, with no
            // time-zone conversion.
            if (hours.isNotBlank()) Text("营业时间：$hours WIB")
            // The status line always shows, even when no contact details are set.
            Text(if (merchant.open) "营业中" else "休息中", color = if (merchant.open) Leaf else Color(0xFF8A5A44), fontWeight = FontWeight.Bold)
            // When the address is blank, the divider, the address heading, the coordinates and the
            // map button are all skipped.
            if (merchant.address.isNotBlank()) {
                HorizontalDivider(color = Color(0xFFD9E1DA))
                Text("店铺地址", color = Forest, fontSize = 17.sp, fontWeight = FontWeight.Black)
                Text(merchant.address)
                // Both coordinates must be non-null. If only one is set, no coordinate line is
                // shown, and the map query falls back to the address.
                if (merchant.latitude != null && merchant.longitude != null) {
                    // Shown rounded to six decimal places, while the map query uses the unrounded
                    // values.
                    Text("定位：${"%.6f".format(merchant.latitude)}, ${"%.6f".format(merchant.longitude)}", color = Color(0xFF60706A), fontSize = 12.sp)
                }
                // The map button exists only when an address is set, even if coordinates are
                // present. Coordinates are preferred over the address as the search query.
                Button(
                    onClick = {
                        val query = if (merchant.latitude != null && merchant.longitude != null) {
                            "${merchant.latitude},${merchant.longitude}"
                        } else {
                            // This is never blank here, because the enclosing block requires a
                            // non-blank address.
                            merchant.address
                        }
                        val uri = Uri.parse("https://www.google.com/maps/search/?api=1&query=${Uri.encode(query)}")
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Forest),
                ) { Text("用地图导航到店") }
            }
        }
    }
}

/**
 * Shows the cart's unit count and total on a bar with edit and checkout buttons. The editor dialog
 * is composed outside the Surface and shown when the local editing flag is set.
 */
@Composable
internal fun CartBar(vm: BuyerViewModel, checkout: () -> Unit) {
    // The bar's own click and the edit button both set this flag. Only the dialog's close and
    // checkout callbacks clear it.
    var editing by remember { mutableStateOf(false) }
    // Any language code other than "id" or "en" gets the Chinese label.
    val editText = when (vm.language) {
        "id" -> "Ubah keranjang"
        "en" -> "Edit cart"
        else -> "编辑购物车"
    }
    // Filled with Forest and given a 14 dp shadow, so the bar stands out from the content around
    // it.
    Surface(color = Forest, shadowElevation = 14.dp) {
        // The whole bar opens the editor. The Checkout button handles its own tap, so tapping it
        // does not also open the editor.
        Row(
            Modifier.fillMaxWidth().clickable { editing = true }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the count and total all the free width, which pushes both buttons
            // to the end of the row.
            Column(Modifier.weight(1f)) {
                // This counts units, not distinct cart lines.
                Text(
                    text = "${vm.cart.sumOf { it.quantity }} ${vm.t("cart")}",
                    color = Color.White,
                )
                // The total is price times quantity summed over lines. For example, 2 × 15000 plus
                // 1 × 5000 gives 35000, and an empty cart shows 0.
                Text(
                    vm.totalText(),
                    color = Gold,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            // Sets the same flag as the bar's click. Because this button takes the tap, the two
            // handlers never both run.
            TextButton(onClick = { editing = true }) {
                Text(
                    text = editText,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Calls checkout straight from the bar, so the editor dialog is skipped and editing
            // stays false.
            Button(onClick = checkout, colors = ButtonDefaults.buttonColors(Orange)) {
                Text(vm.t("checkout"), fontWeight = FontWeight.Bold)
            }
        }
    }
    // The dialog is composed only while editing is true. Clearing the flag removes it from
    // composition.
    if (editing) {
        // Checkout from inside the dialog clears the editing flag before calling checkout, so the
        // editor does not stay open over whatever checkout shows.
        CartEditorDialog(vm, close = { editing = false }, checkout = {
            editing = false
            checkout()
        })
    }
}

// Lists the cart lines, each with a remove action, followed by the delivery fields and a checkout button.
@Composable
private fun CartEditorDialog(vm: BuyerViewModel, close: () -> Unit, checkout: () -> Unit) {
    // Any language other than "id" or "en" falls back to the Chinese text. The same applies to the
    // labels below.
    val title = if (vm.language == "id") "Keranjang" else if (vm.language == "en") "Shopping cart" else "购物车"
    // Uses the same three-way language choice as the title, so these labels do not go through
    // vm.t.
    val removeText = when (vm.language) { "id" -> "Hapus"; "en" -> "Remove"; else -> "删除" }
    // Tapping outside the dialog or pressing back calls close, just like the close icon in
    // dismissButton.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            Button(onClick = checkout, enabled = vm.cart.isNotEmpty(), colors = ButtonDefaults.buttonColors(containerColor = Orange)) {
                // All three branches add the same total text. Only the Chinese branch differs,
                // because the id and en labels are identical.
                Text(if (vm.language == "id") "Checkout - ${vm.totalText()}" else if (vm.language == "en") "Checkout - ${vm.totalText()}" else "去结算 - ${vm.totalText()}")
            }
        },
        dismissButton = { TextButton(onClick = close) { Icon(Icons.Rounded.Close, contentDescription = null) } },
        title = { Text(title, fontWeight = FontWeight.Black) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 430.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by product id keeps each row tied to its product when a line above it is
                // removed. The cart must hold at most one line per product id, because LazyColumn
                // rejects duplicate keys.
                items(vm.cart, key = { it.product.id }) { line ->
                    Card(shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                        // 10 dp padding with the image, the text column and the remove button
                        // centred vertically in one row.
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The image is cropped into a 58 dp rounded square. It has no content
                            // description, so screen readers rely on the product name beside it.
                            AsyncImage(
                                model = mediaUrl(line.product.image),
                                contentDescription = null,
                                modifier = Modifier.size(58.dp).clip(RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop
                            )
                            // weight(1f) gives the text all the width left between the image and
                            // the button, so a long name wraps or ellipsizes instead of pushing
                            // the remove button out.
                            Column(Modifier.weight(1f).padding(horizontal = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // At most two lines, ending in an ellipsis when the name is
                                // longer, so each row keeps a bounded height.
                                Text(line.product.name, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
                                // This shows the product's single price; the quantity is on its
                                // own line and is not multiplied in.
                                Text(formatIdr(line.product.price), color = Orange, fontWeight = FontWeight.Black)
                                // Quantity is shown as "x" followed by the number. For example, a
                                // line holding 3 units shows "x3".
                                Text("x${line.quantity}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                            }
                            // Removing takes the whole quantity off. The dialog closes once the last
                            // line is gone, because an empty cart leaves nothing to list and
                            // checkout disabled.
                            TextButton(onClick = {
                                vm.quantity(line.product.id, -line.quantity)
                                if (vm.cart.isEmpty()) close()
                            }) {
                                // The label comes from removeText, which was chosen once at the
                                // top of the dialog for the current language.
                                Text(removeText, color = Orange)
                            }
                        }
                    }
                }
                // The delivery fields are the list's last item, so they scroll with the cart lines
                // inside the 430.dp height cap.
                item {
                    // 8 dp between the two text fields, full width inside the last list item.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        // Both fields read and write view-model state, so their contents survive
                        // the dialog closing.
                        OutlinedTextField(
                            value = vm.deliveryAddress,
                            onValueChange = { vm.deliveryAddress = it },
                            singleLine = false,
                            minLines = 2,
                            label = { Text(vm.t("address")) },
                            leadingIcon = { Icon(Icons.Rounded.Home, contentDescription = null) },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // minLines = 2 gives both fields room for two lines before any text is
                        // typed. singleLine = false lets the note grow as needed.
                        OutlinedTextField(
                            value = vm.csShippingNote,
                            onValueChange = { vm.csShippingNote = it },
                            singleLine = false,
                            minLines = 2,
                            label = { Text(vm.t("csShippingNote")) },
                            leadingIcon = { Icon(Icons.Rounded.Phone, contentDescription = null) },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }
    )
}

/**
 * Shows a header row with a refresh button, an empty-state text, and one card per order in
 * vm.orders.
 */
@Composable
internal fun OrdersScreen(vm: BuyerViewModel) {
    // Keying on Unit loads orders once each time this screen enters composition, not on every
    // recomposition; the refresh button reloads on demand.
    LaunchedEffect(Unit) { vm.loadOrders() }
    // The header, the empty text and the order cards all sit in one LazyColumn, so the header
    // scrolls away with the list.
    LazyColumn {
        // The title takes the free width, and the refresh button calls loadOrders again on demand.
        item { Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) { Text(vm.t("orders"), fontSize=20.sp, fontWeight=FontWeight.Bold, modifier=Modifier.weight(1f)); TextButton(onClick={ vm.loadOrders() }) { Text(vm.t("refresh")) } } }
        // The empty text shows whenever the list is empty, including while the first load is still
        // running.
        if (vm.orders.isEmpty()) item { Text(vm.t("empty"), color=Muted, modifier=Modifier.padding(16.dp)) }
        // Items have no key, so rows are matched by position when the list changes after a reload.
        items(vm.orders) { o ->
            Card(Modifier.fillMaxWidth().padding(horizontal=16.dp, vertical=6.dp)) {
                Column(Modifier.padding(12.dp)) {
                    // The order number is prefixed with "#", and weight(1f) pushes the status pill
                    // to the end of the row.
                    Row(verticalAlignment = Alignment.CenterVertically) { Text("#${o.orderNo}", fontWeight=FontWeight.Bold, modifier=Modifier.weight(1f)); StatusPill(o.status) }
                    // Total, fulfillment and creation time are joined with bullets in one small
                    // muted line, and createdAt is printed as received.
                    Text("${formatIdr(o.total)} • ${o.fulfillment} • ${o.createdAt}", fontSize=12.sp, color=Muted)
                    // Payment is offered only for orders still in "pending_payment".
                    if (o.status == "pending_payment") TextButton(onClick={ vm.openCheckout(o.orderNo) }) { Text(vm.t("pay_now")) }
                }
            }
        }
    }
}

/**
 * The fill matches the exact, case-sensitive status string. For example, "Delivered" gets the
 * default fill, not the green one.
 */
@Composable
fun StatusPill(status: String) {
    // Any status other than the two listed gets the same default fill.
    val color = when (status) { "delivered" -> Color(0xFFDDF5E9); "pending_payment" -> Color(0xFFFFECCC); else -> Color(0xFFDDEBFF) }
    // The round Surface takes its size from the padded text, so longer statuses make a wider pill.
    Surface(shape = CircleShape, color = color) {
        // Underscores become spaces, so "pending_payment" reads "pending payment".
        Text(status.replace('_',' '), fontSize=11.sp, modifier=Modifier.padding(horizontal=10.dp, vertical=5.dp), fontWeight=FontWeight.Bold)
    }
}

// ── Support ───────────────────────────────────────────────────────────────
@Composable
internal fun SupportScreen(vm: BuyerViewModel) {
    // Conversations load once each time this screen enters composition. Unlike the orders screen,
    // there is no refresh button.
    LaunchedEffect(Unit) { vm.loadConversations() }
    // The title, the login hint and the conversation cards share one scrolling list.
    LazyColumn {
        item { Text(vm.t("support"), fontSize=20.sp, fontWeight=FontWeight.Bold, modifier=Modifier.padding(16.dp)) }
        // The item is always emitted; the hint text appears only when logged out.
        item { if (!vm.authenticated) Text(vm.t("login_to_message"), color=Muted, modifier=Modifier.padding(horizontal=16.dp)) }
        // Tapping a card hands that conversation object to vm.openConversation.
        items(vm.conversations) { c ->
            Card(Modifier.fillMaxWidth().padding(horizontal=16.dp, vertical=6.dp).clickable { vm.openConversation(c) }) {
                Column(Modifier.padding(12.dp)) {
                    // The conversation title is shown in bold on the card's first line.
                    Text(c.title, fontWeight=FontWeight.Bold)
                    // A null orderId shows a dash.
                    Text("${vm.t("order")} #${c.orderId ?: "—"} • ${vm.t("last_reply")}: ${c.lastMessage}", fontSize=12.sp, color=Muted)
                }
            }
        }
    }
}

// Camera permission result for the chat screen: opens the camera when granted, otherwise tells the user why it can't.
private fun chatScreenPermissionResult(context: Context, camera: ManagedActivityResultLauncher<Void?, *>, granted: Boolean) {
    // granted is the result of the camera permission request. launch(null) passes no input, which
    // matches the Void? contract type of camera.
    if (granted) {
        // Any exception from launching the camera is swallowed, so nothing happens on screen.
        runCatching {
            camera.launch(null)
        }
    } else {
        // Shows a short toast with a fixed message. The permission is not requested again here.
        Toast.makeText(context, "\u9700\u8981\u76f8\u673a\u6743\u9650\u624d\u80fd\u62cd\u7167", Toast.LENGTH_SHORT)
            .show()
    }
}

/**
 * Loads the profile, fills editable field states from it, and lists the header, the profile card
 * and the logout button.
 */
@Composable
internal fun AccountScreen(vm: BuyerViewModel) {
    // Keyed on Unit, so the profile loads once each time this screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        vm.loadProfile()
    }
    // p serves only as the remember key below. The fields read vm.profile, which is the same value
    // during this composition.
    val p = vm.profile
    // Keyed on the profile, so a reload resets every field and drops unsaved edits.
    val name = remember(p) {
        // Reads display_name from the profile through string.
        mutableStateOf(string(vm.profile, "display_name"))
    }
    val cc = remember(p) {
        // "+62" is passed as the third argument, the same code the registration form starts with.
        mutableStateOf(string(vm.profile, "country_code", "+62"))
    }
    // The stored phone includes the country code; only the local part is edited.
    val phone = remember(p) {
        // A phone not starting with the country code is shown whole.
        mutableStateOf(string(vm.profile, "phone").removePrefix(cc.value))
    }
    // The delivery address is held like the other fields and reset whenever the profile changes.
    val address = remember(p) {
        mutableStateOf(string(vm.profile, "delivery_address"))
    }
    // Header, card and logout button are three list items, so the whole page scrolls together on
    // short screens.
    LazyColumn {
        item {
            // The header comes first, above the profile card.
            accountHeader(vm)
        }
        item {
            // The holders themselves are passed down, so edits in the card write into the states
            // remembered here.
            accountProfileCard(vm, name, address, cc, phone)
        }
        // The logout button is the last item, below the profile card.
        item {
            logoutButton(vm)
        }
    }
}

/**
 * The header is AppHeader with the translated "account" title and the view model.
 */
@Composable
private fun accountHeader(vm: BuyerViewModel) = AppHeader(vm.t("account"), vm)

/**
 * Wraps AccountScreenCardContent in a full-width card with 16 dp padding and passes the four
 * holders through unchanged.
 */
@Composable
private fun accountProfileCard(vm: BuyerViewModel, name: MutableState<String>, address: MutableState<String>, cc: MutableState<String>, phone: MutableState<String>) {
    Card(Modifier.fillMaxWidth().padding(16.dp)) { AccountScreenCardContent(vm, name, address, cc, phone) }
}

/**
 * The logout button is outlined and full width with 16 dp side padding. A tap calls vm.logout.
 */
@Composable
private fun logoutButton(vm: BuyerViewModel) {
    OutlinedButton({ vm.logout() }, Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { Text(vm.t("logout")) }
}
