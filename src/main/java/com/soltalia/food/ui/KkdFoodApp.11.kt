package com.soltalia.food.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val Leaf = Color(0xFF167A5A)

private val Orange = Color(0xFFFF572D)

// One button per language; the selected language is drawn bold in orange.
@Composable
private fun LanguageRow(vm: BuyerViewModel, compact: Boolean = false) {
    // Compact mode wraps the buttons tightly with 5 dp padding; otherwise the row spans the full
    // width and centres them.
    Row(if (compact) Modifier else Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        // These lowercase codes go unchanged to chooseLanguage and are compared with vm.language,
        // so both must use the same form; the label only shows them uppercased.
        listOf("id", "en", "zh").forEach { code ->
            TextButton(onClick = { vm.chooseLanguage(code) }, contentPadding = if (compact) PaddingValues(5.dp) else ButtonDefaults.TextButtonContentPadding) { Text(code.uppercase(), color = if (vm.language == code) Orange else Leaf, fontWeight = if (vm.language == code) FontWeight.Black else FontWeight.Normal) }
        }
    }
}
