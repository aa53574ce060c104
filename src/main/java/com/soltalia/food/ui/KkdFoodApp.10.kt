package com.soltalia.food.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Country code selector: an outlined button that opens a dropdown listing the two codes.
@Composable private fun CountrySelector(value: String, set: (String) -> Unit) {
    // Menu open state survives recomposition but resets when the selector leaves the composition.
    var open by remember { mutableStateOf(false) }
    Box {
        // Any value other than "+86", including an empty or unknown code, is labelled "ID +62".
        OutlinedButton(onClick = { open = true }) { Text(if (value == "+86") "CN +86" else "ID +62") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item passes the code with its plus sign and also closes the menu.
            DropdownMenuItem(text = { Text("ID +62") }, onClick = { set("+62"); open = false })
            DropdownMenuItem(text = { Text("CN +86") }, onClick = { set("+86"); open = false })
        }
    }
}

/**
 * Shows the value in bold above a smaller label, at a fixed 130dp width with 18dp end padding.
 */
@Composable private fun Metric(label: String, value: String) {
    Column(modifier = Modifier.padding(end = 18.dp).width(130.dp)) {
        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}
