package com.soltalia.food.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** ===================== Screens ===================== */

@Composable private fun HomeScreen(vm: BuyerViewModel, checkout: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { homeBanner(vm) }
        item { homeSection2() }
        item { homeSection3(vm) }
        item { homeSection4(vm) }
        item { homeSection5(vm) }
        // Products are shown two per row
        val rows = vm.products.chunked(2)
        // With an odd count the last row holds a single product; 5 products give rows of 2, 2 and
        // 1.
        items(rows) { row -> productRow(row, vm, checkout) }
        // The indicator comes after the product rows, so it shows at the end of the list only
        // while vm.loading is true.
        if (vm.loading) { item { loadingIndicator() } }
    }
}
@Composable
private fun SectionTitle(text: String) {
    Text(text, fontSize = 23.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 18.dp, top = 24.dp, bottom = 12.dp))
}
