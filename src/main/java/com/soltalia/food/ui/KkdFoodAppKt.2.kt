package com.soltalia.food.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.soltalia.food.data.Merchant

private val Leaf = Color(0xFF167A5A)
private val Paper = Color(0xFFFFFCF6)

// Merchant card of the buyer list: logo, name, category, distance and open status.
@Composable
private fun MerchantCard(
    merchant: Merchant,
    vm: BuyerViewModel,
    onClick: () -> Unit
) {
    // Fixed width keeps every card the same size whatever the name or logo.
    Card(
        modifier = Modifier
            .width(190.dp)
            .clickable { onClick() },
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Paper)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // Fit plus padding keeps the whole logo visible without cropping, with the white box
            // showing around logos of other aspect ratios.
            AsyncImage(
                model = mediaUrl(merchant.logo),
                contentDescription = merchant.name,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                contentScale = ContentScale.Fit
            )

            // Declared after the image so the Box draws it on top, pinned to the logo's top-start
            // corner.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(10.dp),
                shape = CircleShape,
                color = Paper.copy(alpha = 0.92f)
            ) {
                // Trimmed so stray spaces neither widen the pill nor count as a badge, and a
                // whitespace-only badge falls back to the status dot.
                val badge = merchant.badge.trim()

                Box(
                    modifier = Modifier
                        .padding(horizontal = 8.dp, vertical = 5.dp)
                ) {
                    // A non-blank badge takes the pill's place instead of the open/closed dot, so
                    // the status is also spelled out under the category.
                    if (badge.isNotBlank()) {
                        Text(
                            text = badge.uppercase(),
                            color = Color.Black,
                            fontWeight = FontWeight.Black,
                            fontSize = 10.sp
                        )
                    } else if (merchant.open) {
                        Text(
                            text = "🟢",
                            fontSize = 12.sp
                        )
                    } else {
                        Text(
                            text = "🔴",
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }

        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // One line only, so long names don't make this card taller than its neighbours.
            Text(
                merchant.name,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )

            Text(
                merchant.category,
                color = Color.Gray
            )

            Spacer(modifier = Modifier.height(5.dp))

            MerchantDistance(merchant)

            Spacer(modifier = Modifier.height(3.dp))

            // Green only when open, grey when closed.
            Text(
                text = vm.t(
                    if (merchant.open) "open"
                    else "closed"
                ),
                color = if (merchant.open)
                    Leaf
                else
                    Color.Gray,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
