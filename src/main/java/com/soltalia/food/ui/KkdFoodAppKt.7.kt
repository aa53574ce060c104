package com.soltalia.food.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun OrdersScreen(vm: BuyerViewModel) {
    // Keying on Unit loads orders once each time this screen enters composition, not on every
    // recomposition; the refresh button reloads on demand.
    LaunchedEffect(Unit) { vm.loadOrders() }
    LazyColumn {
        item { Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) { Text(vm.t("orders"), fontSize=20.sp, fontWeight=FontWeight.Bold, modifier=Modifier.weight(1f)); TextButton(onClick={ vm.loadOrders() }) { Text(vm.t("refresh")) } } }
        if (vm.orders.isEmpty()) item { Text(vm.t("no_orders"), color=Muted, modifier=Modifier.padding(16.dp)) }
        items(vm.orders) { o ->
            Card(Modifier.fillMaxWidth().padding(horizontal=16.dp, vertical=6.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) { Text("#${o.id}", fontWeight=FontWeight.Bold, modifier=Modifier.weight(1f)); StatusPill(o.status) }
                    // total is a string, so a value that doesn't parse is shown as 0.0 rather than
                    // failing; "12.50" shows as 12.5.
                    Text("${vm.fmtCurrency(o.total.toDoubleOrNull() ?: 0.0)} • ${o.orderType} • ${o.createdAt}", fontSize=12.sp, color=Muted)
                    // Payment is offered only for orders still in "pending_payment".
                    if (o.status == "pending_payment") TextButton(onClick={ vm.openCheckout(o.id) }) { Text(vm.t("pay_now")) }
                }
            }
        }
    }
}

@Composable
fun StatusPill(status: String) {
    // Any status other than the two listed gets the same default fill.
    val color = when (status) { "delivered" -> Color(0xFFDDF5E9); "pending_payment" -> Color(0xFFFFECCC); else -> Color(0xFFDDEBFF) }
    Surface(shape = CircleShape, color = color) {
        // Underscores become spaces, so "pending_payment" reads "pending payment".
        Text(status.replace('_',' '), fontSize=11.sp, modifier=Modifier.padding(horizontal=10.dp, vertical=5.dp), fontWeight=FontWeight.Bold)
    }
}

// ── Support ───────────────────────────────────────────────────────────────
@Composable
private fun SupportScreen(vm: BuyerViewModel) {
    LaunchedEffect(Unit) { vm.loadConversations() }
    LazyColumn {
        item { Text(vm.t("support"), fontSize=20.sp, fontWeight=FontWeight.Bold, modifier=Modifier.padding(16.dp)) }
        // The item is always emitted; the hint text appears only when logged out.
        item { if (!vm.loggedIn) Text(vm.t("login_to_message"), color=Muted, modifier=Modifier.padding(horizontal=16.dp)) }
        items(vm.conversations) { c ->
            Card(Modifier.fillMaxWidth().padding(horizontal=16.dp, vertical=6.dp).clickable { vm.openThread(c.id) }) {
                Column(Modifier.padding(12.dp)) {
                    Text(c.subject, fontWeight=FontWeight.Bold)
                    // A null orderId shows a dash and a null lastMessageAt shows nothing.
                    Text("${vm.t("order")} #${c.orderId ?: "—"} • ${vm.t("last_reply")}: ${c.lastMessageAt ?: ""}", fontSize=12.sp, color=Muted)
                }
            }
        }
    }
}
