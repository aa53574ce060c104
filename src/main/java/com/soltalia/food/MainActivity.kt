/*
 * Hosts the app's Compose UI: on creation it turns on edge-to-edge drawing, then sets the content
 * to KkdFoodApp wrapped in KkdTheme.
 */
package com.soltalia.food

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.soltalia.food.ui.KkdFoodApp
import com.soltalia.food.ui.KkdTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            KkdTheme { KkdFoodApp() }
        }
    }
}
