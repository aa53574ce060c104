package com.soltalia.food.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.soltalia.food.data.Product

private val Cream = Color(0xFFF7F2E8)

@Composable
private fun ProductDetailPage(product: Product, vm: BuyerViewModel, checkout: () -> Unit, onBack: () -> Unit) {
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = Cream) {
            // The content takes onBack before checkout, the reverse of this function's own
            // parameter order.
            ProductDetailPageContent(product, vm, onBack, checkout)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StoreScreen(vm: BuyerViewModel, back: () -> Unit, checkout: () -> Unit) {
    // Nothing to show until a merchant has been selected.
    val store = vm.selectedMerchant ?: return
    // The cart bar appears only while the cart holds something. The Scaffold's padding keeps the
    // last list rows clear of the bar while it shows.
    Scaffold(bottomBar = { if (vm.cart.isNotEmpty()) CartBar(vm, checkout) }) { pad ->
        LazyColumn(Modifier.padding(pad)) {
            item {
                Box {
                    Box(Modifier.fillMaxWidth().height(176.dp).background(Brush.linearGradient(listOf(Brand, BrandDark))))
                    // The offset moves the avatar row only when drawn, not in layout, so it hangs
                    // 46dp below the 176dp banner without making this item taller.
                    Row(Modifier.align(Alignment.BottomCenter).padding(start = 18.dp).offset(y = 46.dp)) {
                        Surface(Modifier.size(76.dp).border(4.dp, Color.White, CircleShape), color = Accent, shape = CircleShape, shadowElevation = 5.dp) {
                            Box(contentAlignment = Alignment.Center) { Text(store.cover, fontSize = 34.sp) }
                        }
                        Spacer(Modifier.width(14.dp))
                        // The extra top padding drops the sales badge below the avatar's top edge
                        // so it lines up under the banner.
                        Surface(Modifier.padding(top = 52.dp), color = Color.White, shape = RoundedCornerShape(18.dp), shadowElevation = 3.dp) {
                            Text("${store.salesMonth}单月售", fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.padding(12.dp, 6.dp))
                        }
                    }
                    // Status-bar padding keeps the back and more buttons out from under the system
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
                    Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Star, null, tint = Accent); Text("${store.rating}", color = Accent2, fontWeight = FontWeight.Bold); Spacer(Modifier.width(12.dp)); Icon(Icons.Default.LocationOn, null, tint = Ink3); Text(store.distance, color = Ink3) }
                    Text(store.notice, color = Ink2)
                }
            }
            item {
                LazyRow(contentPadding = PaddingValues(14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.background(Color.White)) {
                    // The first tag is built from the store name; the rest are fixed for every
                    // store.
                    items(listOf("${store.name}服务","API 充值","会员订阅","模型列表","提示词检测","退款售后")) { tag -> Text(tag, color = Accent2, modifier = Modifier.background(Paper2, RoundedCornerShape(999.dp)).padding(10.dp, 5.dp), fontSize = 12.sp) }
                }
            }
            // The balance row is added only for a positive balance, so zero or a negative balance
            // hides it.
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
                    Button({ vm.openMerchant(store) }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Accent)) { Text("购买服务") }
                    Button({ vm.openAssistant() }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5C7CFA))) { Text("AI 助手") }
                    IconButton({}, Modifier.background(Paper2, CircleShape).size(42.dp)) { Icon(Icons.Default.MoreHoriz, null) }
                }
            }
            // Products are laid out two per row.
            items(vm.storeProducts.chunked(2)) { row ->
                Row(Modifier.fillMaxWidth().padding(12.dp), Arrangement.spacedBy(10.dp)) {
                    row.forEach { p -> ProductCard(p, Modifier.weight(1f)) { vm.openProduct(p) } }
                    // With an odd product count the last chunk holds one card, for example 5
                    // products chunk into rows of 2, 2 and 1. The spacer takes the second weight
                    // so that lone card keeps half the width instead of stretching across the row.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
