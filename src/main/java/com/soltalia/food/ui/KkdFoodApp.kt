package com.soltalia.food.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.soltalia.food.data.KkdRepository
import kotlin.Pair

// Colour palette, the shared theme wrapper, the media URL helper and the root app composable.
val Forest = Color(0xFF103D31)
val Leaf = Color(0xFF167A5A)
val Orange = Color(0xFFFF572D)
private val Cream = Color(0xFFF7F2E8)
private val Paper = Color(0xFFFFFCF6)
val Gold = Color(0xFFFFD34E)
val Mist = Color(0xFFEAF4EF)
private val buyerDeviceLocation = mutableStateOf<Pair<Double, Double>?>(null)
private var buyerLocationRequested = false

// Turns a relative media path into an absolute URL on the server; absolute and data URLs pass through.
fun mediaUrl(path: String?): String? {
    // Backslashes become forward slashes so Windows-style paths still form a valid URL; null,
    // empty or whitespace-only input yields null.
    val raw = path.orEmpty().trim().replace('\\', '/')
    if (raw.isBlank()) return null
    if (raw.startsWith("http://") || raw.startsWith("https://") || raw.startsWith("data:")) return raw
    val base = "https://waimai.example/".trimEnd('/')
    return if (raw.startsWith('/')) "$base$raw" else "$base/$raw"
}

@Composable
fun KkdTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Leaf,
            onPrimary = Color.White,
            secondary = Orange,
            background = Cream,
            onBackground = Forest,
            surface = Paper,
            onSurface = Forest
        ),
        typography = Typography(
            titleLarge = androidx.compose.material3.MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.Black,
                fontSize = 28.sp
            ),
            bodyLarge = androidx.compose.material3.MaterialTheme.typography.bodyLarge.copy(
                fontSize = 16.sp
            )
        ),
        content = content
    )
}

@Composable
fun KkdFoodApp() {
    val context = LocalContext.current
    // The factory passes the application context, so the repository never holds the activity that
    // the view model outlives.
    val vm: BuyerViewModel = viewModel {
        BuyerViewModel(KkdRepository(context.applicationContext))
    }
    // Keyed on the flag, so this reruns each time it changes, and it loads only once the buyer is
    // signed in.
    LaunchedEffect(vm.authenticated) {
        if (vm.authenticated) {
            vm.loadHome()
            vm.loadProfile()
        }
    }
    // Safe-drawing insets keep both screens clear of system bars and cutouts.
    Surface(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing), color = Cream) {
        if (!vm.authenticated) AuthScreen(vm) else BuyerShell(vm)
    }
}
