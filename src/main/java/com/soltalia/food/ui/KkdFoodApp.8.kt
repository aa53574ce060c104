package com.soltalia.food.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * ARGB with alpha FF, so the colour is fully opaque.
 */
private val Orange = Color(0xFFFF572D)

@Composable
private fun CheckoutDialog(vm: BuyerViewModel, close: () -> Unit, done: (String) -> Unit) {
    // These choices live only while the dialog is in composition, so reopening it starts again
    // from "delivery", an empty table and "manual".
    var fulfillment by remember { mutableStateOf("delivery") }
    var table by remember { mutableStateOf("") }
    var payment by remember { mutableStateOf("manual") }
    AlertDialog(onDismissRequest = close, confirmButton = {
        Button(onClick = {
            vm.checkout(fulfillment, table, payment, done)
        }, colors = ButtonDefaults.buttonColors(containerColor = Orange)) {
            // The spinner and label both key off busyAction equal to "Checkout", so the button
            // shows progress only for this action and not for other busy states.
            if (vm.busyAction == "Checkout") CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.Black)
            Text(if (vm.busyAction == "Checkout") vm.t("placingOrder") else vm.t("placeOrder"))
        }
    }, dismissButton = { TextButton(close) { Text("Cancel") } }, title = { Text(vm.t("checkout")) }, text = {
        LazyColumn {
            items(vm.cart) { item ->
                cartItemContent(item, vm)
            }
            // The footer sits inside the same LazyColumn as the cart rows, so it scrolls after the
            // last item.
            item { checkoutFooter(
                fulfillment,
                { fulfillment = it },
                vm,
                table,
                { table = it },
                payment,
                { payment = it }
            ) }
        }
    })
}

@Composable
private fun SuccessDialog(vm: BuyerViewModel, no: String, close: () -> Unit) {
    AlertDialog(onDismissRequest = close, confirmButton = { Button(onClick = close) { Text("OK") } }, icon = { Text("🎉") }, title = { Text(vm.t("orderSuccess")) }, text = { Text(no, fontWeight = FontWeight.Black) })
}
