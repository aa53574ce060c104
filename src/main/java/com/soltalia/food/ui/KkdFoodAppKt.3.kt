package com.soltalia.food.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.soltalia.food.data.Product

val Leaf = Color(0xFF167A5A)
val Orange = Color(0xFFFF572D)
private val Paper = Color(0xFFFFFCF6)

// Product tile: a card with the product image, name, price and an add button,
// which opens the product detail page when tapped.
@Composable
fun ProductTile(product: Product, vm: BuyerViewModel, modifier: Modifier = Modifier, checkout: () -> Unit) {
    // Held with remember, so an open detail page is forgotten when the composition is rebuilt,
    // such as after a configuration change.
    var showDetail by remember { mutableStateOf(false) }
    Card(
        onClick = { showDetail = true },
        modifier = modifier.padding(6.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Paper),
    ) {
        // The tinted background shows while the image loads or if it fails. Height is width /
        // 1.08, so 162dp wide gives 150dp tall; Crop fills that box and trims the edges.
        AsyncImage(
            model = mediaUrl(product.image),
            contentDescription = product.name,
            modifier = Modifier.fillMaxWidth().aspectRatio(1.08f).background(Color(0xFFFFE7CE)),
            contentScale = ContentScale.Crop
        )
        Column(Modifier.padding(12.dp)) {
            // One line only, so a long name cannot make the tile taller.
            Text(product.name, fontSize = 17.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Spacer(Modifier.height(3.dp))
            Text(formatIdr(product.price), color = Orange, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            // Tapping this button runs only vm.add; the button takes the tap, so the card's
            // onClick does not fire and the detail page stays closed.
            Button(
                onClick = { vm.add(product) },
                modifier = Modifier.fillMaxWidth().height(42.dp),
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Leaf),
            ) { ProductTileButtonContent(vm) }
        }
    }
    if (showDetail) {
        // The closing lambda clears the flag, which is the only way to take the detail page back
        // out of composition.
        ProductDetailPage(product, vm, checkout) { showDetail = false }
    }
}

@Composable
fun ProductTileButtonContent(vm: BuyerViewModel) {
}
