package com.soltalia.food.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Forest = Color(0xFF103D31)

private val Orange = Color(0xFFFF572D)

private val Gold = Color(0xFFFFD34E)

@Composable
private fun CartBar(vm: BuyerViewModel, checkout: () -> Unit) {
    var editing by remember { mutableStateOf(false) }
    // Any language code other than "id" or "en" gets the Chinese label.
    val editText = when (vm.language) {
        "id" -> "Ubah keranjang"
        "en" -> "Edit cart"
        else -> "编辑购物车"
    }
    Surface(color = Forest, shadowElevation = 14.dp) {
        // The whole bar opens the editor. The Checkout button handles its own tap, so tapping it
        // does not also open the editor.
        Row(
            Modifier.fillMaxWidth().clickable { editing = true }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // This counts units, not distinct cart lines.
                Text(
                    text = "${vm.cart.sumOf { it.quantity }} ${vm.t("cart")}",
                    color = Color.White,
                )
                // The total is price times quantity summed over lines. For example, 2 × 15000 plus
                // 1 × 5000 gives 35000, and an empty cart shows 0.
                Text(
                    formatIdr(vm.cart.sumOf { it.product.price * it.quantity }),
                    color = Gold,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            TextButton(onClick = { editing = true }) {
                Text(
                    text = editText,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
            Button(onClick = checkout, colors = ButtonDefaults.buttonColors(Orange)) {
                Text(vm.t("checkout"), fontWeight = FontWeight.Bold)
            }
        }
    }
    if (editing) {
        // Checkout from inside the dialog clears the editing flag before calling checkout, so the
        // editor does not stay open over whatever checkout shows.
        CartEditorDialog(vm, close = { editing = false }, checkout = {
            editing = false
            checkout()
        })
    }
}
