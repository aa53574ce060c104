package com.soltalia.food.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltalia.food.data.Merchant

// Shared brand colours.
private val Forest = Color(0xFF103D31)
private val Leaf = Color(0xFF167A5A)

/**
 * Card with the merchant's contact details, opening hours, open status and address,
 * plus a button that opens the location in Google Maps.
 */
@Composable
fun MerchantDetailsCard(merchant: Merchant) {
    val context = LocalContext.current
    // Blank times are dropped before joining, so "09:00" and "21:00" give "09:00 - 21:00", a lone
    // "09:00" shows without a dash, and two blanks give "", which hides the hours line.
    val hours = listOf(merchant.openTime, merchant.closeTime).filter { it.isNotBlank() }.joinToString(" - ")
    Card(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF4F7F2)),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Text("店铺联系方式", color = Forest, fontSize = 17.sp, fontWeight = FontWeight.Black)
            if (merchant.phone.isNotBlank()) Text("WhatsApp / 电话：${merchant.phone}")
            if (merchant.wechat.isNotBlank()) Text("WeChat：${merchant.wechat}")
            if (hours.isNotBlank()) Text("营业时间：$hours WIB")
            // The status line always shows, even when no contact details are set.
            Text(if (merchant.open) "营业中" else "休息中", color = if (merchant.open) Leaf else Color(0xFF8A5A44), fontWeight = FontWeight.Bold)
            if (merchant.address.isNotBlank()) {
                HorizontalDivider(color = Color(0xFFD9E1DA))
                Text("店铺地址", color = Forest, fontSize = 17.sp, fontWeight = FontWeight.Black)
                Text(merchant.address)
                if (merchant.latitude != null && merchant.longitude != null) {
                    // Shown rounded to six decimal places, while the map query uses the unrounded
                    // values.
                    Text("定位：${"%.6f".format(merchant.latitude)}, ${"%.6f".format(merchant.longitude)}", color = Color(0xFF60706A), fontSize = 12.sp)
                }
                // The map button exists only when an address is set, even if coordinates are
                // present. Coordinates are preferred over the address as the search query.
                Button(
                    onClick = {
                        val query = if (merchant.latitude != null && merchant.longitude != null) {
                            "${merchant.latitude},${merchant.longitude}"
                        } else {
                            // This is never blank here, because the enclosing block requires a
                            // non-blank address.
                            merchant.address
                        }
                        val uri = Uri.parse("https://www.google.com/maps/search/?api=1&query=${Uri.encode(query)}")
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Forest),
                ) { Text("用地图导航到店") }
            }
        }
    }
}
