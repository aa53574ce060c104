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

val Leaf = Color(0xFF167A5A)
val Orange = Color(0xFFFF572D)

// Login and register form: brand header, input fields, country selector,
// submit button and the switch between the two modes.
@Composable
private fun AuthScreen(vm: BuyerViewModel) {
    // remember keeps these values across recompositions only; a configuration change resets the
    // form to login mode with empty fields.
    val register = remember { mutableStateOf(false) }
    val account = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val phoneCode = remember { mutableStateOf("+62") }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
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
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(vm.t("password")) })
        // Blank errors take no space; any non-blank message appears under the password field.
        vm.error.takeIf { it.isNotBlank() }?.let { Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(18.dp))
        // The state holders are passed rather than their values. The button is disabled while
        // loading, so a second tap cannot submit again before the first finishes.
        Button({ submitAuth(vm, account, password, register, name, phoneCode, phone) }, Modifier.fillMaxWidth().height(54.dp), enabled = !vm.loading, colors = ButtonDefaults.buttonColors(containerColor = Orange), shape = RoundedCornerShape(16.dp)) {
            // While loading, the spinner replaces the label, so the button keeps its 54 dp height.
            if (vm.loading) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White) else Text(vm.t(if (register.value) "register" else "login"), fontWeight = FontWeight.Bold)
        }
        // Toggling only flips the mode and leaves all field values as typed.
        TextButton({ register.value = !register.value }, Modifier.align(Alignment.CenterHorizontally)) { Text(vm.t(if (register.value) "haveAccount" else "noAccount")) }
        LanguageRow(vm)
    }
}
