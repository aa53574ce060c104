/*
 * Draws the checkout choices inside a lazy list: two chips pick delivery or dine-in, a table field
 * appears only for dine-in, and two radio buttons pick the payment method. Every choice is written
 * as a fixed string key into caller-owned MutableState, which this item compares against to mark
 * what is selected; labels come from vm.t.
 */
package com.soltalia.food.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CheckoutOptionsItem(val fulfillment: MutableState<String>, val vm: BuyerViewModel, val table: MutableState<String>, val payment: MutableState<String>) {

@Composable
fun LazyItemScope.Content() {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // Selection is an exact string match, so any other starting value leaves both chips
        // unselected.
        FilterChip(selected = fulfillment.value == "delivery", onClick = { fulfillment.value = "delivery" }, label = { Text(vm.t("delivery")) })
        Spacer(Modifier.width(8.dp))
        FilterChip(selected = fulfillment.value == "dine_in", onClick = { fulfillment.value = "dine_in" }, label = { Text(vm.t("dineIn")) })
    }
    // Table number is only asked for when eating in
    if (fulfillment.value == "dine_in") {
        // Switching back to delivery hides this field but leaves table's value unchanged.
        OutlinedTextField(value = table.value, onValueChange = { table.value = it }, label = { Text(vm.t("table")) })
    }
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        RadioButton(selected = payment.value == "merchant_wallet", onClick = { payment.value = "merchant_wallet" })
        // The row aligns to Top, so the 12dp top padding lowers each label to sit beside its radio
        // button.
        Text(vm.t("wallet"), Modifier.padding(top = 12.dp))
        RadioButton(selected = payment.value == "manual", onClick = { payment.value = "manual" })
        Text(vm.t("manual"), Modifier.padding(top = 12.dp))
    }
}
}
