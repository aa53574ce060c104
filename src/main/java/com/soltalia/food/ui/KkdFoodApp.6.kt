package com.soltalia.food.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.soltalia.food.data.Merchant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val Leaf = Color(0xFF167A5A)

// ----------------- 定位 (路由/配送里程的出发点) -----------------
// 买家计算路线时以设备定位为出发点: 先取最近一次已知位置, 再请求一次更新.
// 权限只在首次需要时申请一次 (见 MerchantDistance).
private var buyerLocationRequested = false

/**
 * Shared by every MerchantDistance, so one fix updates all rows at once.
 */
private val buyerDeviceLocation = mutableStateOf<Pair<Double, Double>?>(null)

@SuppressLint("MissingPermission")
private fun fetchBuyerLocation(context: Context) {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) return
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
    val lastKnown = providers.mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
    // Takes the newest cached fix across both providers by timestamp. Providers that return null
    // or throw are dropped.
    lastKnown.maxByOrNull { it.time }?.let { buyerDeviceLocation.value = it.latitude to it.longitude }
    // The network provider wins over GPS when both are enabled, because of list order.
    val enabled = providers.firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
    if (enabled != null) {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                buyerDeviceLocation.value = location.latitude to location.longitude
            }
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Deprecated("Deprecated in Android", ReplaceWith(""))
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        // A single update delivered on the main looper. Failures are swallowed and the cached fix
        // is kept.
        runCatching { lm.requestSingleUpdate(enabled, listener, Looper.getMainLooper()) }
    }
}

// "当前位置 → 目的地" 路线文案: 出发 = 买家设备定位, 目的地 = 该商家店铺坐标.
// 有定位就按商家坐标计算, 没定位则显示商家的 ETA 文案.
@Composable
private fun MerchantDistance(merchant: Merchant) {
    val context = LocalContext.current
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms -> if (perms.values.any { it }) fetchBuyerLocation(context) }
    LaunchedEffect(Unit) {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED) {
            fetchBuyerLocation(context)
        } else if (!buyerLocationRequested) {
            // Set before launching so recompositions and other merchant rows never prompt again.
            // Being process-wide, a denial is not re-asked until the process restarts.
            buyerLocationRequested = true
            permLauncher.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }
    val buyer = buyerDeviceLocation.value
    val etaFallback = merchant.eta?.takeIf { it.isNotBlank() }
    val mId = merchant.id
    // Restarts when the buyer location or merchant id changes. It starts from the merchant's ETA
    // text, and that stays if the location or either coordinate is missing. If both are null,
    // "正在定位..." is shown.
    val routeText by produceState<String?>(initialValue = etaFallback, buyer, mId) {
        // 先取出商家坐标再判空
        val lat = merchant.latitude; val lng = merchant.longitude
        if (buyer != null && lat != null && lng != null) {
            value = withContext(Dispatchers.IO) { calculateRoute(buyer, lat, lng, merchant) }
        }
    }
    Text(routeText ?: "正在定位...", color = Leaf, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
