package com.soltalia.food.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.soltalia.food.data.string

// Camera permission result for the chat screen: opens the camera when granted, otherwise tells the user why it can't.
private fun chatScreenPermissionResult(context: Context, camera: ManagedActivityResultLauncher<Void?, *>, granted: Boolean) {
    if (granted) {
        // Any exception from launching the camera is swallowed, so nothing happens on screen.
        runCatching {
            camera.launch(null)
        }
    } else {
        Toast.makeText(context, "\u9700\u8981\u76f8\u673a\u6743\u9650\u624d\u80fd\u62cd\u7167", Toast.LENGTH_SHORT)
            .show()
    }
}

@Composable
private fun AccountScreen(vm: BuyerViewModel) {
    // Keyed on Unit, so the profile loads once each time this screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        vm.loadProfile()
    }
    val p = vm.profile
    // Keyed on the profile, so a reload resets every field and drops unsaved edits.
    val name = remember(p) {
        mutableStateOf(string(vm.profile, "display_name"))
    }
    val cc = remember(p) {
        mutableStateOf(string(vm.profile, "country_code", "+62"))
    }
    // The stored phone includes the country code; only the local part is edited.
    val phone = remember(p) {
        // A phone not starting with the country code is shown whole.
        mutableStateOf(string(vm.profile, "phone").removePrefix(cc.value))
    }
    val address = remember(p) {
        mutableStateOf(string(vm.profile, "delivery_address"))
    }
    LazyColumn {
        item {
            accountScreenItem1(vm)
        }
        item {
            accountScreenItem2(vm, name, address, cc, phone)
        }
        item {
            accountScreenItem3(vm)
        }
    }
}
