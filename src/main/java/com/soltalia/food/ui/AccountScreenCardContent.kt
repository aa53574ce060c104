/*
 * Renders the profile editing form inside a card column, with the screen title, a subtitle and
 * labels supplied by the view model. Each field reads and writes a MutableState passed in by the
 * caller, so the caller owns the edit state. The save button hands the current values of all four
 * states to vm.saveProfile.
 */
package com.soltalia.food.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.soltalia.food.data.string

/**
 * As a ColumnScope extension, this can only be called inside a Column's content.
 */
@Composable
internal fun ColumnScope.AccountScreenCardContent(
    vm: BuyerViewModel,
    name: MutableState<String>,
    address: MutableState<String>,
    code: MutableState<String>,
    phone: MutableState<String>,
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(vm.t("profile"), fontSize = 22.sp, fontWeight = FontWeight.Black)
        Text(
            string(vm.profile, "login_account"),
            color = Color.Gray
        )
        Spacer(Modifier.height(10.dp))
        // Edits go straight into the caller's state with no validation or trimming here.
        OutlinedTextField(
            name.value,
            { v: String -> name.value = v }, Modifier.fillMaxWidth(),
            label = { Text(vm.t("name")) })
        Spacer(Modifier.height(8.dp))
        // The phone field fills the width left after the selector and the 8dp gap, via weight(1f).
        // Typing "+1 (555) 010" stores "1555010".
        Row(verticalAlignment = Alignment.Top) {
            // The selected country code is stored apart from the phone digits, and both are passed
            // separately on save.
            CountrySelector(code.value) { code.value = it }
            Spacer(Modifier.width(8.dp))
            // Only digits are kept in the phone number
            OutlinedTextField(
                phone.value,
                { v: String -> phone.value = v.filter { it.isDigit() } },
                Modifier.weight(1f),
                label = { Text(vm.t("phone")) })
        }
        Spacer(Modifier.height(8.dp))
        // minLines = 3 makes the address field start three lines tall.
        OutlinedTextField(
            address.value,
            { v: String -> address.value = v }, Modifier.fillMaxWidth(),
            label = { Text(vm.t("address")) },
            minLines = 3)
        Spacer(Modifier.height(12.dp))
        // All four arguments are Strings, so the compiler won't catch swapped positions. Their
        // order must match saveProfile's parameters.
        Button(
            onClick = { vm.saveProfile(name.value, code.value, phone.value, address.value) }, Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = Orange
            )
        ) { Text(vm.t("save")) }
    }
}
