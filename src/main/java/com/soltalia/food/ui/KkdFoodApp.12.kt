package com.soltalia.food.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale

@Composable
private fun EmptyState(text: String) {
    Box(Modifier.fillMaxWidth().padding(64.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            // Null content description marks the icon as decorative, so screen readers announce
            // only the text below.
            Icon(Icons.Default.ReceiptLong, null, Modifier.size(42.dp), tint = Color.Gray)
            Text(text, color = Color.Gray)
        }
    }
}

/**
 * Indonesian locale groups thousands with dots, so 1500000 becomes "Rp 1.500.000"; the prefix is
 * joined by hand, so a negative value reads "Rp -1.500".
 */
private fun formatIdr(value: Long): String = "Rp " + NumberFormat.getIntegerInstance(Locale("id", "ID")).format(value)
