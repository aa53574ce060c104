package com.soltalia.food.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Accent colour used for prices, remove actions and the checkout button.
private val Orange = Color(0xFFFF572D)

// Lists the cart lines, each with a remove action, followed by the delivery fields and a checkout button.
@Composable
private fun CartEditorDialog(vm: BuyerViewModel, close: () -> Unit, checkout: () -> Unit) {
    // Any language other than "id" or "en" falls back to the Chinese text. The same applies to the
    // labels below.
    val title = if (vm.language == "id") "Keranjang" else if (vm.language == "en") "Shopping cart" else "购物车"
    val removeText = when (vm.language) { "id" -> "Hapus"; "en" -> "Remove"; else -> "删除" }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            Button(onClick = checkout, enabled = vm.cart.isNotEmpty(), colors = ButtonDefaults.buttonColors(containerColor = Orange)) {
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
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            AsyncImage(
                                model = line.product.imageUrl,
                                contentDescription = null,
                                modifier = Modifier.size(58.dp).clip(RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop
                            )
                            // weight(1f) gives the text all the width left between the image and
                            // the button, so a long name wraps or ellipsizes instead of pushing
                            // the remove button out.
                            Column(Modifier.weight(1f).padding(horizontal = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(vm.productName(line.product), maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
                                // This shows the product's single price; the quantity is on its
                                // own line and is not multiplied in.
                                Text(vm.formatIdr(line.product.priceIdr), color = Orange, fontWeight = FontWeight.Black)
                                Text("x${line.quantity}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                            }
                            // Removing sets the quantity to 0. The dialog closes once the last
                            // line is gone, because an empty cart leaves nothing to list and
                            // checkout disabled.
                            TextButton(onClick = {
                                vm.updateQuantity(line.product.id, 0)
                                if (vm.cart.isEmpty()) close()
                            }) {
                                Text(removeText, color = Orange)
                            }
                        }
                    }
                }
                // The delivery fields are the list's last item, so they scroll with the cart lines
                // inside the 430.dp height cap.
                item {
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
